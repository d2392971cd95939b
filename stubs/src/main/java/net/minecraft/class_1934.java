// Stand-in for the game class net.minecraft.class_1934 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1934 {
    public static double field_9215;
    public static double field_9216;
    public static double field_9220;
}
