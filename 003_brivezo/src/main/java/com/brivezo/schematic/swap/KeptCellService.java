/*
 * Changes which schematic cells are kept and keeps the diff verdicts in step with the change. Each
 * public entry builds a new KeptCells value and passes it to apply, which saves and peeks the
 * current verdicts, installs the new map and carries those verdicts across. When a scan had
 * already run and a world is loaded, apply re-scans only the cells that changed, then resubmits
 * survival preprocessing and saves placements.
 */
package com.brivezo.schematic.swap;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.survival.SurvivalPreprocessor;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Keeps or releases individual schematic cells and re-scans the cells
 * whose kept state changed. */
public final class KeptCellService {
    private KeptCellService() {}

    public static void keep(LoadedSchematic loaded, int x, int y, int z,
                            BlockStateRef state) {
        if (loaded == null) return;
        apply(loaded, loaded.keptCells().with(x, y, z, state));
    }

    public static void release(LoadedSchematic loaded, int x, int y, int z) {
        if (loaded == null) return;
        apply(loaded, loaded.keptCells().without(x, y, z));
    }

    public static void releaseAll(LoadedSchematic loaded) {
        if (loaded == null) return;
        apply(loaded, KeptCells.EMPTY);
    }

    /**
     * Expects non-null arguments; an equal map returns early, so no save, carry-over or rescan
     * happens.
     */
    public static void apply(LoadedSchematic loaded, KeptCells next) {
        KeptCells before = loaded.keptCells();
        if (next.equals(before)) return;
        // Save the verdicts of the old map, switch maps, then carry the
        // old verdicts over.
        DiffCache.save(loaded);
        SchematicDiff verdicts = DiffCache.peek(loaded);
        // Read before the cache entry is replaced, so it reflects whether a scan finished under
        // the old map.
        boolean scanned = verdicts != null && verdicts.isInitialised();
        loaded.setKeptCells(next);
        DiffCache.replaceAfterSwap(loaded, verdicts);
        // With a scan already done and a world loaded, re-scan only the
        // changed cells that lie inside the schematic.
        Minecraft mc = Minecraft.getInstance();
        if (scanned && mc.level != null) {
            // Marks the carried-over diff as initialised, like the scanned one it replaced.
            DiffCache.get(loaded).markInitialised();
            Placement placement = loaded.placement();
            Schematic schematic = loaded.schematic();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (long cell : changed(before, next)) {
                int x = KeptCells.x(cell);
                int y = KeptCells.y(cell);
                int z = KeptCells.z(cell);
                // Cells past the schematic's width, height or length are skipped; for example, x =
                // 10 in a 10-wide schematic.
                if (x >= schematic.width() || y >= schematic.height()
                        || z >= schematic.length()) continue;
                // Maps schematic-local coordinates through the placement into one reused mutable
                // position.
                PlacementTransform.worldPos(placement, x, y, z, schematic.width(),
                        schematic.length(), at);
                DiffScanner.scanCell(loaded, mc.level, at.getX(), at.getY(), at.getZ());
            }
        }
        SurvivalPreprocessor.submit(loaded);
        PlacementPersistence.saveCurrent();
    }

    /** Every cell whose kept state differs between the two maps. */
    static Set<Long> changed(KeptCells a, KeptCells b) {
        // Both directions are checked so that a cell present in only one map counts as changed,
        // since get returns null there. For example, a = {1: S} and b = {1: S, 2: T} gives {2}.
        Set<Long> result = new HashSet<>();
        a.cells().forEach((cell, wanted) -> {
            if (!wanted.equals(b.cells().get(cell))) result.add(cell);
        });
        b.cells().forEach((cell, wanted) -> {
            if (!wanted.equals(a.cells().get(cell))) result.add(cell);
        });
        return result;
    }
}
