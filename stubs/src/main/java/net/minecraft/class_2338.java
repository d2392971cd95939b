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
    public static net.minecraft.class_2338 method_49638(net.minecraft.class_243 a0) { return null; }
    public net.minecraft.class_2338 method_10074() { return null; }
    public net.minecraft.class_2338 method_10062() { return null; }
    public boolean method_19455(net.minecraft.class_2338 a0) { return false; }
    public java.lang.Object method_10059(net.minecraft.class_2338 a0) { return null; }
    public double method_10268(double a0, boolean a1, double a2) { return 0; }
    public static net.minecraft.class_2338 method_10093(net.minecraft.class_2350 a0) { return null; }

}
