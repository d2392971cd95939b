// Stand-in for the client's block prediction bookkeeping: a sequence number per predicted action and the states the server has yet to confirm.
package net.minecraft.client.multiplayer.prediction;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStatePredictionHandler implements AutoCloseable {
    /** Each predicted position's state as the server last had it, with the sequence of the action that changed it. */
    private final Long2ObjectOpenHashMap<ServerVerifiedState> serverVerifiedStates = new Long2ObjectOpenHashMap<>();
    private int currentSequenceNr;
    private boolean isPredicting;

    public BlockStatePredictionHandler startPredicting() {
        currentSequenceNr++;
        isPredicting = true;
        return this;
    }

    public int currentSequence() { return currentSequenceNr; }

    public boolean isPredicting() { return isPredicting; }

    /**
     * The server answered every action up to this sequence: each position those actions predicted takes the state the
     * server has there (a prediction it refused is undone) and is no longer pending.
     */
    public void endPredictionsUpTo(int sequence, net.minecraft.client.multiplayer.ClientLevel level) {
        var it = serverVerifiedStates.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().sequence > sequence) continue;
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(e.getLongKey());
            BlockState state = e.getValue().blockState;
            it.remove();
            level.syncBlockState(pos, state);
        }
    }

    /** A predicted change: the state the server had there before it is kept (the first one), under the newest sequence. */
    public void retainKnownServerState(long pos, BlockState state) {
        ServerVerifiedState known = serverVerifiedStates.get(pos);
        serverVerifiedStates.put(pos, new ServerVerifiedState(currentSequenceNr, known != null ? known.blockState : state));
    }

    /** The server's state of a pending position changed: kept for the answer (true), else the caller sets it. */
    public boolean updateKnownServerState(long pos, BlockState state) {
        ServerVerifiedState known = serverVerifiedStates.get(pos);
        if (known == null) return false;
        serverVerifiedStates.put(pos, new ServerVerifiedState(known.sequence, state));
        return true;
    }

    private record ServerVerifiedState(int sequence, BlockState blockState) {}

    @Override
    public void close() { isPredicting = false; }
}
