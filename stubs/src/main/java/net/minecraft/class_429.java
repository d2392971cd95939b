// Stand-in for the game class net.minecraft.class_429 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_429 extends net.minecraft.class_437 {
    public class_429(net.minecraft.class_437 a0, java.lang.Object a1) {}
    protected class_429() {}
}
