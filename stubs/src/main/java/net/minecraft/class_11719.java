// Stand-in for the game class net.minecraft.class_11719 (which font a text style uses) under intermediary names.
package net.minecraft;

public interface class_11719 {
    /** The default font. */
    class_11719 field_61972 = new class_11721(class_2960.method_60656("default"));

    /** A font given by its resource id. */
    record class_11721(class_2960 id) implements class_11719 {
    }
}
