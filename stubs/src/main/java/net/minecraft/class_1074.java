// Stand-in for the game class net.minecraft.class_1074 (I18n) under intermediary names: the translation lookup 017_velratro calls.
package net.minecraft;

public class class_1074 {
    /** The translation of a key, formatted with its arguments (the key itself where the language has none). */
    public static java.lang.String method_4662(java.lang.String a0, java.lang.Object[] a1) { return net.minecraft.client.resources.language.I18n.get(a0, a1); }
}
