// Stand-in for the game class net.minecraft.class_7469 (a chat message's signature) under intermediary names: plain.
package net.minecraft;

public class class_7469 {
}
