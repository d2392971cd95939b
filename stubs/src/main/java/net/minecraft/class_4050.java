// Stand-in for the game class net.minecraft.class_4050 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_4050 {
    public static boolean field_18076;
    public static boolean field_18081;
}
