package com.brivezo.client.render;

import com.brivezo.api.BuildprintMarks;

/** Global "show no BuildPrint marks" switch: hides the marks for a limited time, after which
 * they re-enable on their own; {@link #unmute()} clears it instantly.*/
public final class OverlayMute {

    /** How long the marks stay hidden by default.*/
    public static final long DEFAULT_MS = 20_000L;

    private static volatile long muteUntil; // System.currentTimeMillis deadline; 0 = not muted

    private OverlayMute() {
    }

    /** Hides the marks for {@link #DEFAULT_MS}.*/
    public static void mute() {
        mute(DEFAULT_MS);
    }

    /** Hides the marks for {@code millis} from now.*/
    public static void mute(long millis) {
        // A negative duration is clamped to 0, which ends the mute at once.
        muteUntil = System.currentTimeMillis() + Math.max(0L, millis);
    }

    /** Re-shows the marks immediately.*/
    public static void unmute() {
        muteUntil = 0L;
    }

    /** Whether the marks are currently hidden.*/
    public static boolean muted() {
        // The compare is strict, so the mute ends at the deadline; 0 is always in the past.
        return System.currentTimeMillis() < muteUntil;
    }

    /** Whether marks should be hidden — the local mute OR {@link BuildprintMarks#isHidden()}.*/
    public static boolean marksMuted() {
        return muted() || BuildprintMarks.isHidden();
    }

    /** Whole seconds left on the mute, rounded up; 0 when inactive.*/
    public static int secondsLeft() {
        long left = muteUntil - System.currentTimeMillis();
        // Rounds up: 1 ms left shows 1, 1000 ms shows 1, 1001 ms shows 2.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }
}
