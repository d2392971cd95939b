// Stand-in for the game class net.minecraft.class_11246 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11246<T> {
    public static java.lang.Object method_70922(java.lang.Object a0) { return null; }
}
