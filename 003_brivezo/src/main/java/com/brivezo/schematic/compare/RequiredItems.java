package com.brivezo.schematic.compare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items a block requires, where they differ from its own item.
 */
public final class RequiredItems {
    private RequiredItems() {
    }

    /** A required item with its count and whether it is used up. */
    public record Need(String itemId, int count, boolean consumed) {
    }

    /**
     * Sums the consumed needs per item. Null means that this is exactly one
     * of {@code ownItem}.
     */
    public static Map<String, Integer> differing(String ownItem, List<Need> needs) {
        Map<String, Integer> result = new HashMap<>();
        for (Need need : needs) {
            // Needs that are not consumed, or have no positive count, are ignored.
            if (need.consumed() && need.count() > 0) result.merge(need.itemId(), need.count(), Integer::sum);
        }
        // Null only when the consumed needs add up to exactly one of ownItem and nothing else. No
        // needs at all give an empty map, not null.
        if (result.size() == 1 && result.getOrDefault(ownItem, 0) == 1) return null;
        return result;
    }
}
