// Stand-in for the game class net.minecraft.class_3532 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3532 {
    public static java.lang.Object method_15393(float a0) { return null; }
}
