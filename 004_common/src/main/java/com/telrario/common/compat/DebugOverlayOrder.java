package com.telrario.common.compat;

/**
 * Tracks whether the debug overlay has been drawn in an earlier "under" pass, so the regular pass
 * can be skipped once afterwards.
 */
public final class DebugOverlayOrder {
    /**
     * Plain unsynchronized statics, so all three methods must be called from one thread.
     */
    private static boolean drawingUnder;
    private static boolean drawnUnder;

    private DebugOverlayOrder() {}

    /** Marks the start of the under pass. */
    public static void beginUnder() {
        drawingUnder = true;
    }

    /** Marks the end of the under pass; the next {@link #skipOver} answers true. */
    public static void endUnder() {
        drawingUnder = false;
        drawnUnder = true;
    }

    /** True once after a finished under pass, when no under pass is in progress; consumes that state. */
    public static boolean skipOver() {
        // While an under pass is still open, or none has finished, the regular pass draws as
        // usual.
        if (drawingUnder || !drawnUnder) {
            return false;
        }
        // Cleared here so only the first regular pass after an under pass is skipped.
        drawnUnder = false;
        return true;
    }
}
