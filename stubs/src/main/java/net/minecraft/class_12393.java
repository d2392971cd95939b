// Stand-in for the game class net.minecraft.class_12393 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_12393 {
    NONE, RGSS, ANISOTROPIC;
    ;
}
