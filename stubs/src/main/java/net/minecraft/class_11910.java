// Stand-in for the game class net.minecraft.class_11910 (a mouse button with its modifier keys) under intermediary names.
package net.minecraft;

public record class_11910(int button, int modifiers) {

}
