package com.brivezo.client.edit;

/**
 * Turns smooth-wheel input into editor steps.
 *
 * <p>Wheel movement is banked until it adds up to a whole step, and steps are spaced at least {@code gapMs}
 * apart. Turning the wheel back clears the bank and steps at once; the bank is also forgotten after a quiet time.
 *
 * <p>Timestamps enter as arguments; wall time is never read.
 */
public final class WheelSteps {

    /**
     * Old enough to be a different scroll.
     */
    static final long FORGET_MS = 250L;

    /** Cap on banked movement, so a burst cannot queue up many steps. */
    private static final double MOST_HELD = 1.5;

    /** The unspent movement. */
    private double held;
    private int direction;
    private long lastEvent;
    private long lastStep;

    /**
     * Records one delivery and returns the step it produces: 1, -1, or 0 for none.
     */
    public int feed(double delta, long now, long gapMs) {
        if (delta == 0.0) return 0;
        int sign = delta > 0 ? 1 : -1;
        // scrolling back shouldn't wait out the old scroll's count
        boolean turnedBack = direction != 0 && sign != direction;
        // The bank resets on a direction change or after more than 250 ms of quiet.
        if (turnedBack || now - lastEvent > FORGET_MS) held = 0.0;
        lastEvent = now;
        direction = sign;
        // Capped at 1.5, so one delivery of 5.0 yields a single step and leaves 0.5 banked.
        held = Math.min(held + Math.abs(delta), MOST_HELD);
        // A turn-back ignores gapMs. Example: three deliveries of 0.4 bank 1.2, step once, and
        // leave 0.2.
        if (held < 1.0 || !turnedBack && now - lastStep < gapMs) return 0;
        held -= 1.0;
        lastStep = now;
        return sign;
    }

    /** Clears the banked movement, the direction and the step timing. */
    public void reset() {
        held = 0;
        direction = 0;
        // lastEvent is left alone, but held is already 0, so the next feed starts a fresh count
        // either way.
        lastStep = 0L;
    }
}
