// Stand-in for the game class net.minecraft.class_1077 (a language: name and region) under intermediary names.
package net.minecraft;

public record class_1077(String comp_1199, String comp_1198) {
}
