// Stand-in for the game class net.minecraft.class_339 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_339 extends net.minecraft.class_364 {
    public boolean field_22763;
    public boolean field_22764;
    public int method_46427() { return 0; }
    public int method_46426() { return 0; }
    public net.minecraft.class_2561 method_25369() { return null; }
    public int method_25368() { return 0; }
    public int method_25364() { return 0; }
    public java.lang.Object method_25402(net.minecraft.class_11909 a0, boolean a1) { return null; }
}
