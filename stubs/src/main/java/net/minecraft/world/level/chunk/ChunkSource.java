// Stand-in for the game's chunk source of a world: the stand-in world's chunks are all loaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return new LevelChunk(level, new ChunkPos(chunkX, chunkZ)); }
}
