package com.brivezo.client.carried;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Which loose inventory stacks go into carried bundles to make room. */
final class PutPlan {
    private PutPlan() {}

    /** A loose stack: its registry id, inventory index (0-35) and count. */
    record Loose(String item, int slot, int count) {}

    /**
     * The inventory indexes of the stacks to put away so that {@code max} slots are free, given
     * {@code free} already are: only items a bundle holds, smallest stacks first, as they fit
     * whole.
     */
    static Iterable<Integer> away(List<Loose> fits, int free, int max, Set<String> heldIds) {
        List<Loose> order = new ArrayList<>();
        for (Loose l : fits) if (heldIds.contains(l.item()) && l.slot() >= 0 && l.slot() < 36) order.add(l);
        order.sort(Comparator.comparingInt(Loose::count).thenComparingInt(Loose::slot));
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < order.size() && i < max - free; i++) res.add(order.get(i).slot());
        return res;
    }
}
