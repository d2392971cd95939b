package com.telrario.common.ui.hud;

import java.util.Objects;

/**
 * Shows a key only after it has stayed the same for the settle time, and keeps showing it
 * until the hold time has passed since it was last settled.
 */
public final class HudNote {
    private final long settleNanos;
    private final long holdNanos;
    private String seen, shown;
    private long seenAt, shownUntil;

    /**
     * Both times are kept in nanoseconds to match update's clock.
     */
    public HudNote(long settleMillis, long holdMillis) {
        this.settleNanos = settleMillis * 1_000_000L;
        this.holdNanos = holdMillis * 1_000_000L;
    }

    /** Call every frame with this frame's key. Returns what to show, or null. */
    public String update(String key, long nowNanos) {
        // Any change of key, including to or from null, restarts the settle time.
        if (!Objects.equals(key, seen)) {
            seen = key;
            seenAt = nowNanos;
        }
        // While the key stays settled, the hold end is pushed forward every frame, so the hold
        // counts from the last settled frame.
        if (key != null && nowNanos - seenAt >= settleNanos) {
            shown = key;
            shownUntil = nowNanos + holdNanos;
        }
        // A null key isn't shown itself, but the last shown key stays until its hold has passed.
        if (shown != null && nowNanos > shownUntil) shown = null;
        return shown;
    }

    /** Drops what's showing and forgets the last key seen. */
    public void clear() {
        shown = null;
        seen = null;
    }
}
