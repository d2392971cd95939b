// Stand-in for the client's block prediction bookkeeping: a sequence number per predicted action and the states the server has yet to confirm.
package net.minecraft.client.multiplayer.prediction;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStatePredictionHandler implements AutoCloseable {
    private final Long2ObjectOpenHashMap<BlockState> serverVerifiedStates = new Long2ObjectOpenHashMap<>();
    private int currentSequenceNr;
    private boolean isPredicting;

    public BlockStatePredictionHandler startPredicting() {
        currentSequenceNr++;
        isPredicting = true;
        return this;
    }

    public int currentSequence() { return currentSequenceNr; }

    public boolean isPredicting() { return isPredicting; }

    /** The server answered every action up to this sequence: its confirmed states are dropped. */
    /** The server answered every action up to this sequence: its confirmed states are dropped. */
    public void endPredictionsUpTo(int sequence, net.minecraft.client.multiplayer.ClientLevel level) { serverVerifiedStates.clear(); }

    public void retainKnownServerState(long pos, BlockState state) { serverVerifiedStates.putIfAbsent(pos, state); }

    @Override
    public void close() { isPredicting = false; }
}
