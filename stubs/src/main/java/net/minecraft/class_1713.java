// Stand-in for the game class net.minecraft.class_1713 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_1713 {
    /** PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL. */
    field_7790, field_7794, field_7791, field_7796, field_7795, field_7789, field_7793

}
