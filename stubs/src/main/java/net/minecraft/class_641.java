// Stand-in for the game class net.minecraft.class_641 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_641 {
    public class_641(net.minecraft.class_310 a0) {}
    protected class_641() {}
    public void method_2981() {}
    public int method_2984() { return 0; }
    public net.minecraft.class_642 method_2982(int a0) { return null; }
    public void method_2988(net.minecraft.class_642 a0, boolean a1) {}
    public void method_2987() {}
    public void method_2983(net.minecraft.class_642 a0) {}
}
