package com.telrario.common.ui.hud;

/** Lets a shared layout be drawn once per render, however many of its panels visit. Keyed on
 *  the render context object, and timed as well, so a context object that turns up again in a
 *  later render is not taken for the same frame once {@code staleNanos} have passed. */
final class HudFrameGate {
    private final long staleNanos;
    private Object frame;
    private long at;

    HudFrameGate(long staleNanos) { this.staleNanos = staleNanos; }

    /** True the first time its context appears and for any context its answer has lapsed on. */
    boolean first(Object ctx, long now) {
        // The context is compared by identity. The same object counts as the same frame only while
        // fewer than staleNanos have passed since it was recorded.
        if (ctx == frame && now - at < staleNanos) return false;
        frame = ctx;
        at = now;
        return true;
    }
}
