package com.telrario.common.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block-state id table that maps a server's state ids to this client's
 * block-state registry and back.
 */
final class ServerBlocks implements IdMap<BlockState> {

    /** Protocol version the table belongs to. */
    final int protocol;

    /** Client-registry id for each server id, or {@code -1} where the client has no such state. */
    private final int[] toClient;

    /** Server id for each client-registry id, or {@code -1} where the server has none. */
    private final int[] toServer;

    /** Builds the reverse table from {@link #toClient}. */
    ServerBlocks(int protocol, int[] toClient) {
        this.protocol = protocol;
        this.toClient = toClient;
        // The reverse table is sized to the client registry and filled from toClient.
        this.toServer = invert(toClient, Block.BLOCK_STATE_REGISTRY.size());
    }

    /** Whether the server has an id for this state. */
    boolean has(BlockState state) {
        return getId(state) >= 0;
    }

    /** The server id of a state, or {@code -1} if it has none. */
    @Override
    public int getId(BlockState state) {
        int c = Block.BLOCK_STATE_REGISTRY.getId(state);
        // Client ids outside the reverse table map to -1.
        return c >= 0 && c < toServer.length ? toServer[c] : -1;
    }

    @Override
    public BlockState byId(int id) {
        // An out-of-range id, or one the client lacks, gives null.
        if (id < 0 || id >= toClient.length || toClient[id] < 0) return null;
        return Block.BLOCK_STATE_REGISTRY.byId(toClient[id]);
    }

    @Override
    public int size() {
        // Counts every server id, unmapped ones included.
        return toClient.length;
    }

    @Override
    public Iterator<BlockState> iterator() {
        // A snapshot in server id order that skips unmapped ids.
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < toClient.length; i++) {
            BlockState s = byId(i);
            if (s != null) states.add(s);
        }
        return states.iterator();
    }

    /**
     * {@code id -> final id} for every server id, applying the steps in order.
     * A negative result stops the chain and stays as the result.
     */
    static int[] compose(int serverSize, List<IntUnaryOperator> stepsFromServer) {
        int[] out = new int[serverSize];
        for (int id = 0; id < serverSize; id++) {
            int v = id;
            for (IntUnaryOperator step : stepsFromServer) {
                // Once a step gives a negative value, no later step runs. For example, 5 to 9 and
                // then 9 to -1 leaves -1.
                if (v < 0) break;
                v = step.applyAsInt(v);
            }
            out[id] = v;
        }
        return out;
    }

    /** Reverses {@code toClient}; where several server ids share a client id, the lowest wins. */
    static int[] invert(int[] toClient, int clientSize) {
        int[] out = new int[clientSize];
        Arrays.fill(out, -1);
        // Walking down from the highest id lets lower ids overwrite, so with toClient {7, 7} the
        // result is out[7] = 0.
        for (int s = toClient.length - 1; s >= 0; s--) {
            int c = toClient[s];
            // Client ids outside 0..clientSize-1 are ignored.
            if (c >= 0 && c < clientSize) out[c] = s;
        }
        return out;
    }
}
