// Stand-in for the game class net.minecraft.class_11631 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11631 {
    public static net.minecraft.class_11631 field_61581;

}
