// Stand-in for the server's chunk storage: the stand-in world keeps every chunk loaded, so storage holds none.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }

    /** The players that see a chunk: every player of the integrated server, as the stand-in world keeps all chunks in view. */
    public java.util.List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        var server = net.minecraft.client.main.MojangGame.server;
        return onlyOnEdge || server == null ? java.util.List.of() : server.getPlayerList().getPlayers();
    }
}
