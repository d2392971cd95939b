// Stand-in for the server's chunk storage: the stand-in world keeps every chunk loaded, so storage holds none.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }
}
