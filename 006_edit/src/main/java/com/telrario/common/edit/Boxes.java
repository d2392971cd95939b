package com.telrario.common.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Folds a run of planned blocks into few axis-aligned {@code /fill} regions. Pure data and no world
 * access beyond the optional lookup passed in: every planned block ends up in exactly one box, and
 * no box covers a block the plan (or the world, where allowed) does not already give its state.
 * It also carries the volume ceilings a box must stay under.
 */
final class Boxes {

    /** /fill's volume ceiling; a box at or under this fits in one command. */
    static final int FILL_MAX_VOLUME = 32_768;

    /** The volume ceiling planned against when WorldEdit does the edit. */
    static final int WORLDEDIT_MAX_VOLUME = 262_144;

    /** An inclusive axis-aligned region and the state filling it. */
    record Box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        boolean single() {
            return x0 == x1 && y0 == y1 && z0 == z1;
        }

        int volume() {
            // An int is enough because grow never lets a box pass the ceiling. For example, 32 ×
            // 32 × 32 = 32,768 is the largest cube one /fill can hold.
            return (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        }
    }

    private Boxes() {}

    /**
     * The axis orders a box can grow in. Boxes only ever grow toward +x/+y/+z from their seed, so
     * one fixed order misses shapes another would find; all are tried and the largest box kept.
     */
    private static final int[][] ORDERS = {{0, 2, 1}, {0, 1, 2}, {2, 1, 0}};

    /**
     * Covers {@code pos[from..to)} with boxes, claiming every entry exactly once.
     *
     * @param pos         packed positions, parallel to {@code state}
     * @param state       the state planned at each position
     * @param noMerge     positions that must go in alone: they carry data a fill would replace with
     *                    the generic state
     * @param fillCeiling largest volume one box may have
     * @param world       the world's state at a position outside the plan, or null where it cannot be
     *                    used. A box grows over such a position only where the world already holds the
     *                    box's state. Null keeps boxes to planned positions only.
     */
    static List<Box> merge(long[] pos, BlockState[] state, int from, int to, Set<Long> noMerge, int fillCeiling,
            LongFunction<BlockState> world) {
        // Twice the entry count, so the map never rehashes while it fills. A position planned
        // twice keeps its last state here, so its earlier entry fails the check below.
        Map<Long, BlockState> open = new HashMap<>((to - from) * 2);
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = from; i < to; i++) {
            open.put(pos[i], state[i]);
            int[] p = {BlockPos.getX(pos[i]), BlockPos.getY(pos[i]), BlockPos.getZ(pos[i])};
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], p[axis]);
                max[axis] = Math.max(max[axis], p[axis]);
            }
        }

        // Only the upper corner bounds the search, because boxes grow only toward +x/+y/+z.
        Grid grid = new Grid(open, noMerge, world, max, fillCeiling);
        List<Box> out = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Skip entries already claimed by an earlier box.
            BlockState fresh = open.get(pos[i]);
            // Identity is enough because each block state is one shared instance. A claimed entry
            // (null) and an overwritten duplicate both fail this test, so each position seeds one
            // box at most.
            if (fresh != state[i]) continue;

            // Keep the largest box any growth order finds from this seed.
            int[] at = {BlockPos.getX(pos[i]), BlockPos.getY(pos[i]), BlockPos.getZ(pos[i])};
            int[] best = {at[0], at[1], at[2], at[0], at[1], at[2]};
            // A seed that must go in alone stays a one-block box.
            if (!noMerge.contains(pos[i])) {
                // Starting at 0 makes the first order win at least once. On a tie, the earlier
                // order in ORDERS is kept.
                long bestVolume = 0;
                for (int[] order : ORDERS) {
                    int[] candidate = grid.grow(at, fresh, order);
                    long v = volume(candidate);
                    if (v > bestVolume) {
                        bestVolume = v;
                        best = candidate;
                    }
                }
            }

            // Claim the winner before moving on, so no block ends up in two boxes.
            for (int x = best[0]; x <= best[3]; x++)
                for (int y = best[1]; y <= best[4]; y++)
                    for (int z = best[2]; z <= best[5]; z++)
                        open.replace(BlockPos.asLong(x, y, z), null);
            out.add(new Box(best[0], best[1], best[2], best[3], best[4], best[5], fresh));
        }
        return out;
    }

    private static long volume(int[] b) {
        // Multiplied in long so the product cannot wrap before it is compared with the ceiling.
        return (long) (b[3] - b[0] + 1) * (b[4] - b[1] + 1) * (b[5] - b[2] + 1);
    }

    /** The unclaimed blocks the fold still ranges over, and how a box is allowed to spread. */
    private record Grid(Map<Long, BlockState> open, Set<Long> noMerge, LongFunction<BlockState> world, int[] max,
                        int fillCeiling) {

        /**
         * Grows from {@code at} one step at a time in the given order. A step adds a whole face;
         * taking it is allowed only while the box stays within the volume ceiling and every block
         * that face would cover fits (see {@link #faceFits}).
         */
        int[] grow(int[] at, BlockState fresh, int[] order) {
            int[] box = {at[0], at[1], at[2], at[0], at[1], at[2]};
            for (int axis : order) {
                // Growth stops at the plan's own bounding box, even where the world lookup would
                // allow more.
                while (box[axis + 3] < max[axis]) {
                    int[] next = box.clone();
                    next[axis + 3]++;
                    // From 32 × 32 × 32 = 32,768, one more layer makes 33,792, so that step is
                    // refused.
                    if (volume(next) > fillCeiling) break;
                    if (!faceFits(next, axis, fresh)) break;
                    box = next;
                }
            }
            return box;
        }

        /**
         * Whether every block on the box's far face along {@code axis} is either unclaimed, planned
         * with the box's state and not kept alone, or outside the plan with the world already holding
         * that state.
         */
        private boolean faceFits(int[] b, int axis, BlockState fresh) {
            int[] lo = {b[0], b[1], b[2]}, hi = {b[3], b[4], b[5]};
            // Only the newly added slab is checked, since the rest of the box passed on earlier
            // steps.
            lo[axis] = hi[axis];
            for (int x = lo[0]; x <= hi[0]; x++)
                for (int y = lo[1]; y <= hi[1]; y++)
                    for (int z = lo[2]; z <= hi[2]; z++) {
                        long key = BlockPos.asLong(x, y, z);
                        BlockState belongsHere = open.get(key);
                        if (belongsHere != null) {
                            // An open block that must go in alone is never absorbed, even when its
                            // state matches.
                            if (belongsHere != fresh || noMerge.contains(key)) return false;
                            continue;
                        }
                        // A claimed entry stays mapped to null and is refused; any other position is
                        // outside the plan, where only the world can vouch for it.
                        if (world == null || open.containsKey(key) || noMerge.contains(key)
                                || world.apply(key) != fresh) return false;
                    }
            return true;
        }
    }
}
