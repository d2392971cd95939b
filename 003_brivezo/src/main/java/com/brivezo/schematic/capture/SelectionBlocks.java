/*
 * Tallies the non-air blocks inside each region of a selection and returns one count per block
 * type, largest first. scan walks every loaded chunk each region touches and hands it to count.
 * count clips the region to the chunk and adds to a shared map of counters through add. Each
 * region is scanned on its own, so a block covered by two regions is added once for each.
 */
package com.brivezo.schematic.capture;

import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Counts the blocks a selection holds, from the chunks that are loaded.
 *
 * <p>Chunks that are not loaded are not counted.
 */
public final class SelectionBlocks {

    private SelectionBlocks() {
    }

    /** Block counts of the selection, biggest first. */
    public static List<Count> scan(Level level, SelectionSet selection) {
        // A one-element long array serves as a mutable counter, so adding to it needs no boxing
        // and no second map write.
        Map<Block, long[]> counts = new HashMap<>();
        for (RegionSelection region : selection.regions()) {
            BlockPos min = region.min();
            BlockPos max = region.max();
            for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
                for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
                    // Chunks that are not loaded are skipped without being read, so the totals
                    // cover only what is in memory.
                    if (level.getChunkSource().hasChunk(cx, cz)) {
                        count(level.getChunk(cx, cz), cx, cz, min, max, counts);
                    }
                }
            }
        }
        List<Count> result = new ArrayList<>();
        // The map's entries come out in no fixed order, and the stable sort below keeps that order
        // among equal counts.
        counts.forEach((block, total) -> result.add(new Count(block, total[0])));
        result.sort(Comparator.comparingLong(Count::count).reversed());
        return result;
    }

    /**
     * The selection is clamped to the chunk. For a region with x from 0 to 40, chunk 1 gives 16 to
     * 31, which is the full 16 columns.
     */
    private static void count(LevelChunk chunk, int cx, int cz, BlockPos min, BlockPos max, Map<Block, long[]> counts) {
        int fromX = Math.max(min.getX(), cx << 4);
        int toX = Math.min(max.getX(), (cx << 4) + 15);
        int fromZ = Math.max(min.getZ(), cz << 4);
        int toZ = Math.min(max.getZ(), (cz << 4) + 15);
        /* The selection covers the chunk's whole column horizontally. */
        boolean wholeColumn = toX - fromX == 15 && toZ - fromZ == 15;
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionY = min.getY() >> 4; sectionY <= max.getY() >> 4; sectionY++) {
            // Sections outside the world's height give an index outside the array and are skipped.
            int index = chunk.getSectionIndex(sectionY << 4);
            if (index < 0 || index >= sections.length) {
                continue;
            }
            LevelChunkSection section = sections[index];
            if (section == null || section.hasOnlyAir()) {
                continue;
            }
            int base = sectionY << 4;
            int fromY = Math.max(min.getY(), base);
            int toY = Math.min(max.getY(), base + 15);
            // Both conditions together mean all 4096 positions of the section lie inside the
            // region.
            if (wholeColumn && toY - fromY == 15) {
                /* A fully covered section is counted per state from its container
                   instead of block by block. */
                section.getStates().count((state, amount) -> add(state, amount, counts));
            } else {
                for (int y = fromY; y <= toY; y++) {
                    for (int z = fromZ; z <= toZ; z++) {
                        for (int x = fromX; x <= toX; x++) {
                            // The & 15 mask turns world coordinates into section-local ones,
                            // including negative coordinates.
                            add(section.getBlockState(x & 15, y & 15, z & 15), 1, counts);
                        }
                    }
                }
            }
        }
    }

    private static void add(BlockState state, int n, Map<Block, long[]> counts) {
        if (!state.isAir()) {
            // Air is never counted, including air reported by the bulk container count.
            counts.computeIfAbsent(state.getBlock(), key -> new long[1])[0] += n;
        }
    }

    public record Count(Block block, long count) {
    }
}
