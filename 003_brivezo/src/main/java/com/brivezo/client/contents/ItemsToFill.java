package com.brivezo.client.contents;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.Schematic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How many placed containers and shelves still differ from the schematic's contents, and how many
 * containers have not been checked yet.
 */
public final class ItemsToFill {

    private ItemsToFill() {}

    /** How many game ticks a cached count is reused. */
    private static final long EVERY_TICKS = 10;

    /**
     * @param toFill  containers and shelves whose contents still differ from the schematic
     * @param toOpen  containers whose contents have not been checked yet
     */
    public record Counts(int toFill, int toOpen, int differingCells) {
        public static final Counts NONE = new Counts(0, 0, 0);

        /**
         * DIFFERS adds one to fill plus its differing cells; UNCHECKED adds one to open.
         */
        public Counts with(ContainerChecks.State s, int cells) {
            return switch (s) {
                case DIFFERS -> new Counts(toFill + 1, toOpen, differingCells + cells);
                case UNCHECKED -> new Counts(toFill, toOpen + 1, differingCells);
                case MATCHED -> this;
            };
        }

        /** Each shelf short of items adds one to fill. */
        public Counts plusShelves(int shortShelves) {
            return shortShelves <= 0 ? this : new Counts(toFill + shortShelves, toOpen, differingCells);
        }
    }

    /**
     * Recent counts per loaded schematic id; cleared wholesale once it holds more than 64 entries.
     */
    private record Cached(Schematic schematic, int placement, long tick, Counts counts) {}
    private static final Map<Integer, Cached> CACHE = new HashMap<>();

    /** {@link #count}, reused for {@link #EVERY_TICKS} ticks while schematic and placement are unchanged. */
    public static Counts of(LoadedSchematic loaded, Level level) {
        long now = level.getGameTime();
        Cached hit = CACHE.get(loaded.id());
        if (hit != null && hit.schematic() == loaded.schematic() && hit.placement() == loaded.placement().version()
                && now >= hit.tick() && now - hit.tick() < EVERY_TICKS) return hit.counts();
        // Clearing before the put keeps the cache at no more than 65 entries.
        if (CACHE.size() > 64) CACHE.clear();
        Counts res = count(loaded, level);
        CACHE.put(loaded.id(), new Cached(loaded.schematic(), loaded.placement().version(), now, res));
        return res;
    }

    /** Counted live from the world; only loaded cells whose placed block matches the schematic are checked. */
    public static Counts count(LoadedSchematic loaded, Level level) {
        String dim = level.dimension().identifier().toString();
        if (loaded.dimension() != null && !loaded.dimension().equals(dim)) return Counts.NONE;
        // Shelves are counted even when container contents are turned off in the config.
        Counts counts = Counts.NONE.plusShelves(ShelfItems.shortOfItems(loaded, level));
        if (!ConfigManager.get().containerContents) return counts;

        Schematic s = loaded.schematic();
        Set<Long> counted = new HashSet<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int[] cell : ContainerTargets.containerCells(s)) {
            PlacementTransform.worldPos(loaded.placement(), cell[0],cell[1],cell[2], s.width(),s.length(), pos);
            if (!level.isLoaded(pos)) continue;
            BlockState st = level.getBlockState(pos);
            String want = s.blocks().get(cell[0],cell[1],cell[2]).id();
            // Only containers standing as the schematic's block are checked.
            if (!BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString().equals(want)) continue;

            ContainerTargets.Target tgt = ContainerTargets.at(dim, pos, st, level.registryAccess());
            // Targets are deduplicated by their first position, so one spanning two cells is
            // counted once. A second position means two differing cells.
            if (tgt == null || !counted.add(tgt.first().asLong())) continue;
            counts = counts.with(ContainerChecks.stateOf(dim, tgt), tgt.second() == null ? 1 : 2);
        }
        return counts;
    }

}
