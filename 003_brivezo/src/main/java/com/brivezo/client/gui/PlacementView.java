package com.brivezo.client.gui;

/**
 * Decides when the placement panel steps aside and how see-through it is while it does.
 */
final class PlacementView {

    /** How long the panel stays aside after the last move. */
    static final long HOLD_MS = 2000L;

    /** How long the panel takes to fade out when it steps aside. */
    static final long FADE_OUT_MS = 160L;

    /** How long the panel takes to come back once it is no longer aside. */
    static final long FADE_IN_MS = 240L;

    /** The opacity the panel keeps while fully aside, so it can still be found. */
    static final float FADED = 0.10f;

    /** The longest time a frame is counted for, so a long stall does not jump the fade. */
    private static final long MAX_FRAME_MS = 50L;

    /** Marks that no cursor position has been seen yet. */
    private static final int NOWHERE = Integer.MIN_VALUE;

    /** When the current holding ends. Zero is not held. */
    private long until;

    /** Held aside until {@link #end()}. */
    private boolean held;

    /** Where the cursor was last frame, because only moving away is something to react to. */
    private int lastX = NOWHERE;
    private int lastY = NOWHERE;

    /** How far into the putting-away the panel is, from 0 to 1. */
    private float progress;

    private long lastFrame;

    /** Something moved: the panel stays aside for {@link #HOLD_MS} from now. */
    void moved(long now) {
        // Each move pushes the end out again, so the panel comes back 2 s after the last one.
        until = now + HOLD_MS;
    }

    /** Keeps the panel aside until {@link #end()}. */
    void hold() {
        held = true;
    }

    /** Brings the panel back. */
    void end() {
        until = 0L;
        held = false;
    }

    /**
     * Whether the panel is out of the way, given this frame.
     *
     * @param dragging whether a drag is going on, which keeps the panel aside
     * @param onCard   whether the cursor is over the card
     */
    boolean aside(long now, int x, int y, boolean dragging, boolean onCard) {
        // The cursor moving off the card ends the holding early.
        boolean moved = lastX != NOWHERE && (x != lastX || y != lastY);
        // The cursor is recorded before any early return, so the next frame compares against this
        // one even while held or not aside. On the very first frame, nothing counts as moved.
        lastX = x;
        lastY = y;

        // A hold wins over dragging, the timer and the cursor.
        if (held) {
            return true;
        }

        if (until == 0L) {
            return false;
        }

        if (dragging) {
            // A drag keeps renewing the timer, so the panel stays aside for 2 s after the drag
            // ends.
            until = now + HOLD_MS;
        } else if ((moved && !onCard) || now >= until) {
            until = 0L;
        }

        return until != 0L;
    }

    /** How opaque the panel is this frame, fading it as it steps aside or comes back. */
    float opacity(long now, boolean aside) {
        // The first frame counts as no time, and any frame counts for 0 to 50 ms, so a clock going
        // back or a long stall cannot make the fade jump.
        long frame = lastFrame == 0L ? 0L : Math.min(MAX_FRAME_MS, Math.max(0L, now - lastFrame));
        lastFrame = now;

        // At 16 ms frames the panel takes 10 frames to fade out and 15 to come back. Halfway, the
        // easing gives 0.5 and the opacity is 0.55; fully aside, it is 0.10.
        progress = aside
                ? Math.min(1f, progress + frame / (float) FADE_OUT_MS)
                : Math.max(0f, progress - frame / (float) FADE_IN_MS);

        // Eased, because a fade that starts at full speed stops looking like one.
        float eased = progress * progress * (3f - 2f * progress);

        // At rest the panel is exactly opaque, not a touch see-through.
        return progress == 0f ? 1f : 1f - (1f - FADED) * eased;
    }
}
