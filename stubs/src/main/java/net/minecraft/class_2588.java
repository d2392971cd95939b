// Stand-in for the game class net.minecraft.class_2588 (translatable text content) under intermediary names.
package net.minecraft;

public record class_2588(String method_11022) {
}
