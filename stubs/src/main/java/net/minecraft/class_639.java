// Stand-in for the game class net.minecraft.class_639 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_639 {
    public static boolean method_36224(java.lang.String a0) { return false; }
    public static net.minecraft.class_639 method_2950(java.lang.String a0) { return null; }
}
