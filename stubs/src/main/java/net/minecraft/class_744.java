// Stand-in for the game class net.minecraft.class_744 (a player's movement input) under intermediary names: the keys
// held this tick and the move direction (x left, y forward); this base reads no keys.
package net.minecraft;

public class class_744 {
    public class_10185 field_54155 = class_10185.field_54098;
    public class_241 field_55868 = class_241.field_1340;

    /** Reads the input for this tick. */
    public void method_3129() {}
}
