// Stand-in for the game class net.minecraft.class_238 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_238 {
    public double field_1320;
    public double field_1321;
    public double field_1322;
    public double field_1323;
    public double field_1324;
    public double field_1325;
    public class_238(double a0, double a1, double a2, double a3, double a4, double a5) {}
    public class_238(double a0, int a1, double a2, double a3, double a4, double a5) {}
    public class_238(net.minecraft.class_243 a0, net.minecraft.class_243 a1) {}
    protected class_238() {}
    public net.minecraft.class_238 method_1014(double a0) { return null; }
    public net.minecraft.class_243 method_1005() { return null; }
    public double method_17939() { return 0; }
    public double method_17940() { return 0; }
    public double method_17941() { return 0; }
    public net.minecraft.class_238 method_997(java.lang.Object a0) { return null; }
    public java.lang.Object method_990(java.lang.Object a0) { return null; }
    public java.lang.Object method_1001(java.lang.Object a0) { return null; }
    public static double method_49271(net.minecraft.class_243 a0) { return 0; }
    public net.minecraft.class_238 method_996(net.minecraft.class_2338 a0) { return null; }
}
