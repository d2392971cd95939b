// Stand-in for the game class net.minecraft.class_268 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_268 {
    public static net.minecraft.class_5250 method_1142(java.lang.Object a0, java.lang.Object a1) { return null; }
}
