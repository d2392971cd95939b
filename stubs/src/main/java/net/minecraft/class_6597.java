// Stand-in for the game class net.minecraft.class_6597 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_6597 {
    NOT_BLOCKING, OWN_CHANGES_AT_ONCE, ALL_NEAR_AT_ONCE;
    ;
}
