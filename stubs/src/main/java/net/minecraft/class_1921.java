// Stand-in for the game class net.minecraft.class_1921 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1921 {
    public int method_22722() { return 0; }
}
