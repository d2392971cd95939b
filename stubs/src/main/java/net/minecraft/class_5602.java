// Stand-in for the game class net.minecraft.class_5602 (an entity model layer id) under intermediary names.
package net.minecraft;

public record class_5602(class_2960 id, String name) {
    /** The player model layer. */
    public static final class_5602 field_27577 = new class_5602(class_2960.method_60656("player"), "main");

}
