// Stand-in for the server's entity section manager; its storage is reached through an accessor mixin.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {
    /** The entities saved on disk: the stand-in world keeps all its entities loaded, so a chunk read here has none. */
    private final EntityPersistentStorage<T> permanentStorage =
        pos -> java.util.concurrent.CompletableFuture.completedFuture(new ChunkEntities<>(pos, java.util.List.of()));
}
