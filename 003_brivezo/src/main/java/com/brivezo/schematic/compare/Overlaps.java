package com.brivezo.schematic.compare;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.Schematic;

/**
 * Checks where loaded schematics overlap in the world.
 */
public final class Overlaps {
    private Overlaps() {}

    /**
     * Whether another visible schematic in the same dimension (or one without a dimension) has the right block at
     * world {@code [wx, wy, wz]}, i.e. reads {@link CellStatus#CORRECT} or {@link CellStatus#WRONG_STATE} there.
     */
    public static boolean wantedByOther(LoadedSchematic self, int wx, int wy, int wz, String dim) {
        for (LoadedSchematic other : SchematicManager.all()) {
            if (other == self || !other.isVisible()) continue;
            String otherDim = other.dimension();
            // A schematic without a dimension counts as being in every dimension.
            if (otherDim != null && !otherDim.equals(dim)) continue;
            CellStatus st = statusAt(other, wx, wy, wz);
            // WRONG_STATE also counts, since the block itself is right there.
            if (st == CellStatus.CORRECT || st == CellStatus.WRONG_STATE) return true;
        }
        return false;
    }

    /**
     * The status {@code loaded}'s diff has for the schematic cell at world {@code [wx, wy, wz]}, or {@code null} when
     * that position lies outside the schematic.
     */
    public static CellStatus statusAt(LoadedSchematic loaded, int wx, int wy, int wz) {
        Placement pl = loaded.placement();
        Schematic s = loaded.schematic();
        int ly = wy - pl.originY;
        // Height is checked first because it needs no transform.
        if (ly < 0 || ly >= s.height()) return null;
        // Undoes the placement's rotation and flip to reach schematic-local x and z.
        var p = FootprintTransform.inverse(pl.rotation, pl.flipped, s.width(), s.length(), wx - pl.originX, wz - pl.originZ);
        int lx = p.x(), lz = p.z();
        if (lx < 0 || lx >= s.width() || lz < 0 || lz >= s.length()) return null;
        return DiffCache.get(loaded).status(lx, ly, lz);
    }
}
