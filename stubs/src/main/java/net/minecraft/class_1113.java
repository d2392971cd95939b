// Stand-in for the game class net.minecraft.class_1113 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1113 {
    public net.minecraft.class_2960 method_4775() { return null; }
    /** The sound's own volume. */
    public float method_4781() { return 1.0F; }
}
