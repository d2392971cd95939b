package com.brivezo.client.assist;

import com.brivezo.client.integration.SortedBridge;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/**
 * Stored-item lookups through {@link SortedBridge}: counts of an item in
 * storage, and highlighting where it is stored.
 */
final class StoredItems {

    /** How long a highlight for one item holds before it is requested again. */
    private static final long LIT_FOR_MS = 20_000L;

    private static Item lit;
    private static long litAt;

    private StoredItems() {
    }

    /** Stored count of {@code item}, or 0 when the bridge is unavailable. */
    static int count(Item item) {
        if (!SortedBridge.isAvailable()) {
            return 0;
        }
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        return SortedBridge.countAll(List.of(id)).getOrDefault(id, 0);
    }

    /**
     * Asks the bridge to locate {@code item}, unless the same item was lit
     * within {@link #LIT_FOR_MS}.
     */
    static void light(Item item) {
        long now = System.currentTimeMillis();
        if (item == lit && now - litAt < LIT_FOR_MS) {
            return;                     // already lit, inside the window
        }
        // Nothing located: remember nothing, so the next call asks again.
        if (SortedBridge.locate(BuiltInRegistries.ITEM.getKey(item).toString()) <= 0) {
            return;
        }
        lit = item;
        litAt = now;
    }
}
