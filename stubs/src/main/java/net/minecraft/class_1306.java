// Stand-in for the game class net.minecraft.class_1306 (left or right arm) under intermediary names.
package net.minecraft;

public enum class_1306 {
    field_6182, field_6183;

    /** The other arm. */
    public class_1306 method_5928() { return this == field_6182 ? field_6183 : field_6182; }
}
