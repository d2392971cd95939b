// Stand-in for the game class net.minecraft.class_2350 (the six directions) under intermediary names: offsets, axes, opposites.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0), field_11036(0, 1, 0), field_11043(0, 0, -1), field_11035(0, 0, 1), field_11039(-1, 0, 0), field_11034(1, 0, 0);

    private final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** The direction of this index (0..5, wrapping). */
    public static class_2350 method_10143(int id) { return values()[Math.floorMod(id, 6)]; }

    /** This direction's index. */
    public int method_10146() { return ordinal(); }

    public int method_10148() { return dx; }
    public int method_10164() { return dy; }
    public int method_10165() { return dz; }

    public class_2351 method_10166() { return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051; }

    public class_2352 method_10171() { return dx + dy + dz > 0 ? class_2352.field_11056 : class_2352.field_11060; }

    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    /** Turned clockwise around the vertical axis (seen from above); up and down stay. */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> this;
        };
    }

    /** The unit vector. */
    public org.joml.Vector3f method_23955() { return new org.joml.Vector3f(dx, dy, dz); }

    /** The three axes. */
    public enum class_2351 {
        field_11048, field_11052, field_11051;

        public boolean method_10178() { return this == field_11052; }
        public boolean method_10179() { return this != field_11052; }
    }

    /** Positive or negative along an axis. */
    public enum class_2352 {
        field_11056, field_11060
    }
}
