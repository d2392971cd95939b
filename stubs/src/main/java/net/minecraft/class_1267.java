// Stand-in for the game class net.minecraft.class_1267 (difficulty) under intermediary names.
package net.minecraft;

public enum class_1267 {
    PEACEFUL, EASY, NORMAL, field_5807;

    /** The difficulty of this index (0..3, wrapping). */
    public static class_1267 method_5462(int id) { return values()[Math.floorMod(id, 4)]; }
}
