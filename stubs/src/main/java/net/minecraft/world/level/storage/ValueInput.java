// Stand-in for the game's typed reader that entities and block entities load from.
package net.minecraft.world.level.storage;

public interface ValueInput {
}
