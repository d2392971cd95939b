// Stand-in for the game class net.minecraft.class_898 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_898 {
    /** The renderer of a player (none draws here). */
    public class_1007 method_74405(class_742 player) { return new class_1007(); }
}
