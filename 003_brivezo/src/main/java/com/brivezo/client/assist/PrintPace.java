package com.brivezo.client.assist;

/**
 * How fast the printer builds, shown to the player as one slider: values from {@link #SLIDER_MIN}
 * to 0 are slow steps that place one block every few ticks, positive values are blocks per tick.
 * {@link #slider} turns a saved blocks-per-tick / ticks-per-block pair back into a slider value.
 */
public final class PrintPace {

    private static final int[] SLOW = {10, 4, 2};
    /** Slider values at or below zero are the slow steps, {@code SLIDER_MIN} to 0. */
    public static final int SLIDER_MIN = 1 - SLOW.length;

    /** @return the slider step for a saved (blocksPerTick, ticksPerBlock) pair. */
    public static int slider(int blocksPerTick, int ticksPerBlock) {
        if (ticksPerBlock <= 1) return Math.max(1, blocksPerTick);
        for (int i = 0; i < SLOW.length; i++) {
            if (ticksPerBlock >= SLOW[i]) return SLIDER_MIN + i;
        }
        return 0;
    }

    /** @return the configured blocks-per-tick implied by a slider step. */
    public static int blocksPerTick(int pos) {
        return Math.max(1, pos);
    }

    /** @return the configured ticks-per-block implied by a slider step. */
    public static int ticksPerBlock(int pos) {
        if (pos >= 1) return 1;
        return SLOW[Math.min(SLOW.length - 1, Math.max(0, pos - SLIDER_MIN))];
    }

    /**
     * Clicks allowed this tick, holding one per {@code everyTicks} for the slow steps.
     *
     * @param now current tick
     * @param perTick configured blocks-per-tick (used at full speed)
     * @param everyTicks configured ticks-per-block, one or more
     */
    int budget(int now, int perTick, int everyTicks) {
        if (everyTicks <= 1) return Math.max(1, perTick);
        return acted && now - lastActed >= 0 && now - lastActed < everyTicks ? 0 : 1;
    }

    void acted(int now) {
        lastActed = now;
        acted = true;
    }

    private int lastActed;
    private boolean acted;
}
