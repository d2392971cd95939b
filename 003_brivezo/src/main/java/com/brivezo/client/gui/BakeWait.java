package com.brivezo.client.gui;

/**
 * Decides when to stop waiting on a bake: ready once complete, or give up once progress has not
 * changed for {@code limit}.
 */
final class BakeWait {
    /** What the poll found: still waiting, baked, or waited out. */
    enum Step { WAIT, READY, GIVE_UP }

    private final long limit;
    private long lastChange;
    /**
     * NaN never equals any value, so the first poll always counts as progress and restarts the
     * limit.
     */
    private float lastProgress = Float.NaN;

    BakeWait(long now, long limit) {
        this.lastChange = now;
        this.limit = limit;
    }

    /**
     * One poll: the bake's completion and progress right now. Any change in progress restarts the
     * limit, so only a full {@code limit} without progress gives up.
     */
    Step step(boolean complete, float progress, long now) {
        if (complete) return Step.READY;
        if (progress != lastProgress) {
            lastProgress = progress;
            lastChange = now;
        }
        // With a limit of 100 and the last change at 0, the poll at 100 gives up.
        return now - lastChange >= limit ? Step.GIVE_UP : Step.WAIT;
    }

    /** Fully progressed yet not complete: nothing will come to draw. */
    static boolean nothingToDraw(boolean complete, float progress) {
        // Progress at 1 or more without completion means the bake finished with nothing to draw.
        return !complete && progress >= 1f;
    }
}
