// Stand-in for the game class net.minecraft.class_5455 (the registries of the world) under intermediary names.
package net.minecraft;

public class class_5455 {
    /** Registry-aware ops over the given ops. */
    public class_6903 method_57093(com.mojang.serialization.DynamicOps<com.google.gson.JsonElement> ops) { return new class_6903(ops); }
}
