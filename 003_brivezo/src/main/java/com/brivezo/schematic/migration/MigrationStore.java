package com.brivezo.schematic.migration;

import com.brivezo.schematic.persistence.PlacementEntry;
import com.brivezo.schematic.persistence.PlacementStore;

import java.util.List;
import java.util.Objects;

/**
 * Imported placements saved under the world's bare name; the placement memory adopts them under
 * the full world key on the first visit.
 */
public final class MigrationStore {

    private MigrationStore() {}

    /** Adds the entries not yet saved for {@code world}; returns how many were added. */
    public static int mergeInto(String world, List<PlacementEntry> entries) {
        List<PlacementEntry> saved = PlacementStore.load(world);
        int added = 0;
        for (PlacementEntry e : entries) {
            if (saved.stream().anyMatch(s -> same(s, e))) continue;
            saved.add(e);
            added++;
        }
        if (added > 0) PlacementStore.save(world, saved);
        return added;
    }

    private static boolean same(PlacementEntry a, PlacementEntry b) {
        return Objects.equals(a.file, b.file) && Objects.equals(a.dimension, b.dimension)
                && a.originX == b.originX && a.originY == b.originY && a.originZ == b.originZ;
    }
}
