package com.brivezo.client.assist;

/**
 * Client-side place limiter: at most one place per tick, and a cell that
 * was just placed isn't placed again for [RETRY_TICKS] ticks.
 */
final class PlaceThrottle {
    static final int RETRY_TICKS = 4;

    /**
     * The eight most recent places, newest at index 0.
     */
    private final long[] cells = new long[8];
    private final int[] ticks = new int[8];
    private int count;
    private int lastTick;

    /**
     * Whether a place at [cell] may fire at [tick]. Returns false when one
     * is within [RETRY_TICKS] of the same cell, or when one already fired
     * this tick. [fresh] overrides both checks. A tick earlier than the
     * last one clears the history.
     */
    boolean tryPlace(long cell, int tick, boolean fresh) {
        // A tick counter that goes backwards clears the history so stale entries cannot block new
        // places.
        if (count > 0 && tick < lastTick) {
            count = 0;
        }
        if (!fresh) {
            if (count > 0 && lastTick == tick) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                // A place at tick 10 blocks the same cell through tick 13 and allows it again at
                // tick 14.
                if (cells[i] == cell && tick - ticks[i] < RETRY_TICKS) {
                    return false;
                }
            }
        }
        record(cell, tick);
        return true;
    }

    private void record(long cell, int tick) {
        // When the history is full, the shift drops the oldest entry so the newest fits at the
        // front.
        int keep = Math.min(count, cells.length - 1);
        System.arraycopy(cells, 0, cells, 1, keep);
        System.arraycopy(ticks, 0, ticks, 1, keep);
        cells[0] = cell;
        ticks[0] = tick;
        count = keep + 1;
        lastTick = tick;
    }
}
