// Stand-in for the game class net.minecraft.class_500 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_500 extends net.minecraft.class_437 {
    public class_500(net.minecraft.class_437 a0) {}
    public class_500(net.minecraft.class_442 a0) {}
    protected class_500() {}
}
