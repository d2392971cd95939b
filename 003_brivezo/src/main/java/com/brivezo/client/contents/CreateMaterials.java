package com.brivezo.client.contents;

import com.brivezo.client.integration.CreateRequirements;
import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Items needed by the schematic's non-vanilla blocks that have extra item requirements (as reported
 * by {@link CreateRequirements}), and how much of that is already covered by matching blocks
 * standing in the world.
 */
public final class CreateMaterials {

    private CreateMaterials() {}

    /** The requirement, how much of it is already standing, and the block ids it covers. */
    public record Result(Map<String, Integer> wanted, Map<String, Integer> done, Set<String> replaced) {
        /**
         * Shared result for schematics with no requirement cells.
         */
        static final Result NONE = new Result(Map.of(), Map.of(), Set.of());
    }

    /** One schematic cell holding a block with item requirements, and those items. */
    private record Cell(int x, int y, int z, String blockId, Block block, Map<String, Integer> items) {}

    /** The cells, their summed requirements and the block ids counted as replaced. */
    private record Index(List<Cell> cells, Map<String, Integer> wanted, Set<String> replaced) {}

    /** Cached per schematic; rebuilt only when the schematic changes. */
    private static Schematic indexFor;
    private static Index index;

    /** The requirement alone, with nothing counted as done. */
    public static Result of(Schematic schematic) {
        Index ix = indexOf(schematic);
        return ix.cells().isEmpty() ? Result.NONE : new Result(ix.wanted(), Map.of(), ix.replaced());
    }

    /**
     * The requirement, with the items of every cell whose block stands in the world counted as done.
     * Cells in unloaded chunks use what was last seen there; a placement in another dimension counts
     * nothing as done.
     */
    public static Result of(LoadedSchematic loaded, Level level) {
        Schematic schematic = loaded.schematic();
        Index ix = indexOf(schematic);
        if (ix.cells().isEmpty()) return Result.NONE;
        String dim = level.dimension().identifier().toString();
        // Another dimension keeps the full requirement but counts nothing as done.
        if (loaded.dimension() != null && !loaded.dimension().equals(dim)) return new Result(ix.wanted(), Map.of(), ix.replaced());
        Placement p = loaded.placement();

        Map<String, Integer> done = new HashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Cell cur : ix.cells()) {
            PlacementTransform.worldPos(p, cur.x(), cur.y(), cur.z(),
                    schematic.width(), schematic.length(), pos);
            String key = dim + "|" + pos.asLong();
            boolean up;
            if (level.isLoaded(pos)) {
                // Only the Block is compared, not its properties, so a standing block in another
                // state still counts as done.
                up = level.getBlockState(pos).getBlock() == cur.block();
                // Only true is stored; a missing entry reads as false, which keeps the map limited
                // to standing cells.
                if (up) lastSeen.put(key, true); else lastSeen.remove(key);
            } else up = lastSeen.getOrDefault(key, false);
            if (up) cur.items().forEach((id, n) -> done.merge(id, n, Integer::sum));
        }
        return new Result(ix.wanted(),done,ix.replaced());
    }

    /** Whether each placed cell last held its block, keyed by {@code dimension|pos}. */
    private static final Map<String, Boolean> lastSeen = new HashMap<>();

    private static synchronized Index indexOf(Schematic schematic) {
        // The index is rebuilt only when the schematic instance changes. An index built while
        // CreateRequirements is inactive stays empty until the schematic changes.
        if (indexFor != schematic || index == null) {
            Index res = new Index(List.of(), Map.of(), Set.of());
            if (CreateRequirements.active()) res = build(schematic);
            index = res;
            indexFor = schematic;
        }
        return index;
    }

    /**
     * Collects the cells of non-vanilla blocks that have item requirements. A block id only counts
     * when the schematic never uses it without requirements.
     */
    private static Index build(Schematic schematic) {
        Map<String, Integer> wanted = new HashMap<>();
        Map<BlockStateRef, Map<String, Integer>> special = new HashMap<>();
        Map<BlockStateRef, Block> blocks = new HashMap<>();
        Set<String> usual = new HashSet<>(), unusual = new HashSet<>();
        List<Cell> cells = new ArrayList<>();
        schematic.blocks().forEachSection((sx, sy, sz, section) -> {
            boolean any = false;
            for (BlockStateRef ref : section.paletteView()) {
                // Air and vanilla ids are never resolved or counted.
                if (ref.isAir() || ref.id().startsWith("minecraft:")) continue;
                // Each palette entry is resolved once across all sections. The blocks map also
                // records entries without requirements, so those are not resolved again.
                if (!special.containsKey(ref) && !blocks.containsKey(ref)) {
                    BlockState state = BlockStateResolver.resolve(ref);
                    var items = CreateRequirements.itemsFor(state);
                    blocks.put(ref, state.getBlock());
                    if (items != null) special.put(ref, items);
                }
                if (special.containsKey(ref)) { any = true; unusual.add(ref.id()); }
                // A non-vanilla state without item requirements.
                else usual.add(ref.id());
            }
            // Sections whose palette has no requirement entry are skipped without visiting their
            // cells.
            if (!any) return;
            PalettedSection s = section;
            s.forEachNonAir((x, y, z, ref) -> {
                Map<String, Integer> items = special.get(ref);
                if (items == null) return;
                // Sections are 16 cells wide: sx = 2 with x = 5 gives column 37.
                int wx = (sx << 4) + x, wy = (sy << 4) + y, wz = (sz << 4) + z;
                cells.add(new Cell(wx, wy, wz, ref.id(), blocks.get(ref), items));
            });
        });
        // Only ids that never appear without requirements are counted.
        Set<String> replaced = new HashSet<>(unusual);
        // An id seen both with and without requirements, for example in two states, is dropped
        // entirely.
        replaced.removeAll(usual);
        cells.removeIf(c -> !replaced.contains(c.blockId()));
        // Requirements are summed only after filtering, so dropped ids add nothing to wanted.
        for (Cell c : cells) c.items().forEach((id, n) -> wanted.merge(id, n, Integer::sum));
        return new Index(cells, wanted, replaced);
    }
}
