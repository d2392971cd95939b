package com.brivezo.client.assist;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides when the printer tells the player a block is out: once per block, never
 * while gathering is on, and no more than once per {@link #QUIET_TICKS}.
 */
final class PrinterNote {

    /** Game ticks between two messages. */
    static final long QUIET_TICKS = 6000;

    /**
     * Blocks already named. Each is named once until reset.
     */
    private final Set<Object> named = new HashSet<>();
    private long lastAt;
    private boolean any;

    /** Whether the player should hear of this block being out. */
    boolean say(Object missing, boolean onScreen, long now) {
        if (onScreen) return false;
        if (named.contains(missing)) return false;
        // The quiet gap applies only after a first message. 6000 ticks is five minutes at 20 ticks
        // a second.
        if (any && now - lastAt < QUIET_TICKS) return false;
        named.add(missing);
        any = true;
        lastAt = now;
        return true;
    }

    /** The translation key for the message. */
    static String key(int stored, boolean elsewhere, boolean searched) {
        if (stored > 0) return "buildprint.printer.out_stored";
        if (elsewhere) return "buildprint.printer.out_elsewhere";
        return searched ? "buildprint.printer.out_nothing" : "buildprint.printer.out";
    }

    /** Forget what was said. */
    void reset() {
        named.clear();
        // lastAt is kept, but clearing any lets the next message through at once.
        any = false;
    }
}
