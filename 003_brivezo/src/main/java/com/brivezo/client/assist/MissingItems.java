package com.brivezo.client.assist;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;

/** Remembers blocks the inventory could not supply until the inventory changes,
 *  and counts how long a wait has lasted. */
final class MissingItems<B> {

    /** Inventory slots counted in the signature. */
    static final int USABLE_SLOTS = 36;

    /** Waiting ticks before {@link #stalled} reports a stall. */
    static final int SAY_AFTER = 20;

    private final Set<B> blocks = new HashSet<>();
    private int waited;
    /**
     * A Set hashCode is an int, so a signature never equals Long.MIN_VALUE. The first inventory
     * call always clears.
     */
    private long lastInventory = Long.MIN_VALUE;

    /** A signature of the distinct items in the usable slots. */
    static long signature(int slots, IntFunction<Object> itemAt) {
        Set<Object> items = new HashSet<>();
        for (int slot = 0; slot < Math.min(slots, USABLE_SLOTS); slot++) {
            Object item = itemAt.apply(slot);
            if (item != null) items.add(item);
        }
        // Only distinct items count, not stack sizes. Using up part of a stack leaves the
        // signature unchanged.
        return items.hashCode();
    }

    /** Forgets the missing blocks once the inventory changed. */
    void inventory(long signature) {
        if (signature == lastInventory) return;
        blocks.clear();
        lastInventory = signature;
    }

    /** Records a block as missing under the given inventory. */
    void missing(B block, long signature) {
        blocks.add(block);
        // Storing the signature keeps the next inventory call with the same inventory from
        // forgetting this block.
        lastInventory = signature;
    }

    /** Counts consecutive waiting ticks; true once {@link #SAY_AFTER} are reached. */
    boolean stalled(boolean waiting) {
        // Any tick not waiting starts the count over from zero.
        waited = waiting ? waited + 1 : 0;
        return waited >= SAY_AFTER;
    }

    boolean contains(B block) {
        return blocks.contains(block);
    }
}
