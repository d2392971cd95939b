// Stand-in for the client's world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() { super(true); }

    private final Scoreboard scoreboard = new Scoreboard();

    public Scoreboard getScoreboard() { return scoreboard; }

    /** A chunk leaves the client's view (the stand-in world keeps its blocks: nothing to free). */
    public void unload(net.minecraft.world.level.chunk.LevelChunk chunk) { }

    private final net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler blockStatePredictionHandler = new net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler();

    public net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler getBlockStatePredictionHandler() { return blockStatePredictionHandler; }

    /** The entities the client has (the world's entity list). */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() { return entities; }

    public net.minecraft.world.level.chunk.PalettedContainerFactory palettedContainerFactory() { return new net.minecraft.world.level.chunk.PalettedContainerFactory(); }

    /** A block changed on the client: the game marks its sections for rebuilding here (mods hook it). */
    @Override
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        net.minecraft.world.level.block.state.BlockState old = getBlockState(pos);
        boolean set = super.setBlock(pos, state, flags);
        setBlocksDirty(pos, old, state);
        return set;
    }

    public void setBlocksDirty(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState) { }
}
