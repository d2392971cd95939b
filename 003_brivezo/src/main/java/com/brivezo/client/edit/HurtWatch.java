package com.brivezo.client.edit;

/** Edge-detects a health drop between successive readings. */
final class HurtWatch {
    /**
     * NaN means there is no reading yet, so the first call never reports a drop.
     */
    private float last = Float.NaN;

    /** Forget the last reading, so the next one cannot count as a drop. */
    void reset() { last = Float.NaN; }

    /** Whether {@code health} falls below the last reading; always records it. */
    boolean hurt(float health) {
        boolean hurt = !Float.isNaN(last) && health < last;
        // Recorded even on a rise, so healing raises the baseline.
        last = health;
        return hurt;
    }
}
