// Stand-in for the game class net.minecraft.class_644 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_644 {
    public void method_3000() {}
    public void method_3004() {}
    public void method_3003(net.minecraft.class_642 a0, java.lang.Runnable a1, java.lang.Runnable a2, java.lang.Object a3) {}
}
