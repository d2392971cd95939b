// Stand-in for the game class net.minecraft.class_355 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_355 {
    public void method_1919(net.minecraft.class_332 a0, int a1, net.minecraft.class_269 a2, net.minecraft.class_266 a3) {}
}
