// Stand-in for the game class net.minecraft.class_12245 (output target of a render setup) under intermediary names.
package net.minecraft;

public record class_12245(String name) {
    public static final class_12245 field_63976 = new class_12245("item_entity");
}
