package com.brivezo.schematic;

import java.util.concurrent.atomic.AtomicLong;

/** Monotonic change counter: bumped when a loaded schematic's state changes, so readers can compare
 *  counts to see whether anything changed. */
public final class Changes {
    /**
     * Atomic, so bumps from several threads are never lost.
     */
    private static final AtomicLong COUNT =
            new AtomicLong();

    private Changes() {}

    public static void bump() { COUNT.incrementAndGet(); }

    public static long count() { return COUNT.get(); }
}
