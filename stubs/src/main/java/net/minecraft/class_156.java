// Stand-in for the game class net.minecraft.class_156 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_156 {
    public static long method_658() { return 0; }
    public static java.lang.Object method_668() { return null; }
}
