package com.brivezo.client.render;

import java.util.function.IntFunction;

/**
 * The decision behind climbing to the next level on its own: when the level on screen is
 * finished, and which one is next (see {@link LayerClimber}).
 */
public final class LayerClimb {

    /** How a level stands against its differences. */
    public enum Status {
        /** Something on it is missing, wrong, or wrong in state. */
        WORK_LEFT,
        /** Nothing is left to fix and everything was read. */
        DONE,
        /** Nothing on it is required. */
        EMPTY,
        /** Nothing wrong among what was read, but some blocks were not read. */
        UNSURE
    }

    /** How long a level must read done before it counts, in ticks. */
    public static final int SETTLE_TICKS = 10;

    /**
     * Keyed by axis, level and thickness; a change in any of them starts a fresh watch.
     */
    private static final class Watch {
        /**
         * Start values match no real call, so the first look always resets and records.
         */
        int axis = -1;
        int level = Integer.MIN_VALUE;
        int thickness = -1;
        /** Whether work was seen left on the watched level. */
        boolean sawWork;
        int doneFor;
    }

    /**
     * One read per tick of the watched level. Returns {@code true} when the level should
     * climb now.
     */
    public boolean look(int axis, int level, int thickness, Status status) {
        Watch w = watch;
        if (axis != w.axis || level != w.level || thickness != w.thickness) {
            reset();
            w = watch;
            w.axis = axis;
            w.level = level;
            w.thickness = thickness;
        }
        switch (status) {
            case WORK_LEFT -> {
                w.sawWork = true;
                w.doneFor = 0;
            }
            case DONE -> {
                // Done from the start doesn't count; only work seen finished does.
                if (w.sawWork && ++w.doneFor >= SETTLE_TICKS) {
                    // Cleared after firing, so this level cannot fire again until work is seen on
                    // it once more.
                    w.sawWork = false;
                    w.doneFor = 0;
                    return true;
                }
            }
            // Empty or unsure restarts the settle count but keeps the work seen.
            case EMPTY, UNSURE -> w.doneFor = 0;
        }
        return false;
    }

    public void reset() {
        watch = new Watch();
    }

    private Watch watch = new Watch();

    /**
     * The level to climb to: the first above {@code level}, in steps of the thickness, that
     * is neither done nor empty. {@code -1} when there is none below {@code extent}.
     */
    public static int next(int level, int thickness, int extent, IntFunction<Status> statusAt) {
        // A thickness of zero or below steps one level at a time.
        int step = Math.max(1, thickness);
        for (int lv = level + step; lv < extent; lv += step) {
            Status s = statusAt.apply(lv);
            // UNSURE and WORK_LEFT both stop the search; only DONE and EMPTY levels are skipped.
            if (s != Status.DONE && s != Status.EMPTY) return lv;
        }
        return -1;
    }

    /** From the summed counts of one level's slab. */
    public static Status of(long required, long missing, long wrongBlock, long wrongState, long unknown) {
        // Checked first: a level with nothing required is EMPTY whatever the other counts say.
        if (required <= 0) return Status.EMPTY;
        if (missing > 0 || wrongBlock > 0 || wrongState > 0) return Status.WORK_LEFT;
        // Nothing wrong among what was counted proves nothing about blocks that weren't read.
        if (unknown > 0) return Status.UNSURE;
        return Status.DONE;
    }
}
