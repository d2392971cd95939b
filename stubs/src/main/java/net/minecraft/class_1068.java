// Stand-in for the game class net.minecraft.class_1068 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1068 {
    public static net.minecraft.class_2960 method_4649() { return null; }
}
