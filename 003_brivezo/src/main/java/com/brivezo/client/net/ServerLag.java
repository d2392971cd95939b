package com.brivezo.client.net;

public final class ServerLag {
    static final long QUIET_MS = 1_500;

    /**
     * 1,500 ms becomes 1,500,000,000 ns.
     */
    private static final Watch WATCH = new Watch(QUIET_MS * 1_000_000L);

    private ServerLag() {
    }

    public static void heard() {
        WATCH.heard(System.nanoTime());
    }

    public static boolean frozen() {
        return WATCH.quiet(System.nanoTime());
    }

    public static void reset() {
        WATCH.reset();
    }

    /** Tracks when the server was last heard from; times are passed in, in nanoseconds. */
    static final class Watch {
        private final long quietNanos;
        private volatile long last;

        Watch(long quietNanos) {
            this.quietNanos = quietNanos;
        }

        void heard(long now) {
            // 0 means "never heard", so a real reading of 0 is nudged to 1.
            last = now == 0 ? 1 : now;
        }

        boolean quiet(long now) {
            long lastHeard = last;
            // Before the first heard() and after reset(), last is 0, so frozen() stays false. Only
            // silence longer than 1.5 s after hearing from the server counts. Comparing a
            // difference stays correct even if nanoTime wraps.
            return lastHeard != 0 && now - lastHeard > quietNanos;
        }

        void reset() {
            last = 0;
        }
    }
}
