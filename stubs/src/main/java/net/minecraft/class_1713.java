// Stand-in for the game class net.minecraft.class_1713 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1713 {
    public static java.lang.Object field_7789;
    public static java.lang.Object field_7790;
    public static java.lang.Object field_7791;
    public static java.lang.Object field_7794;
    public static boolean field_7795;
}
