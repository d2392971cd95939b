// Stand-in for the game class net.minecraft.class_7923 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_7923 {
    public static net.minecraft.class_2378<net.minecraft.class_1792> field_41178;
    public static net.minecraft.class_2378<net.minecraft.class_2396<?>> field_41180;
}
