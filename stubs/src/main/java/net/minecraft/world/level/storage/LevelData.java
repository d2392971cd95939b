// Stand-in for the game's world data read by the client: game time and the world spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    long getGameTime();

    RespawnData getRespawnData();

    record RespawnData(BlockPos pos, float yaw, float pitch) {}
}
