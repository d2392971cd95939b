// Stand-in for the game class net.minecraft.class_1304 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_1304 {
    /** Main hand, offhand, feet, legs, chest, head, body (the game's order). */
    field_6173, field_6171, field_6166, field_6172, field_6174, field_6169, field_48824;
}
