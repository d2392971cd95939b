// Stand-in for the game's arrow: its owner, and its flight each tick (1 % drag, 0.05 gravity) until a block of its world
// stops it (it lands there, without velocity).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.phys.Vec3;

public class AbstractArrow extends Projectile {
    private final net.minecraft.world.entity.Entity owner;

    /** An arrow of the owner in a world, at a place, moving by the velocity (blocks a tick). */
    public AbstractArrow(net.minecraft.world.entity.Entity owner, net.minecraft.world.level.Level level, java.util.UUID uuid, Vec3 pos, Vec3 velocity) {
        super(net.minecraft.world.entity.EntityType.ARROW, level);
        this.owner = owner;
        setUUID(uuid);
        setPos(pos.x, pos.y, pos.z);
        setDeltaMovement(velocity);
    }

    public net.minecraft.world.entity.Entity getOwner() { return owner; }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement(), to = position().add(v);
        if (v.equals(Vec3.ZERO) || level() == null) return;
        var hit = level().clip(new net.minecraft.world.level.ClipContext(position(), to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            to = hit.getLocation();
            v = Vec3.ZERO;
        } else {
            v = new Vec3(v.x * 0.99, v.y * 0.99 - 0.05, v.z * 0.99);
        }
        setPos(to.x, to.y, to.z);
        setDeltaMovement(v);
    }
}
