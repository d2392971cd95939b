package com.brivezo.schematic.selection;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds a ground plane at the bottom of a schematic: full layers of ground from the floor up,
 * with something standing on them.
 *
 * <p>Pure: no server types, just a {@link Schematic}.
 */
public final class GroundPlane {

    private GroundPlane() {}

    /** The detected plane: how many whole Y layers from the floor (0 = no plane found), the fill
     *  of its topmost layer, and the representative block's bare id (no {@code minecraft:}
     *  prefix). */
    public record Result(int layers, double fill, String block) {
        public boolean found() { return layers > 0; }
    }

    /** Bare ids a ground sheet is made of. */
    private static final Set<String> GROUND = Set.of(
            "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "dirt_path",
            "farmland", "mud", "stone", "deepslate", "bedrock", "sand", "red_sand", "gravel",
            "snow_block", "clay", "water", "lava", "netherrack", "end_stone",
            "andesite", "diorite", "granite", "tuff");

    /** A layer's footprint must be at least this filled to count as a sheet. */
    private static final double FULL = 0.85;

    /** At least this share of a sheet's filled cells must be {@link #GROUND} blocks... */
    private static final double GROUND_SHARE = 0.80;

    /** ...or one block must make up at least this share of them. */
    private static final double ONE_BLOCK_SHARE = 0.90;

    /** Above this share of the footprint covered from above, it is not a ground plane. */
    private static final double ON_TOP_MAX = 0.70;

    /** Walk up from the floor while each layer stays a ground sheet; the top layer is never one.
     *  Returns an empty {@link Result} when the schematic is too small, no sheet is found, or
     *  nothing (or too much) stands on the plane. */
    public static Result detect(Schematic s) {
        // Fill is measured against the whole footprint, not just the occupied columns.
        int w = s.width(), h = s.height(), l = s.length(), area = w * l;
        // Needs at least two layers and a 5x5 footprint.
        if (h < 2 || w < 5 || l < 5) return new Result(0, 0, null);

        int found = 0;
        double fill = 0;
        String block = null;
        // Stops below the top layer, so something can still stand on the plane.
        for (int y = 0; y < h - 1; y++) {
            Map<String, Integer> tally = new HashMap<>();
            int filled = 0, ground = 0;
            for (int x = 0; x < w; x++) for (int z = 0; z < l; z++) {
                BlockStateRef b = s.blocks().get(x, y, z);
                // A missing block and air both count as empty.
                if (b == null || b.isAir()) continue;
                filled++;
                String id = bare(b.id());
                tally.merge(id, 1, Integer::sum);
                if (GROUND.contains(id)) ground++;
            }
            double f = (double) filled / area;
            // On a tie the pick follows HashMap iteration order, which is not fixed.
            String top = tally.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            int topCount = top == null ? 0 : tally.get(top);
            // In a 5x5 footprint (area 25) a sheet needs at least 22 filled cells, of which 80%
            // must be ground blocks or 90% one block.
            boolean layer = f >= FULL && (ground >= filled * GROUND_SHARE || topCount >= filled * ONE_BLOCK_SHARE);
            // The first layer that is not a sheet ends the scan, so the plane is contiguous from
            // the floor.
            if (!layer) break;
            found = y + 1;
            fill = f;
            // The bottom layer's most common block names the plane.
            if (block == null || (GROUND.contains(top) && y == 0)) block = top;
        }
        if (found == 0) return new Result(0, 0, null);

        // Footprint columns with anything standing above the plane.
        int covered = 0;
        for (int x = 0; x < w; x++) for (int z = 0; z < l; z++) {
            // Scans from the first layer above the plane to the top; the break counts each column
            // once.
            for (int y = found; y < h; y++) {
                BlockStateRef b = s.blocks().get(x, y, z);
                if (b != null && !b.isAir()) { covered++; break; }
            }
        }
        // With area 25, 17 covered columns (0.68) pass and 18 (0.72) fail; none at all also fails.
        if (covered == 0 || (double) covered / area > ON_TOP_MAX) return new Result(0, 0, null);
        return new Result(found, fill, block);
    }

    /** Bare block id: the {@code minecraft:} prefix stripped. */
    private static String bare(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }
}
