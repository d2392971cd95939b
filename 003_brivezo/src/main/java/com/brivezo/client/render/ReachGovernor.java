package com.brivezo.client.render;

import java.util.Arrays;

/**
 * The reach governor: picks a reach factor from a fixed list of bands and
 * adapts it stepwise. It steps down when the measured per-block update
 * cost or the frame time shows the current band is too heavy, and back up
 * while there is headroom, never past a ceiling set by the last step down
 * until that ceiling expires.
 *
 * <p>A pure state machine: the host feeds it timings, frame timestamps and
 * the wall clock.
 */
final class ReachGovernor {

    /** The fixed factor bands, in order. */
    static final double[] STEPS = {
        0.5, 0.6, 0.75, 1.0, 1.25, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0, 6.0, 8.0
    };
    /** Index of the starting band (1.0x). */
    static final int START = 3;

    /**
     * Length of one sampling window.
     */
    static final long WINDOW_MS = 2_000L;
    /** How long the ceiling holds after a step down. */
    static final long BACKOFF_MS = 60_000L;
    // A window is heavy when any single update exceeds this, or the updates
    // take more than this share of the window.
    static final double HEAVY_UPDATE_MS = 6.0;
    static final double HEAVY_SHARE = 0.02;
    // A window is light (allows a step up) only below these, much lower
    // budgets.
    static final double LIGHT_UPDATE_MS = 2.5;
    static final double LIGHT_SHARE = 0.008;
    // Median frame time counts as worse than the baseline when it exceeds
    // it by this fraction plus this many milliseconds.
    static final double FRAME_WORSE = 0.10;
    static final double FRAME_WORSE_MS = 0.5;
    /** Frame gaps of this length or more are a pause, not frame time. */
    static final long PAUSE_NS = 250_000_000L;

    private int step = START;
    /**
     * Starts at the top band, which means no limit.
     */
    private int ceiling = STEPS.length - 1;
    /**
     * Zero while no ceiling expiry is pending.
     */
    private long ceilingUntil;
    /**
     * Negative until the first tick opens a window.
     */
    private long windowStart = -1L;
    private boolean slowSeen;
    private boolean skipNext;
    private double sumMs;
    private double maxMs;
    private long lastFrameNs;
    /**
     * Doubles when full and never shrinks.
     */
    private double[] frameMs = new double[256];
    private int frames;
    private int samples;
    /** Median window frame time behind the current factor, or -1. */
    private double baselineFrameMs = -1;

    double factor() {
        return STEPS[step];
    }

    double areaFactor() {
        // Area grows with the square of the reach: 0.5 gives 0.25, 4.0 gives 16, and 5.0 gives 25,
        // which is capped at 16.
        return Math.min(16.0, factor() * factor());
    }

    int step() {
        return step;
    }

    /**
     * Records one update time. The first sample after a factor change is
     * discarded.
     */
    void sample(long nanos) {
        if (skipNext) {
            skipNext = false;
            return;
        }
        double ms = nanos / 1_000_000.0;
        samples++;
        sumMs += ms;
        maxMs = Math.max(maxMs, ms);
    }

    /**
     * Records one frame timestamp. The gap to the previous one counts as a
     * frame time unless it is a pause.
     */
    void frame(long nanoNow) {
        if (lastFrameNs != 0L) {
            long dt = nanoNow - lastFrameNs;
            // Gaps of zero or less, and pauses, are dropped.
            if (dt > 0L && dt < PAUSE_NS) {
                if (frames == frameMs.length) {
                    frameMs = Arrays.copyOf(frameMs, frames * 2);
                }
                frameMs[frames++] = dt / 1_000_000.0;
            }
        }
        lastFrameNs = nanoNow;
    }

    /** Same as {@link #tick(long, boolean, boolean)} with focus assumed. */
    boolean tick(long nowMs, boolean slow) {
        return tick(nowMs, slow, true);
    }

    /**
     * Closes the sampling window once WINDOW_MS have passed and decides;
     * true when the reach factor moved. A heavy window steps down one band
     * (two when a single update was severe) and sets the ceiling just below
     * the old band for BACKOFF_MS; a light window steps up one band while
     * below the ceiling and records the frame baseline for the next check.
     * Without focus the window is reset and nothing changes.
     */
    boolean tick(long nowMs, boolean slow, boolean focused) {
        if (windowStart < 0L) {
            windowStart = nowMs;
        }
        // Unfocused time would skew both the update share and the frame median. The window
        // restarts from scratch, and any baseline is discarded.
        if (!focused) {
            windowStart = nowMs;
            slowSeen = false;
            maxMs = 0.0;
            sumMs = 0.0;
            frames = 0;
            samples = 0;
            baselineFrameMs = -1.0;
            return false;
        }
        slowSeen |= slow;
        if (ceilingUntil != 0L && nowMs >= ceilingUntil) {
            ceiling = STEPS.length - 1;
            ceilingUntil = 0L;
        }
        long span = nowMs - windowStart;
        if (span < WINDOW_MS) {
            return false;
        }
        // The update share of the window: for example, 50 ms of updates over 2000 ms is 0.025,
        // which is heavy (above 0.02).
        double share = sumMs / span;
        double medianMs = computeMedian();
        // With a baseline of 10 ms, the median must exceed 10 × 1.1 + 0.5 = 11.5 ms to count as
        // worse.
        boolean framesWorse = baselineFrameMs > 0
                && medianMs > 0
                && medianMs > baselineFrameMs * (1.0 + FRAME_WORSE) + FRAME_WORSE_MS;
        baselineFrameMs = -1.0; // each raise measures its own baseline
        boolean heavy = slowSeen
                || framesWorse
                || maxMs > HEAVY_UPDATE_MS
                || share > HEAVY_SHARE;
        // Light needs actual samples that stayed well within budget.
        boolean light = !slowSeen
                && samples > 0
                && maxMs < LIGHT_UPDATE_MS
                && share < LIGHT_SHARE;
        // A single update this slow skips a band on the way down.
        boolean severe = maxMs > 12.0;
        windowStart = nowMs;
        slowSeen = false;
        maxMs = 0.0;
        sumMs = 0.0;
        frames = 0;
        samples = 0;
        int prev = step;
        // Heavy is checked first. A window that is both light and frames-worse steps down.
        if (heavy && step > 0) {
            // For example, from band 5 (1.5) with a severe update the step goes to band 3. The
            // ceiling is band 4 for the next 60 s.
            ceiling = step - 1;
            ceilingUntil = nowMs + BACKOFF_MS;
            step = Math.max(0, step - (severe ? 2 : 1));
        } else if (light && step < ceiling) {
            step = step + 1;
            baselineFrameMs = medianMs; // the reference the next window judges against
        }
        if (step == prev) {
            return false;
        }
        // The next sample() is discarded, so the new window starts after the change.
        skipNext = true;
        return true;
    }

    /** Snaps back to the starting band and clears all state. */
    void reset() {
        step = START;
        ceiling = STEPS.length - 1;
        ceilingUntil = 0L;
        windowStart = -1L;
        skipNext = false;
        slowSeen = false;
        maxMs = 0.0;
        sumMs = 0.0;
        lastFrameNs = 0L;
        frames = 0;
        samples = 0;
        baselineFrameMs = -1.0;
    }

    /** Upper median (the n/2-th element for even n), or -1 when empty. */
    private double computeMedian() {
        if (frames == 0) {
            return -1.0;
        }
        double[] sorted = Arrays.copyOf(frameMs, frames);
        Arrays.sort(sorted);
        // With four frames, the element at index 2 is taken.
        return sorted[frames / 2];
    }
}
