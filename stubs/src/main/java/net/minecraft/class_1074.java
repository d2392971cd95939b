// Stand-in for the game class net.minecraft.class_1074 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1074 {
    public static java.lang.String method_4662(java.lang.String a0, java.lang.Object[] a1) { return null; }
}
