// Stand-in for the game class net.minecraft.class_7591 (the indicator shown beside a chat message) under intermediary names: plain.
package net.minecraft;

public class class_7591 {
}
