// Stand-in for the game class net.minecraft.class_1306 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1306 {
    public static boolean field_6183;
}
