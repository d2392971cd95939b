package com.telrario.common.edit;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Compares a plan against the {@link ClientLevel}, a time-boxed slice per call, and collects the
 * cells that need changing together with what they held before. A cell whose state already matches
 * is still kept when the plan carries block entity data for it.
 */
final class ClientChanges {
    private final EditPlan plan;
    private final boolean replace;

    /** Next plan entry to check. */
    private int cursor;

    /**
     * These parallel arrays are filled by add(). Only the first size entries mean anything, and
     * the job takes the arrays over without copying.
     */
    long[] pos = new long[1024];
    BlockState[] target = new BlockState[1024];
    /** What each cell held when it was checked: the undo's recipe. */
    BlockState[] before = new BlockState[1024];
    int size;
    int unloaded;
    int occupied;
    /** Whether cells outside the loaded world may be read from {@link FarChunks}. */
    private final boolean far;

    ClientChanges(EditPlan plan, boolean replace) {
        this(plan, replace, false);
    }

    ClientChanges(EditPlan plan, boolean replace, boolean far) {
        this.plan = plan;
        this.replace = replace;
        this.far = far;
    }

    /** Checks entries until done or past {@code deadline}; true once every entry is checked. */
    boolean advance(ClientLevel level, long deadline) {
        var at = new BlockPos.MutableBlockPos();
        int checked = 0;
        while (cursor < plan.size()) {
            // The clock is read only every 256 entries, so a call checks at least 255 entries even
            // when the deadline has already passed.
            if ((++checked & 0xFF) == 0 && System.nanoTime() > deadline) return false;

            // The cursor moves before any skip, so an unloaded or occupied entry is never
            // revisited.
            int i = cursor++;
            long packed = plan.pos(i);
            at.set(packed);
            BlockState now;
            if (level.isLoaded(at)) {
                now = level.getBlockState(at);
            } else {
                FarChunks.Chunk loaded = far
                        ? FarChunks.get(Minecraft.getInstance(), at.getX() >> 4, at.getZ() >> 4) : null;
                if (loaded == null) {
                    unloaded++;
                    continue;
                }
                now = loaded.state(at.getX(), at.getY(), at.getZ());
                FarChunks.writing(ChunkPos.pack(at));
            }
            // Without replace, only air is written over; anything else is counted and left alone.
            if (!replace && !now.isAir()) {
                occupied++;
                continue;
            }

            BlockState want = plan.state(i);
            // A cell with block entity data is kept even when its state already matches, so the
            // data still gets written.
            if (now != want || plan.blockEntities().containsKey(packed)) add(packed, want, now);
        }
        return true;
    }

    int checked() {
        return cursor;
    }

    private void add(long packed, BlockState want, BlockState now) {
        // Doubling all three arrays together keeps them the same length.
        if (size == pos.length) {
            pos = Arrays.copyOf(pos, size * 2);
            target = Arrays.copyOf(target, size * 2);
            before = Arrays.copyOf(before, size * 2);
        }
        pos[size] = packed;
        target[size] = want;
        before[size] = now;
        size++;
    }

    /** Cells this job never touched: outside the loaded world, or in the way. */
    int skipped() {
        return unloaded + occupied;
    }
}
