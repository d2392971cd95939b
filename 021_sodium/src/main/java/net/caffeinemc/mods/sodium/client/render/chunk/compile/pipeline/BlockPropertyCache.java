package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.class_2248;
import net.minecraft.class_2680;

/**
 * Flag cache for block state properties.
 * Uses synchronized write and lock-free read.
 * Stores the properties of each state as a bitmask.
 */
public class BlockPropertyCache {
    /**
     * Only computeAndCache writes this, under the class lock. A grown copy replaces it whole, so
     * readers see either the old or the new array, never a half-copied one.
     */
    private static volatile byte[] CACHE = new byte[0];
    /**
     * Starts empty and later points at whichever global array this thread last adopted. After the
     * global array is replaced, it keeps the old one until a miss adopts the new one.
     */
    private static final ThreadLocal<byte[]> L1_CACHE = ThreadLocal.withInitial(() -> new byte[0]);

    public static final byte MASK_IS_AIR = 1 << 0;
    public static final byte MASK_HAS_BLOCK_ENTITY = 1 << 1;
    public static final byte MASK_IS_SOLID_RENDER = 1 << 2;
    public static final byte MASK_HAS_FLUID = 1 << 3;
    // bits 4-5 store the low two bits of the render shape ordinal
    public static final byte MASK_RENDER_SHAPE_SHIFT = 4;

    public static byte getFlags(class_2680 state) {
        int id = class_2248.method_9507(state);
        byte[] cache = L1_CACHE.get();

        if (id >= 0 && id < cache.length) {
            byte flags = cache[id];
            // Zero means not yet computed. Stored entries always carry the 0x80 valid bit, so even
            // a state with no flags reads nonzero.
            if (flags != 0) {
                return (byte) (flags & 0x7F);
            }
        }

        byte[] globalCache = CACHE;
        if (id >= 0 && id < globalCache.length) {
            // Adopt the global array as this thread's L1 cache once it has grown past it
            if (globalCache.length > cache.length) {
                cache = globalCache;
                L1_CACHE.set(cache);
            }
            byte flags = cache[id];
            if (flags != 0) {
                return (byte) (flags & 0x7F);
            }
        }

        return computeAndCache(id, state);
    }

    /**
     * Ids below zero are never stored and yield 0 each call. Growth example: id 10 with an empty
     * cache allocates max(4106, 0) = 4106 entries.
     */
    private static synchronized byte computeAndCache(int id, class_2680 state) {
        if (id < 0) return 0;
        
        if (id >= CACHE.length) {
            byte[] newCache = new byte[Math.max(id + 4096, CACHE.length * 2)];
            System.arraycopy(CACHE, 0, newCache, 0, CACHE.length);
            CACHE = newCache;
        }

        byte flags = 0;
        if (state.method_26215()) flags |= MASK_IS_AIR;
        if (state.method_31709()) flags |= MASK_HAS_BLOCK_ENTITY;
        
        int shape;
        // Both reads are made while holding the state's own monitor, so they are serialized with
        // other code locking the same state.
        synchronized (state) {
            if (state.method_26216()) flags |= MASK_IS_SOLID_RENDER;
            shape = state.method_26217().ordinal();
        }

        if (!state.method_26227().method_15769()) flags |= MASK_HAS_FLUID;
        // Only the ordinal's low two bits survive: ordinal 3 sets bits 4 and 5, and ordinal 4 sets
        // neither.
        flags |= (byte) (((shape & 0x03) << MASK_RENDER_SHAPE_SHIFT));
        flags |= (byte) 0x80; // Valid bit
        
        CACHE[id] = flags;
        return (byte) (flags & 0x7F);
    }
}
