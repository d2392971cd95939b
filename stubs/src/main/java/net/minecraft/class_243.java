// Stand-in for the game's 3D double vector (Vec3d) under intermediary names.
package net.minecraft;

/**
 * Unlike the game's Vec3d, this stub has no equals or hashCode, so vectors with equal coordinates
 * compare unequal.
 */
public class class_243 {
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    public double method_10216() { return this.field_1352; }
    public double method_10214() { return this.field_1351; }
    public double method_10215() { return this.field_1350; }
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    /** The centre of the block. */
    public static class_243 method_24953(class_2338 p) { return new class_243(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5); }
    public class_243 method_1019(class_243 v) { return new class_243(field_1352 + v.field_1352, field_1351 + v.field_1351, field_1350 + v.field_1350); }
    public class_243 method_1021(double k) { return new class_243(field_1352 * k, field_1351 * k, field_1350 * k); }
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    public class_243 method_1020(class_243 v) { return new class_243(field_1352 - v.field_1352, field_1351 - v.field_1351, field_1350 - v.field_1350); }
    public class_243 method_1023(double x, double y, double z) { return new class_243(field_1352 - x, field_1351 - y, field_1350 - z); }
    public double method_1027() { return field_1352 * field_1352 + field_1351 * field_1351 + field_1350 * field_1350; }
    public double method_1033() { return Math.sqrt(method_1027()); }
    public double method_37267() { return Math.sqrt(field_1352 * field_1352 + field_1350 * field_1350); }
    public class_243 method_1036(class_243 v) {
        return new class_243(field_1351 * v.field_1350 - field_1350 * v.field_1351, field_1350 * v.field_1352 - field_1352 * v.field_1350,
                field_1352 * v.field_1351 - field_1351 * v.field_1352);
    }
    public double method_1025(class_243 v) { return method_1020(v).method_1027(); }
    public double method_1022(class_243 v) { return Math.sqrt(method_1025(v)); }
    public class_243 method_35590(class_243 to, double t) { return method_1019(to.method_1020(this).method_1021(t)); }
    /** Unit vector (zero stays zero). */
    public class_243 method_1029() { double l = method_1033(); return l < 1.0E-5 ? field_1353 : method_1021(1 / l); }
    public double method_18043(class_2350.class_2351 axis) {
        return switch (axis) { case field_11048 -> field_1352; case field_11052 -> field_1351; case field_11051 -> field_1350; };
    }
    /** Scaled per component. */
    public class_243 method_18805(double x, double y, double z) { return new class_243(field_1352 * x, field_1351 * y, field_1350 * z); }
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }

}
