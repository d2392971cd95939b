// Stand-in for the game class net.minecraft.class_916 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_916 {
    public static void method_67984(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, java.lang.Object a2, net.minecraft.class_10039 a3, net.minecraft.class_5819 a4) {}
}
