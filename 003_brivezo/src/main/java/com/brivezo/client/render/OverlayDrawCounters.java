package com.brivezo.client.render;

import com.telrario.common.ghost.DrawCounters;

/**
 * Buildprint-facing draw counters for the overlay.
 */
public final class OverlayDrawCounters {

    /**
     * Overlay draw count.*/
    public static volatile long overlay;

    private OverlayDrawCounters() {
    }

    /**
     * Zeroes the shared {@link DrawCounters} and the Buildprint-only overlay counter.
     */
    public static void reset() {
        DrawCounters.reset();
        // This counter is not part of DrawCounters, so it is zeroed here alongside the shared
        // reset.
        overlay = 0;
    }
}
