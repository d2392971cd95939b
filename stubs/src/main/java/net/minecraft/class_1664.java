// Stand-in for the game class net.minecraft.class_1664 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1664 {
    public static java.lang.Object field_7568;
    public static java.lang.Object field_7570;
}
