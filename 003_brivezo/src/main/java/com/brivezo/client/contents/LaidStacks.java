package com.brivezo.client.contents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

/**
 * Splits item totals into stacks of at most one slot each, in a deterministic order.
 */
final class LaidStacks {

    record Stack(int slot, String id, int count) {}

    private LaidStacks() {}

    /**
     * Items are laid out in id order, so the same totals always give the same stacks.
     *
     * @param maxStack what one slot of each kind holds, asked once per kind rather than once per stack;
     *                 kinds with no positive size are skipped
     * @param from     index of the first slot to return; earlier slots are skipped and returned slots
     *                 are numbered from here
     * @param slots    how many slots to return at most
     */
    static List<Stack> lay(Map<String, Integer> totals, ToIntFunction<String> maxStack, int from, int slots) {
        List<Stack> out = new ArrayList<>();
        int slot = 0;
        // The TreeMap gives id order, so the same totals always give the same stacks.
        for (var total : new TreeMap<>(totals).entrySet()) {
            int max = maxStack.applyAsInt(total.getKey());
            if (max <= 0) continue;
            // A total of 100 with max 64 gives stacks of 64 and 36. A zero or negative total gives
            // none.
            for (int left = total.getValue(); left > 0; left -= max) {
                // With from = 2 and slots = 3, laid slots 2 to 4 are returned, numbered 0 to 2.
                if (slot >= from + slots) return out;
                if (slot >= from) out.add(new Stack(slot - from, total.getKey(), Math.min(left, max)));
                slot++;
            }
        }
        return out;
    }
}
