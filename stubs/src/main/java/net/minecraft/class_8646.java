// Stand-in for the game class net.minecraft.class_8646 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_8646 {
    public static java.lang.Object field_45157;
}
