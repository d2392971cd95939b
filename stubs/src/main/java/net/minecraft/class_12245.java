// Stand-in for the game class net.minecraft.class_12245 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12245 {
    public static java.lang.Object field_63976;
}
