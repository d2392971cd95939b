// Stand-in for the game's on-disk entity storage.
package net.minecraft.world.level.entity;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;

public interface EntityPersistentStorage<T> {
    CompletableFuture<ChunkEntities<T>> loadEntities(ChunkPos pos);
}
