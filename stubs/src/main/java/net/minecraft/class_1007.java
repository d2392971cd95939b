// Stand-in for the game class net.minecraft.class_1007 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1007 {
    public java.lang.Object method_4220(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, int a2, net.minecraft.class_2960 a3, java.lang.Object a4) { return null; }
    public java.lang.Object method_4221(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, int a2, net.minecraft.class_2960 a3, java.lang.Object a4) { return null; }
}
