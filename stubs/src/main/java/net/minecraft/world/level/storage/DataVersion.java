// Stand-in for the game's save data version number.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
}
