// Stand-in for the game class net.minecraft.class_238 (an axis-aligned box) under intermediary names: real box maths.
package net.minecraft;

public class class_238 {
    /** minX, minY, minZ, maxX, maxY, maxZ. */
    public final double field_1323, field_1322, field_1321, field_1320, field_1325, field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 a, class_243 b) {
        this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350);
    }

    /** Grown by d on every side. */
    public class_238 method_1014(double d) {
        return new class_238(field_1323 - d, field_1322 - d, field_1321 - d, field_1320 + d, field_1325 + d, field_1324 + d);
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    public double method_17939() { return field_1320 - field_1323; }
    public double method_17940() { return field_1325 - field_1322; }
    public double method_17941() { return field_1324 - field_1321; }

    /** Moved by the vector. */
    public class_238 method_997(class_243 v) {
        return new class_238(field_1323 + v.field_1352, field_1322 + v.field_1351, field_1321 + v.field_1350,
                field_1320 + v.field_1352, field_1325 + v.field_1351, field_1324 + v.field_1350);
    }

    /** Moved by the block position. */
    public class_238 method_996(class_2338 p) {
        return method_997(new class_243(p.method_10263(), p.method_10264(), p.method_10260()));
    }

    /** The largest coordinate along the axis. */
    public double method_990(class_2350.class_2351 axis) {
        return switch (axis) { case field_11048 -> field_1320; case field_11052 -> field_1325; case field_11051 -> field_1324; };
    }

    /** The smallest coordinate along the axis. */
    public double method_1001(class_2350.class_2351 axis) {
        return switch (axis) { case field_11048 -> field_1323; case field_11052 -> field_1322; case field_11051 -> field_1321; };
    }

    /** Squared distance from the point to the nearest point of the box (0 inside). */
    public double method_49271(class_243 p) {
        double dx = Math.max(Math.max(field_1323 - p.field_1352, p.field_1352 - field_1320), 0);
        double dy = Math.max(Math.max(field_1322 - p.field_1351, p.field_1351 - field_1325), 0);
        double dz = Math.max(Math.max(field_1321 - p.field_1350, p.field_1350 - field_1324), 0);
        return dx * dx + dy * dy + dz * dz;
    }
}
