// Stand-in for the game's chunk source of a world: the stand-in world's chunks are all loaded unless a test marks some unloaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** Chunks a test has marked as not loaded (ChunkPos.asLong keys); every other chunk is loaded. */
    public final java.util.Set<Long> unloaded = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public boolean hasChunk(int chunkX, int chunkZ) { return !unloaded.contains(ChunkPos.asLong(chunkX, chunkZ)); }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return new LevelChunk(level, new ChunkPos(chunkX, chunkZ)); }
}
