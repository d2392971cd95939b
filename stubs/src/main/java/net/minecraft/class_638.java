// Stand-in for the client world (ClientWorld) under intermediary names: its vertical section range.
package net.minecraft;

public class class_638 {
    /** Lowest and highest section Y (a 384-block world from -64). */
    public int method_32891() { return -4; }
    public int method_31597() { return 19; }
    public static net.minecraft.class_2680 method_8320(net.minecraft.class_2338 a0) { return null; }
    public void method_2945(int a0, java.lang.Object a1) {}
    public void method_53875(net.minecraft.class_745 a0) {}
    public net.minecraft.class_1297 method_8469(java.lang.Object a0) { return null; }
    public java.lang.Object method_18112() { return null; }
    public double method_8532() { return 0; }
    public java.lang.Object method_27983() { return null; }
    public java.lang.Object method_18456() { return null; }
    public double method_75260() { return 0; }
    public net.minecraft.class_269 method_8428() { return null; }
    public net.minecraft.class_3965 method_17742(net.minecraft.class_3959 a0) { return null; }
    public static class class_5271 {
    }
}
