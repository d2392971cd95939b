// Stand-in for the game class net.minecraft.class_8685 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_8685 {
    public static java.lang.Object comp_1626() { return null; }
}
