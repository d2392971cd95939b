package com.telrario.common.ui;

/**
 * Decides whether a mouse wheel notch goes to a field under the mouse or to the page.
 */
public final class WheelGesture {

    /** A gesture is a burst of notches; this much silence between them is where the next one begins. */
    public static final long GAP_MS = 300;

    /** After a burst that went to the page, how long a resting mouse keeps the next burst on the page. */
    public static final long AFTER_PAGE_MS = 1200;

    /** How far the mouse may move and still count as resting. */
    public static final double STILL_PX = 6;

    /** Edge margin, in pixels. */
    public static final int EDGE_PX = 3;

    /** A shared instance. */
    public static final WheelGesture SHARED = new WheelGesture();

    private boolean started;
    private boolean onField;
    private long lastMs;
    private double lastX, lastY;

    /** Decide (once per burst) whether a field takes the notch at {@code x,y}; the burst then keeps it. */
    public boolean fieldTakes(long nowMs, double x, double y, boolean inField) {
        boolean field;
        // Within GAP_MS of the previous notch the burst continues. Once a burst went to the page,
        // it stays there even if the mouse enters a field.
        if (started && nowMs - lastMs < GAP_MS) {
            field = onField; // follow the burst
        } else {
            // Example: a page burst ends at t=0 at (100,100). A notch at t=500 at (103,104) has
            // moved 5 px, under STILL_PX, so it goes to the page even over a field.
            boolean still = started && !onField && nowMs - lastMs < AFTER_PAGE_MS
                    && Math.hypot(x - lastX, y - lastY) < STILL_PX;
            field = inField && !still;
        }
        started = true;
        onField = field;
        // Both windows count from the latest notch, not from the burst's start.
        lastMs = nowMs;
        lastX = x;
        lastY = y;
        return field;
    }
}
