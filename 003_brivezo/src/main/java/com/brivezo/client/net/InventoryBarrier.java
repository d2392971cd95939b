package com.brivezo.client.net;

/**
 * Holds a click back until the previous one is known to have been
 * taken.
 */
final class InventoryBarrier {

    /** Upper bound on how long to wait for an answer that is not coming. */
    static final long FALLBACK_NANOS = 3_000_000_000L;
    /** Lower bound on that wait, before the ping is added. */
    static final long MIN_FALLBACK_NANOS = 250_000_000L;

    /**
     * The wait for a given ping: the minimum plus three times the ping,
     * capped at {@link #FALLBACK_NANOS}.
     */
    static long fallback(int pingMs) {
        // The arithmetic is done in long. Example: a 100 ms ping gives 250 + 300 = 550 ms. The 3 s
        // cap is reached from a ping of about 917 ms.
        long fallback = MIN_FALLBACK_NANOS + 3L * Math.max(0, pingMs) * 1_000_000L;
        return Math.min(FALLBACK_NANOS, fallback);
    }

    enum Next {
        /** The previous click is settled. */
        GO,
        /** Not yet, and there is a count to watch for it. */
        WAIT,
        /** Not yet, and nothing to watch: go and find out. */
        PROBE
    }

    private boolean pending;
    private long mark;
    private long since;

    /** As below, waiting at most {@link #FALLBACK_NANOS}. */
    Next check(long newestClick, boolean newestAnswered, boolean canProbe, long now) {
        return check(newestClick, newestAnswered, canProbe, now, FALLBACK_NANOS);
    }

    /**
     * Decides whether the next click may go. While nothing new has been
     * sent since the last click, probes if possible, otherwise waits up
     * to {@code fallbackNanos}.
     */
    Next check(long newestClick, boolean newestAnswered, boolean canProbe, long now,
               long fallbackNanos) {
        if (pending) {
            // Nothing sent since the last click: there is no newer sequence to watch.
            if (newestClick == mark) {
                if (canProbe) return Next.PROBE;
                if (now - since < fallbackNanos) return Next.WAIT;
                // After the wait runs out this falls through to the answered check rather than
                // going at once.
                pending = false;
            }
        }
        // This also covers a newer click having appeared: the newest one must be answered first.
        if (!newestAnswered) return Next.WAIT;
        pending = false;
        return Next.GO;
    }

    /** Records what was just sent, from which the next check learns. */
    void sent(long newestClick, long now) {
        pending = true;
        mark = newestClick;
        since = now;
    }

    /** A run is a clean slate. */
    void reset() {
        // mark and since are left in place; they are read only while pending is set.
        pending = false;
    }
}
