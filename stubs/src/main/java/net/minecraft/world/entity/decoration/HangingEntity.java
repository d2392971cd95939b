// Stand-in for the game's entity hung on a block face (item frames, paintings).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends BlockAttachedEntity {
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<?> type, Level level) { super(type, level); }

    public Direction getDirection() { return direction; }

    public void setDirection(Direction direction) { this.direction = direction; }

    /** Turns the facing; returns the yaw it now has. */
    public float rotate(net.minecraft.world.level.block.Rotation rotation) {
        setDirection(rotation.rotate(direction));
        setYRot(direction.toYRot());
        return getYRot();
    }

    public float mirror(net.minecraft.world.level.block.Mirror mirror) {
        return rotate(mirror.getRotation(direction));
    }
}
