// Stand-in for the game class net.minecraft.class_6599 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_6599 {
    public class_6599(net.minecraft.class_437 a0, java.lang.Object a1) {}
    protected class_6599() {}
}
