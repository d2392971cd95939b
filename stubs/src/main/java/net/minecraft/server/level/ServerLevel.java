// Stand-in for the integrated server's world.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel() { super(false); }

    /** The world's entities by section (reached by mods through an accessor). */
    private final net.minecraft.world.level.entity.PersistentEntitySectionManager<net.minecraft.world.entity.Entity> entityManager =
        new net.minecraft.world.level.entity.PersistentEntitySectionManager<>();

    /** The world seed (settable by the start and tests). */
    public long seed;

    public long getSeed() { return seed; }

    /** The integrated server the host runs. */
    public net.minecraft.server.MinecraftServer getServer() { return net.minecraft.client.main.MojangGame.server; }

    @Override
    protected ServerChunkCache newChunkSource() { return new ServerChunkCache(this); }

    /**
     * A block set on the server that carries a block entity gets a new one where it has none of its block, as the game's
     * chunk makes it (before the players are told of the change).
     */
    @Override
    public void store(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.store(pos, state);
        net.minecraft.world.level.block.entity.BlockEntity had = getBlockEntity(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block
                && (had == null || had.getBlockState() == null || had.getBlockState().getBlock() != state.getBlock())) {
            net.minecraft.world.level.block.entity.BlockEntity be = block.newBlockEntity(pos.immutable(), state);
            if (be != null) setBlockEntity(be);
        }
    }

    /** A changed block marks its chunk for the players (the chunk cache tells them). */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        getChunkSource().blockChanged(pos);
    }

    @Override
    public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    /** Entities of every chunk are live in the stand-in world. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    public boolean tryAddFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        if (getEntity(entity.getUUID()) != null) return false;
        entities.add(entity);
        return true;
    }

    /** A tick of the world's entities: a mob dead for 20 ticks is removed, from the clients' worlds too. */
    public void tickEntities() {
        for (var e : java.util.List.copyOf(entities)) {
            e.tick();
            if (e instanceof net.minecraft.world.entity.LivingEntity living && !living.isAlive() && ++living.deathTime >= 20) {
                e.discard();
                entities.remove(e);
                net.minecraft.commands.Commands.removed(e.getUUID());
            }
        }
    }

    public net.minecraft.world.entity.Entity getEntity(java.util.UUID id) {
        for (var e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }
}
