// Stand-in for the game class net.minecraft.class_279 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_279 {
    public void method_1258(java.lang.Object a0, net.minecraft.class_9920 a1) {}
}
