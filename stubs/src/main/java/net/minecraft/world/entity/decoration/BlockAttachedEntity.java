// Stand-in for the game's entity attached to a block (leash knots, hanging entities).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class BlockAttachedEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;

    protected BlockAttachedEntity(EntityType<?> type, Level level) { super(type, level); }

    public BlockPos getPos() { return pos; }

    /** Moving an attached entity moves the block it is attached at with it. */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        pos = BlockPos.containing(x, y, z);
    }

    public void setPosAttached(BlockPos pos) {
        this.pos = pos;
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
