// Stand-in for the game's entity base: identity and position.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class Entity implements net.minecraft.world.level.entity.EntityAccess {
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getScoreboardName() { return uuid.toString(); }

    /**
     * The UUID text stands in as the name here; the game uses the custom name or else the type's
     * description.
     */
    public Component getName() { return Component.literal(getScoreboardName()); }

    private Entity vehicle;

    public Entity getVehicle() { return vehicle; }

    public void setVehicle(Entity vehicle) { this.vehicle = vehicle; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    protected net.minecraft.world.level.Level level;
    protected float yRot, xRot;
    private boolean shiftKeyDown;
    private net.minecraft.world.phys.Vec3 deltaMovement = net.minecraft.world.phys.Vec3.ZERO;

    public net.minecraft.world.level.Level level() { return level; }

    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public net.minecraft.world.phys.Vec3 position() { return new net.minecraft.world.phys.Vec3(x, y, z); }

    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(x, y, z); }

    /**
     * A fixed standing height here; the game takes it from the type's size and the pose.
     */
    public float getEyeHeight() { return 1.62f; }

    public double getEyeY() { return y + getEyeHeight(); }

    public net.minecraft.world.phys.Vec3 getEyePosition() { return new net.minecraft.world.phys.Vec3(x, getEyeY(), z); }

    public net.minecraft.world.phys.Vec3 getLookAngle() { return net.minecraft.world.phys.Vec3.directionFromRotation(xRot, yRot); }

    public net.minecraft.world.phys.AABB getBoundingBox() { return new net.minecraft.world.phys.AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public net.minecraft.world.phys.Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(net.minecraft.world.phys.Vec3 v) { deltaMovement = v; }

    private EntityType<?> type;
    private boolean invisible;
    public boolean horizontalCollision;
    private boolean onGround = true;

    protected Entity() {}

    protected Entity(EntityType<?> type, net.minecraft.world.level.Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    /**
     * Always true here, even after discard; the game counts a removed entity as not alive.
     */
    public boolean isAlive() { return true; }

    public boolean isPassenger() { return getVehicle() != null; }

    /**
     * Until setId is called the id is the UUID's hash; the game gives each entity a number from a
     * shared counter.
     */
    public int getId() { return id != null ? id : uuid.hashCode(); }

    public int tickCount;

    /**
     * The partial tick is ignored here; the game interpolates from the previous rotation.
     */
    public net.minecraft.world.phys.Vec3 getViewVector(float partialTick) { return getLookAngle(); }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    public double distanceToSqr(net.minecraft.world.phys.Vec3 p) { return position().distanceToSqr(p); }

    private boolean removed;

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    /** Riders, and their riders, among the entities of this entity's world. */
    public java.util.List<Entity> getIndirectPassengers() {
        java.util.List<Entity> out = new java.util.ArrayList<>();
        if (level == null) return out;
        for (Entity e : level.entities) {
            for (Entity v = e.getVehicle(); v != null; v = v.getVehicle()) {
                if (v == this) { out.add(e); break; }
            }
        }
        return out;
    }

    /** Writes the id, position, rotation and UUID, as the game saves an entity; false for a kind without an id. */
    public boolean save(net.minecraft.world.level.storage.ValueOutput out) {
        var id = type == null ? null : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null || removed) return false;
        out.putString("id", id.toString());
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(x));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(y));
        pos.add(net.minecraft.nbt.DoubleTag.valueOf(z));
        out.store("Pos", pos);
        net.minecraft.nbt.ListTag rot = new net.minecraft.nbt.ListTag();
        rot.add(net.minecraft.nbt.FloatTag.valueOf(yRot));
        rot.add(net.minecraft.nbt.FloatTag.valueOf(xRot));
        out.store("Rotation", rot);
        // The UUID is written as text here; the game saves four ints, the form loadEntityRecursive
        // reads back.
        out.putString("UUID", uuid.toString());
        return true;
    }

    public boolean isInWater() { return false; }

    public boolean isInLava() { return false; }

    public double xo, yo, zo;
    public float yRotO, xRotO;

    /** The previous-tick position and rotation become the current ones (no interpolation). */
    public void setOldPosAndRot() {
        xo = x; yo = y; zo = z;
        yRotO = yRot; xRotO = xRot;
    }

    private Integer id;

    public void setId(int id) { this.id = id; }

    public boolean saveAsPassenger(net.minecraft.world.level.storage.ValueOutput out) { return save(out); }

    /** The item that places this entity; none for most kinds. */
    public net.minecraft.world.item.ItemStack getPickResult() { return net.minecraft.world.item.ItemStack.EMPTY; }

    /** Moves through blocks without colliding. */
    public boolean noPhysics;
    private boolean noGravity;
    private boolean sprinting;

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isNoGravity() { return noGravity; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSprinting() { return sprinting; }

    public void setPos(net.minecraft.world.phys.Vec3 p) { setPos(p.x, p.y, p.z); }

    /** Puts the entity at a place and facing, its previous position and facing the same (no interpolation). */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public float getViewXRot(float partialTick) { return getXRot(); }

    public float getViewYRot(float partialTick) { return getYRot(); }

    public void tick() { tickCount++; }

    public boolean isSwimming() { return false; }
}
