package com.brivezo.client.contents;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.ContainerContents;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.Schematic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Items wanted in the schematic's containers: {@code [wanted, already delivered]} per item id.
 */
public final class ContainerMaterials {

    private ContainerMaterials() {}

    /**
     * From the schematic's block data alone: nothing counts as delivered.
     */
    public static Map<String, int[]> of(Schematic schematic, Level level, boolean craftersOnly) {
        // Item id mapped to {wanted, delivered}.
        Map<String, int[]> res = new HashMap<>();
        for (int[] cell : ContainerTargets.containerCells(schematic))
            add(res, ContainerTargets.wantedInCell(schematic, cell[0], cell[1], cell[2],
                    level.registryAccess()), false, craftersOnly);
        return res;
    }

    /**
     * With placement: targets whose check matched count as delivered; cells in unloaded chunks
     * use the block state the schematic expects there. {@code craftersOnly}: only crafters.
     */
    public static Map<String, int[]> of(LoadedSchematic loaded, Level level, boolean craftersOnly) {
        Schematic schematic = loaded.schematic();
        String dim = level.dimension().identifier().toString();
        // A placement without a dimension is used in any dimension.
        if (loaded.dimension() != null && !loaded.dimension().equals(dim))
            return of(schematic, level, craftersOnly); // other dimension: the placement doesn't apply here
        Placement p = loaded.placement();
        Map<String, int[]> res = new HashMap<>();
        // double chests: both halves lead to the same target, count it once
        Set<Long> counted = new HashSet<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int[] cell : ContainerTargets.containerCells(schematic)) {
            PlacementTransform.worldPos(p, cell[0], cell[1], cell[2],
                    schematic.width(), schematic.length(), pos);
            // state at the target: actual world when loaded, expected state otherwise
            BlockState state;
            // Only a loaded chunk gives the actual block; an unloaded one would not.
            if (level.isLoaded(pos)) {
                state = level.getBlockState(pos);
                // no known container there: fall back to the schematic's contents
                if (ContainerContents.layoutOf(
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()) == null) state = null;
            } else {
                // If no state can be derived, the cell falls back to the schematic's contents
                // below.
                state = ContainerTargets.expectedState(schematic.blocks().get(cell[0], cell[1], cell[2]), p);
            }
            ContainerTargets.Target t = state == null ? null
                    : ContainerTargets.at(dim, pos, state, level.registryAccess());
            if (t != null) {
                if (!counted.add(t.first().asLong())) continue; // second half: already counted
                // Items count as delivered only when the last recorded check of that target
                // matched.
                add(res, t.wanted(), ContainerChecks.stateOf(dim, t) == ContainerChecks.State.MATCHED,
                        craftersOnly);
            } else {
                // no target: the schematic's contents, nothing delivered
                add(res, ContainerTargets.wantedInCell(
                        schematic, cell[0], cell[1], cell[2], level.registryAccess()),
                        false, craftersOnly);
            }
        }
        return res;
    }

    private static void add(Map<String, int[]> out, ContainerContents.Wanted wanted,
                            boolean done, boolean craftersOnly) {
        // Reads as wanted == null || (craftersOnly && !wanted.crafter()).
        if (wanted == null || craftersOnly && !wanted.crafter()) return;
        for (ItemStack stack : wanted.slots()) {
            if (stack.isEmpty()) continue;
            int[] c = out.computeIfAbsent(
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), k -> new int[2]);
            c[0] += stack.getCount();
            // For example, a matched chest wanting 64 cobblestone adds {64, 64}; an unmatched one
            // adds {64, 0}.
            if (done) c[1] += stack.getCount();
        }
    }
}
