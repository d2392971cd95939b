// Stand-in for the game class net.minecraft.class_898 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_898 {
    /** The renderer of a player (none draws here). */
    public class_1007 method_74405(class_742 player) { return new class_1007(); }
    /** Whether an entity is drawn this frame: every entity is, in the stand-in. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) { return true; }
}
