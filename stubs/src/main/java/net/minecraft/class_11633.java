// Stand-in for the game class net.minecraft.class_11633 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11633 {
    public void method_72777() {}
    public boolean method_72772(net.minecraft.class_11631 a0) { return false; }
    public boolean method_72772(java.lang.Object a0) { return false; }
}
