// Stand-in for the game class net.minecraft.class_4063 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_4063 {
    OFF, FAST, FANCY;
    ;
}
