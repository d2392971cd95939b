// Stand-in for the game class net.minecraft.class_1074 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1074 {
    /** The translation of a key: the key itself (the stand-in has no language files). */
    public static java.lang.String method_4662(java.lang.String a0, java.lang.Object[] a1) { return a0; }
}
