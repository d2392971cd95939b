package net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.data;

import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TQuad;
import net.caffeinemc.mods.sodium.client.util.collections.BitArray;

/**
 * Reusable scratch buffers for translucent sorting.
 * All buffers grow as needed and are never shrunk; entries beyond the requested
 * {@code size} may hold stale data from previous use.
 * Thread-local singleton: one instance per thread.
 */
public class SortContext {
    /**
     * One instance per thread keeps concurrent sorts from sharing buffers, so a returned array
     * must not be handed to another thread.
     */
    private static final ThreadLocal<SortContext> INSTANCE = ThreadLocal.withInitial(SortContext::new);

    /**
     * Starting empty makes the first request allocate exactly the requested size.
     */
    private TQuad[] workingQuads = new TQuad[0];
    private int[] activeToRealIndex = new int[0];

    private int[] stack = new int[0];
    private int[] nextEdge = new int[0];
    private int[] distanceKeys = new int[0];
    private BitArray unvisited;
    private BitArray onStack;

    public static SortContext get() {
        return INSTANCE.get();
    }

    /** Working quad storage with room for at least {@code size} entries. */
    public TQuad[] getWorkingQuads(int size) {
        if (this.workingQuads.length < size) {
            // Old contents are not copied over. Growing discards earlier data, and the returned
            // array may be longer than size.
            this.workingQuads = new TQuad[size];
        }

        return this.workingQuads;
    }

    /** Active index to real index mapping. */
    public int[] getActiveToRealIndex(int size) {
        if (this.activeToRealIndex.length < size) {
            this.activeToRealIndex = new int[size];
        }

        return this.activeToRealIndex;
    }

    /** Scratch stack storage. */
    public int[] getStack(int size) {
        if (this.stack.length < size) {
            this.stack = new int[size];
        }

        return this.stack;
    }

    /** Per-node next edge positions. */
    public int[] getNextEdge(int size) {
        if (this.nextEdge.length < size) {
            this.nextEdge = new int[size];
        }

        return this.nextEdge;
    }

    /** Distance sort keys with room for at least {@code size} entries. */
    public int[] getDistanceKeys(int size) {
        if (this.distanceKeys.length < size) {
            this.distanceKeys = new int[size];
        }

        return this.distanceKeys;
    }

    public BitArray getUnvisited(int size) {
        if (this.unvisited == null || this.unvisited.capacity() < size) {
            this.unvisited = new BitArray(size);
        }

        // Unlike the int arrays, these bits are cleared on every call. Because the same instance
        // is returned, any BitArray handed out earlier on this thread is cleared as well.
        this.unvisited.unsetAll();

        return this.unvisited;
    }

    public BitArray getOnStack(int size) {
        if (this.onStack == null || this.onStack.capacity() < size) {
            this.onStack = new BitArray(size);
        }

        this.onStack.unsetAll();

        return this.onStack;
    }
}
