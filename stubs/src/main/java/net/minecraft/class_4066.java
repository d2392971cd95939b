// Stand-in for the game class net.minecraft.class_4066 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_4066 {
    /** All, decreased, minimal. */
    field_18197, field_18198, field_18199;
}
