// Stand-in for the game class net.minecraft.class_12180 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12180 {
    public static void method_75546(net.minecraft.class_243 a0, net.minecraft.class_243 a1, int a2, float a3) {}
    public static void method_75541(net.minecraft.class_238 a0, java.lang.Object a1) {}
    public static void method_75547(net.minecraft.class_243 a0, net.minecraft.class_243 a1, net.minecraft.class_243 a2, net.minecraft.class_243 a3, java.lang.Object a4) {}
    public static net.minecraft.class_12178 method_75552(java.lang.String a0, java.lang.Object a1, int a2, int a3, float a4) { return null; }
    public static net.minecraft.class_12178 method_75551(java.lang.String a0, net.minecraft.class_243 a1, net.minecraft.class_12187.class_12188 a2) { return null; }
}
