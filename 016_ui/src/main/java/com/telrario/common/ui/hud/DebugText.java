package com.telrario.common.ui.hud;

/** The debug overlay's height, as pure arithmetic a test can reach without a Minecraft
 *  window, so widgets below it can be pushed clear of its extent. */
final class DebugText {
    /** Vertical slack above the first debug line. */
    static final int TOP = 2;
    /** Height of one debug text line, in pixels. */
    static final int LINE = 9;
    /** Lines each pinned entry takes. */
    static final int LINES_PER_ENTRY = 3;

    private DebugText() {}

    /** How far down the overlay reaches: nothing when hidden, the full screen when open,
     *  otherwise the pinned entries' text (nothing if there are none), capped at the screen
     *  height. */
    static int height(boolean shown, boolean open, int pinnedText, int sh) {
        if (!shown) return 0;
        if (open) return sh;
        // Zero or negative pinned counts give 0, not TOP.
        if (pinnedText <= 0) return 0;
        // For example, two pinned entries reach 2 + 2 * 3 * 9 = 56 pixels.
        return Math.min(sh, TOP + pinnedText * LINES_PER_ENTRY * LINE);
    }
}
