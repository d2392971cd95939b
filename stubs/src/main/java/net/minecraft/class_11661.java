// Stand-in for the game class net.minecraft.class_11661 (the render command queue in use) under intermediary names.
package net.minecraft;

public class class_11661 implements class_11659 {
}
