// Stand-in for the game class net.minecraft.class_1656 (the player's abilities) under intermediary names.
package net.minecraft;

public class class_1656 {
    /** Creative mode. */
    public boolean field_7478;
}
