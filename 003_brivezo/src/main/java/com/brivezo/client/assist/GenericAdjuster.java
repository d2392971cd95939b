package com.brivezo.client.assist;

import com.brivezo.schematic.survival.SurvivalRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Adjusts a placed block's state toward the wanted one by right-clicking it: picks the first
 * differing property a click cycles and clicks as often as the cycle needs, through
 * `BlockAdjuster.interact`.
 */
final class GenericAdjuster {
    /** At most this many clicks per call. */
    private static final int MAX_CLICKS = 8;

    private GenericAdjuster() {}

    /** True when {@code placed} is the same block as {@code desired} but differs from it, a use
     *  may change its state, and one differing property can be cycled. */
    static boolean canAdjust(BlockState placed, BlockState desired) {
        // A different block, or an already identical state, can't be fixed by clicking.
        if (placed.getBlock() != desired.getBlock() || placed.equals(desired)) return false;
        if (!Interactions.mayConsumeUse(placed.getBlock())) return false;
        return firstCyclable(placed, desired) != null;
    }

    /**
     * Right-clicks the block at {@code pos} as often as its first cyclable property needs to
     * reach {@code desired}, capped at {@link #MAX_CLICKS}.
     */
    static void adjust(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.player == null || mc.level == null || mc.gameMode == null) return;
        BlockState placed = mc.level.getBlockState(pos);
        if (!canAdjust(placed, desired)) return;
        var prop = firstCyclable(placed, desired);
        if (prop == null) return;
        // Every click is sent at once, before the world shows the result, so the count comes from
        // the state read now.
        int steps = Math.min(cycleSteps(prop, placed, desired), MAX_CLICKS);
        for (int i = 0; i < steps; i++) BlockAdjuster.interact(mc, pos);
    }

    /** The first property that differs, isn't tolerated, and can be reached by clicking -- or
     *  null. */
    private static Property<?> firstCyclable(BlockState placed, BlockState desired) {
        Set<String> tolerated = SurvivalRules.tolerated(desired.getBlock());
        for (Property<?> p : desired.getProperties()) {
            if (!placed.hasProperty(p) || tolerated.contains(p.getName())) continue;
            if (placed.getValue(p).equals(desired.getValue(p))) continue; // already matches
            int steps = cycleSteps(p, placed, desired);
            // A count property whose wanted value lies below the current one gives 0 steps and is
            // skipped.
            if (steps > 0) return p;
        }
        return null;
    }

    /**
     * Clicks from the current value to the wanted one: count properties only go up, the rest
     * wrap around. 0 if either value isn't one of the property's values.
     */
    private static int cycleSteps(Property<?> p, BlockState from, BlockState to) {
        List<?> values = new ArrayList<>(p.getPossibleValues());
        int fi = values.indexOf(from.getValue(p));
        int ti = values.indexOf(to.getValue(p));
        if (fi < 0 || ti < 0) return 0;
        // With 4 values, from index 3 to index 0 a count property gives 0 and any other gives
        // floorMod(-3, 4) = 1.
        return StackClicks.isCount(p) ? Math.max(0, ti - fi) : Math.floorMod(ti - fi, values.size());
    }
}
