/*
 * Keeps a list of placement entries set aside, plus the ones among them marked missing, and
 * matches every lookup and removal by object identity rather than equals. replace and clear reset
 * both lists together. markMissing records only entries already held, and withLoaded joins the
 * held entries onto a newly loaded list.
 */
package com.brivezo.schematic.persistence;

import java.util.ArrayList;
import java.util.List;

/** Placements held aside, and which of them have been marked missing. */
final class HeldPlacements {

    private final List<PlacementEntry> held = new ArrayList<>();
    private final List<PlacementEntry> missing = new ArrayList<>();

    void replace(List<PlacementEntry> entries) {
        held.clear();
        missing.clear();
        held.addAll(entries);
    }

    int size() {
        return held.size();
    }

    void clear() {
        held.clear();
        missing.clear();
    }

    void markMissing(PlacementEntry entry) {
        // Only held entries can be marked, and marking the same object twice is ignored, so each
        // object appears in missing at most once.
        if (holds(entry) && missing.stream().noneMatch(p -> p == entry)) {
            missing.add(entry);
        }
    }

    List<PlacementEntry> missing() {
        return new ArrayList<>(missing);
    }

    boolean forget(PlacementEntry entry) {
        missing.removeIf(p -> p == entry);
        // The result reports only whether the entry was held. Removing it from missing as well
        // keeps missing free of entries that are no longer held.
        return held.removeIf(p -> p == entry);
    }

    boolean holds(PlacementEntry entry) {
        boolean found = false;
        for (PlacementEntry candidate : held) {
            if (candidate == entry) {
                found = true;
                break;
            }
        }
        return found;
    }

    void release(PlacementEntry entry) {
        held.removeIf(p -> p == entry);
    }

    List<PlacementEntry> withLoaded(List<PlacementEntry> loaded) {
        // Loaded entries come first. For example, loaded [a, b] with held [c] gives [a, b, c], and
        // neither input list is changed.
        List<PlacementEntry> result = new ArrayList<>(loaded);
        result.addAll(held);
        return result;
    }
}
