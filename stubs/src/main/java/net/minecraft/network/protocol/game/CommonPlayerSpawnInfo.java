// Stand-in for the game's spawn info (login and respawn packets): the dimension and world facts the client gets.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record CommonPlayerSpawnInfo(ResourceKey<Level> dimension, long seed, boolean isFlat, int seaLevel) { }
