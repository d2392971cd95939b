// Stand-in for the game class net.minecraft.class_3281 (a pack's compatibility) under intermediary names.
package net.minecraft;

public enum class_3281 {
    COMPATIBLE;

    /** Whether the pack fits this game version. */
    public boolean method_14437() { return this == COMPATIBLE; }
}
