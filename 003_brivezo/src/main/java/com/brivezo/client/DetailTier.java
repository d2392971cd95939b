package com.brivezo.client;

/**
 * The auto-detail tier ladder: the tier a frame lands on is a pure function of the current tier,
 * the frame rate and the fps limit.
 */
final class DetailTier {

    /** Fps below which BUDGETED drops to LOW. */
    static final int LOW_FPS = 15;

    /** Fps below which MILD drops to BUDGETED. */
    static final int SOFT_FPS = 30;

    /** Fps below which NORMAL drops to MILD. */
    static final int MILD_FPS = 55;

    /** Fps at or above which MILD returns to NORMAL. */
    static final int MILD_BACK_FPS = 58;

    /** The limit value at or above which the frame rate counts as uncapped. */
    static final int UNLIMITED = 260;

    private DetailTier() {
    }

    /**
     * The tier a frame should render at, from its frame rate and the fps limit. When the limit is
     * below {@link #UNLIMITED} and the frame rate is within 2 of it, the frame counts as unpressured.
     *
     * @param tier current 0=NORMAL, 1=MILD, 2=BUDGETED, 3=LOW
     */
    static int next(int tier, int fps, int limit) {
        // A frame rate held within 2 of a real cap counts as unpressured. With limit 60 and fps
        // 58, fps becomes MAX_VALUE, so a capped game never steps down. Limits of 260 or more
        // never trigger this.
        if (limit < UNLIMITED && fps >= limit - 2) {
            fps = Integer.MAX_VALUE;
        }
        // Each call moves at most one tier. The up and down thresholds differ (55/58, 30/40,
        // 15/22), so a rate hovering near one doesn't flip tiers every frame. Any tier outside
        // 0..2 is treated as LOW.
        return switch (tier) {
            case 0 -> fps < MILD_FPS ? 1 : 0;                         // NORMAL -> MILD when < 55
            case 1 -> fps < SOFT_FPS ? 2 : fps >= MILD_BACK_FPS ? 0 : 1;     // MILD -> BUDGETED / NORMAL / hold
            case 2 -> fps < LOW_FPS ? 3 : fps > 40 ? 1 : 2;       // BUDGETED -> LOW / MILD / hold
            default -> fps > 22 ? 2 : 3;            // LOW -> BUDGETED / hold
        };
    }
}
