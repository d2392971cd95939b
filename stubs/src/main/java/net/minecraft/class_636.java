// Stand-in for the game class net.minecraft.class_636 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_636 {
    public void method_2906(int a0, int a1, int a2, net.minecraft.class_1713 a3, net.minecraft.class_1657 a4) {}
}
