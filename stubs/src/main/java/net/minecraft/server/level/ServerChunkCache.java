// Stand-in for the integrated server's chunk cache; its chunks are the world's block map, so saving has nothing to flush.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();

    public ServerChunkCache(Level level) { super(level); }

    public void save(boolean flush) {}

    /** Players are told of a changed block (the stand-in world has nothing to resend). */
    public void blockChanged(net.minecraft.core.BlockPos pos) {}
}
