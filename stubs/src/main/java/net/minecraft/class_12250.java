// Stand-in for the game class net.minecraft.class_12250 (texture transform of a render setup) under intermediary names.
package net.minecraft;

public record class_12250(String name) {
    public static final class_12250 field_64069 = new class_12250("glint");
    public static final class_12250 field_64071 = new class_12250("entity_glint");
}
