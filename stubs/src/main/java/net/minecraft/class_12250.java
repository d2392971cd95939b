// Stand-in for the game class net.minecraft.class_12250 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12250 {
    public static java.lang.Object field_64069;
    public static java.lang.Object field_64071;
}
