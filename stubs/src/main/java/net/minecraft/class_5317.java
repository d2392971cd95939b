// Stand-in for the game class net.minecraft.class_5317 (world presets) under intermediary names.
package net.minecraft;

public class class_5317 {
    /** The default dimensions for a registry lookup (none in the stand-in). */
    public static Object method_41598(Object registries) { return null; }
}
