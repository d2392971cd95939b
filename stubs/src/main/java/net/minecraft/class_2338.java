// Stand-in for a block position (BlockPos) under intermediary names.
package net.minecraft;

public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block containing the given point. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static class_2338 method_49638(class_243 v) { return method_49637(v.field_1352, v.field_1351, v.field_1350); }
    /** One block down. */
    public class_2338 method_10074() { return new class_2338(method_10263(), method_10264() - 1, method_10260()); }
    /** An unchanging copy. */
    public class_2338 method_10062() { return new class_2338(method_10263(), method_10264(), method_10260()); }
    /** Manhattan distance. */
    public int method_19455(class_2338 o) {
        return Math.abs(method_10263() - o.method_10263()) + Math.abs(method_10264() - o.method_10264()) + Math.abs(method_10260() - o.method_10260());
    }
    /** This position minus the other. */
    public class_2338 method_10059(class_2338 o) { return new class_2338(method_10263() - o.method_10263(), method_10264() - o.method_10264(), method_10260() - o.method_10260()); }
    /** Squared distance from the block's centre to the point. */
    public double method_10268(double x, double y, double z) {
        double dx = method_10263() + 0.5 - x, dy = method_10264() + 0.5 - y, dz = method_10260() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }
    /** The neighbour in that direction. */
    public class_2338 method_10093(class_2350 d) { return new class_2338(method_10263() + d.method_10148(), method_10264() + d.method_10164(), method_10260() + d.method_10165()); }
}
