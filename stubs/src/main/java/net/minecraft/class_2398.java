// Stand-in for the game class net.minecraft.class_2398 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_2398 {
    public static boolean field_11205;
    public static java.lang.Object field_11208;
    public static java.lang.Object field_11209;
    public static boolean field_11227;
    public static boolean field_11248;
    public static java.lang.Object field_17909;
}
