// Stand-in for the game class net.minecraft.class_11659 (the queue of render commands) under intermediary names.
package net.minecraft;

public interface class_11659 {
}
