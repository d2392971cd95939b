// Stand-in for the game's 3D double vector (Vec3d) under intermediary names.
package net.minecraft;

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
    public static net.minecraft.class_243 field_1353;
    public static net.minecraft.class_243 method_24953(net.minecraft.class_2338 a0) { return null; }
    public net.minecraft.class_243 method_1019(net.minecraft.class_243 a0) { return null; }
    public net.minecraft.class_243 method_1021(double a0) { return null; }
    public net.minecraft.class_243 method_1031(double a0, double a1, double a2) { return null; }
    public net.minecraft.class_243 method_1020(net.minecraft.class_243 a0) { return null; }
    public double method_1033() { return 0; }
    public net.minecraft.class_243 method_1036(net.minecraft.class_243 a0) { return null; }
    public double method_1025(net.minecraft.class_243 a0) { return 0; }
    public double method_37267() { return 0; }
    public java.lang.Object method_35590(net.minecraft.class_243 a0, double a1) { return null; }
    public boolean method_1027() { return false; }
    public net.minecraft.class_243 method_1029() { return null; }
    public double method_1022(net.minecraft.class_243 a0) { return 0; }
    public double method_18043(java.lang.Object a0) { return 0; }
    public static net.minecraft.class_243 method_18805(int a0, int a1, int a2) { return null; }
    public net.minecraft.class_243 method_1023(int a0, double a1, int a2) { return null; }

}
