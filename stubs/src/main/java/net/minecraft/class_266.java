// Stand-in for the game class net.minecraft.class_266 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_266 {
    public net.minecraft.class_5250 method_1114() { return null; }
    public java.lang.Object method_55380(java.lang.Object a0) { return null; }
}
