package com.brivezo.schematic.swap;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.survival.SurvivalPreprocessor;

import java.nio.file.Files;
import java.nio.file.Path;

/** Installs and reverses the user's block swaps on a loaded schematic,
 * carrying the existing verdicts over to the swapped schematic. */
public final class BlockSwapService {
    private BlockSwapService() {}

    public static void swap(LoadedSchematic loaded, String originalId, String replacementId) {
        apply(loaded, loaded.blockSwaps().with(originalId, replacementId));
    }

    public static void revert(LoadedSchematic loaded, String originalId) {
        apply(loaded, loaded.blockSwaps().without(originalId));
    }

    public static void revertAll(LoadedSchematic loaded) {
        apply(loaded, BlockSwaps.EMPTY);
    }

    public static void apply(LoadedSchematic loaded, BlockSwaps swaps) {
        // A null schematic is ignored.
        if (loaded == null) return;
        BlockSwaps before = loaded.blockSwaps();
        // Unchanged swaps return early, so the cache, the survival pass and the saved placements
        // are left alone.
        if (BlockSwaps.EMPTY.equals(swaps) ? before.isEmpty() : swaps.equals(before)) return;
        // Keep the verdicts taken before the swap.
        DiffCache.save(loaded);
        SchematicDiff verdicts = DiffCache.peek(loaded);
        loaded.setBlockSwaps(swaps);
        // Carry those verdicts over instead of re-judging every cell.
        DiffCache.replaceAfterSwap(loaded, verdicts);
        SurvivalPreprocessor.submit(loaded);
        PlacementPersistence.saveCurrent();
    }

    /** Writes the in-memory schematic to a new .litematic in the
     * background, at a path that does not exist yet. */
    public static void saveAsFile(LoadedSchematic loaded) {
        if (loaded == null) return;
        // The exists check makes the target a path that is not taken yet.
        Path targetPath = SwappedFile.target(loaded.sourcePath(),
                SchematicLibrary.rootDir(), loaded.displayName(), "litematic",
                candidate -> Files.exists(candidate));
        SchematicLoader.saveAsLitematicInBackground(loaded.schematic(), targetPath);
    }
}
