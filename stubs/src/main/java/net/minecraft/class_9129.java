// Stand-in for the game's registry-aware packet buffer (RegistryByteBuf) under intermediary names.
package net.minecraft;

public class class_9129 extends class_2540 {
}
