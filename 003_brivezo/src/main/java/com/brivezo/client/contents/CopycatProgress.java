package com.brivezo.client.contents;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.CopycatMaterials;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * How much of a schematic's copycat materials is already applied in the world. Only the cells
 * whose schematic block entity holds copycat materials are inspected.
 */
public final class CopycatProgress {

    private CopycatProgress() {}

    /** In schematic coordinates, with the materials the schematic wants there. */
    private record Cell(int x, int y, int z, Map<String, Integer> wanted) {}

    /**
     * Cells for the schematic seen last, matched by identity, so another instance with equal
     * contents rebuilds them.
     */
    private static Schematic cellsFor;
    private static List<Cell> cells = List.of();

    /**
     * What the previous look at each placed cell found, keyed by {@code dimension|pos}. A cell in
     * an unloaded chunk counts what was last seen there instead of dropping out of the total.
     */
    private static final Map<String, Map<String, Integer>> lastSeen = new HashMap<>();

    /** Materials already applied, per item id, summed over the copycat cells of the placement.
     *  Empty when the placement belongs to another dimension. */
    public static Map<String, Integer> done(LoadedSchematic loaded, Level level) {
        Schematic schematic = loaded.schematic();
        List<CopycatProgress.Cell> list = cellsOf(schematic);
        if (list.isEmpty()) return Map.of();
        String dim = level.dimension().identifier().toString();
        // A null dimension on the placement matches every dimension.
        if (loaded.dimension() != null && !loaded.dimension().equals(dim)) return Map.of();
        Placement p = loaded.placement();

        Map<String, Integer> res = new HashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (CopycatProgress.Cell cur : list) {
            PlacementTransform.worldPos(p, cur.x(), cur.y(), cur.z(),
                    schematic.width(), schematic.length(), pos);
            // The dimension is part of the key, so the same position in two dimensions keeps
            // separate readings.
            String key = dim + "|" + pos.asLong();
            Map<String, Integer> held;
            // Only loaded chunks are read; an empty reading drops the entry, so unloaded cells
            // never hold an empty map.
            if (level.isLoaded(pos)) {
                held = standingAt(level, pos);
                // Remember non-empty readings for when the chunk is unloaded.
                if (held.isEmpty()) lastSeen.remove(key); else lastSeen.put(key, held);
            } else held = lastSeen.getOrDefault(key, Map.of());
            // Each cell's result is merged into the total by summing per item id.
            CopycatMaterials.done(cur.wanted(), held).forEach((id, n) -> res.merge(id, n, Integer::sum));
        }
        return res;
    }

    /** Copycat materials held by the block entity at this position, read from its full saved NBT. */
    private static Map<String, Integer> standingAt(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // A cell with no block entity counts as holding nothing.
        if (be == null) return Map.of();
        try {
            return CopycatMaterials.of(be.saveWithFullMetadata(level.registryAccess()));
        } catch (RuntimeException e) {
            return Map.of(); // a block entity that fails to save counts as holding nothing
        }
    }

    /**
     * Synchronized so cells and cellsFor always change together. Cells whose block entity holds no
     * copycat materials are left out.
     */
    private static synchronized List<CopycatProgress.Cell> cellsOf(Schematic schematic) {
        if (cellsFor != schematic) {
            List<CopycatProgress.Cell> res = new ArrayList<>();
            for (BlockEntityData be : schematic.blockEntities()) {
                Map<String, Integer> wanted = CopycatMaterials.of(be.nbt());
                if (!wanted.isEmpty()) res.add(new CopycatProgress.Cell(be.x(), be.y(), be.z(), wanted));
            }
            cells = res;
            cellsFor = schematic;
        }
        return cells;
    }
}
