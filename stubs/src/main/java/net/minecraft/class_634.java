// Stand-in for the game class net.minecraft.class_634 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_634 {
    public void method_45730(java.lang.String a0) {}
    public void method_45729(java.lang.String a0) {}
    public net.minecraft.class_640 method_2871(java.util.UUID a0) { return null; }
    public net.minecraft.class_640 method_2871(java.lang.Object a0) { return null; }
}
