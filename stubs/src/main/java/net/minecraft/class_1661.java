// Stand-in for the game class net.minecraft.class_1661 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1661 {
    public net.minecraft.class_1799 method_5438(int a0) { return null; }
    public int method_67532() { return 0; }
    public int method_5439() { return 0; }
    public java.lang.Object method_61496(int a0) { return null; }
}
