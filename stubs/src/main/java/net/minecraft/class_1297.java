// Stand-in for the game's entity base class (Entity) under intermediary names: an id and a name.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;

    public class_1297(UUID uuid) {
        this.uuid = uuid;
    }

    /** The entity's UUID. */
    public UUID method_5667() {
        return uuid;
    }

    /** Its kind's id, as the server's add-entity packet names it (null: made without one), and where it is. */
    public class_2960 kind;
    private double x, y, z;

    /** The entity's name: its kind's. */
    public class_2561 method_5477() {
        return kind == null ? class_2561.method_43470("entity") : class_2561.method_43471("entity." + kind.method_12836() + "." + kind.method_12832());
    }
    /** Puts it at x y z. */
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public boolean method_5767() { return false; }
    /** Whether the entity burns: nothing burns in the stand-in. */
    public boolean method_5809() { return false; }
    /** The bounding box: 0.6 wide, 1.8 high at the position of a kind's entity (none without a kind). */
    public net.minecraft.class_238 method_5829() { return kind == null ? null : new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    /** The position at this point of the frame. */
    public net.minecraft.class_243 method_30950(float a0) { return new class_243(method_23317(), method_23318(), method_23321()); }
    public net.minecraft.class_243 method_73189() { return null; }
    public double method_5751() { return 0; }
    public net.minecraft.class_243 method_5828(float a0) { return null; }
    private static final java.util.concurrent.atomic.AtomicInteger IDS = new java.util.concurrent.atomic.AtomicInteger();
    /** Its id in the world, counted up as entities are made. */
    private final int id = IDS.incrementAndGet();
    public int method_5628() { return id; }
    public boolean method_5765() { return false; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public double method_5858(class_1297 other) {
        double x = method_23317() - other.method_23317(), y = method_23318() - other.method_23318(), z = method_23321() - other.method_23321();
        return x * x + y * y + z * z;
    }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }
    /** The ticks the entity has lived (its age). */
    public int field_6012;
    /** One tick of the entity (the world ticks it): it ages. */
    public void method_5773() { field_6012++; }
    /** The position at the last tick. */
    public double field_6038, field_5971, field_5989;
    public boolean method_5863() { return true; }
    public boolean method_5810() { return true; }
    public class_243 method_5836(float tickDelta) { return new class_243(method_23317(), method_23318() + 1.62, method_23321()); }
    public double field_6017;
    /** Turns the entity by mouse deltas (0.15 degree per unit), as the game does. */
    public void method_5872(double dx, double dy) { turn((float) dx * 0.15F, (float) dy * 0.15F); }
    /** Adds to the rotation; an entity with a rotation of its own keeps it. */
    protected void turn(float yaw, float pitch) {}
    public float method_17682() { return 0; }
    public static class class_5529 {
        public static java.lang.Object field_26999;
    }

}
