// Stand-in for the game class net.minecraft.class_9812 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9812 {
    public static net.minecraft.class_2561 comp_2853() { return null; }
}
