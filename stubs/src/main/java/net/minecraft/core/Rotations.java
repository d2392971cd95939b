// Stand-in for the game's three-angle rotation (armour stand poses).
package net.minecraft.core;

public record Rotations(float x, float y, float z) {
}
