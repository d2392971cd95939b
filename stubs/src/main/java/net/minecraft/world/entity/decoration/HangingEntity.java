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
}
