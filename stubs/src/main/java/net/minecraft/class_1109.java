// Stand-in for the game class net.minecraft.class_1109 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1109 {
    public static java.lang.Object method_4757(net.minecraft.class_3414 a0, float a1, float a2) { return null; }
    public static java.lang.Object method_4758(net.minecraft.class_3414 a0, float a1) { return null; }
}
