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

    /**
     * A block changed on the client: the game marks its sections for rebuilding here (mods hook it); a predicted change
     * keeps the state the server had there until the server answers.
     */
    @Override
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        net.minecraft.world.level.block.state.BlockState old = getBlockState(pos);
        boolean set = super.setBlock(pos, state, flags);
        if (set && blockStatePredictionHandler.isPredicting()) blockStatePredictionHandler.retainKnownServerState(pos.asLong(), old);
        setBlocksDirty(pos, old, state);
        return set;
    }

    /** The server's state of a block: a pending prediction there keeps it for the server's answer, else it is set. */
    public void setServerVerifiedBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (!blockStatePredictionHandler.updateKnownServerState(pos.asLong(), state)) setBlock(pos, state, flags);
    }

    /** A prediction answered: the block takes the server's state where it differs. */
    public void syncBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (getBlockState(pos) != state) setBlock(pos, state, 19);
    }

    /** The server handled the client's actions up to this sequence. */
    public void handleBlockChangedAck(int sequence) { blockStatePredictionHandler.endPredictionsUpTo(sequence, this); }

    public void setBlocksDirty(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState) { }
}
