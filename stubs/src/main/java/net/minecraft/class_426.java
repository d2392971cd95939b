// Stand-in for the game class net.minecraft.class_426 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_426 extends net.minecraft.class_437 {
    public class_426(net.minecraft.class_437 a0, net.minecraft.class_315 a1, java.lang.Object a2) {}
    protected class_426() {}
}
