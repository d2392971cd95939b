// Stand-in for the game class net.minecraft.class_1294 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1294 {
    public static java.lang.Object field_5904;
    public static java.lang.Object field_5910;
    public static java.lang.Object field_5925;
}
