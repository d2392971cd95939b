// Stand-in for the integrated server's chunk cache; its chunks are the world's block map, so saving has nothing to flush.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();

    public ServerChunkCache(Level level) { super(level); }

    public void save(boolean flush) {}

    /**
     * Players are told of a changed block of the integrated server's world: the client's world of each naming side takes
     * the server's state there (and the Mojang-named one its block entity), as the block-update packets hand them on.
     */
    public void blockChanged(net.minecraft.core.BlockPos pos) {
        net.minecraft.server.MinecraftServer server = net.minecraft.client.main.MojangGame.server;
        if (server == null || level != server.overworld()) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.setServerVerifiedBlockState(pos, state, 19);
            mc.level.copyBlockEntity(level, pos);   // its block entity's data, as the game's block entity packet sends it
        }
        net.minecraft.class_2338 at = new net.minecraft.class_2338(pos.getX(), pos.getY(), pos.getZ());
        net.minecraft.client.main.IntermediaryGame.blockUpdate(at, net.minecraft.class_2680.of(state),
            state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock ? new net.minecraft.class_2595(at) : null);
    }
}
