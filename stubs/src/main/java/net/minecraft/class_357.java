// Stand-in for the game class net.minecraft.class_357 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_357 extends net.minecraft.class_339 {
    /** The slider's value, 0 to 1. */
    protected double field_22753;
    public void method_25403(net.minecraft.class_11909 a0, double a1, double a2) {}
    public void method_25357(net.minecraft.class_11909 a0) {}
}
