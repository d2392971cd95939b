package com.telrario.common.ui;

/**
 * A global opacity that scales the alpha of colours drawn through the {@link Gfx} wrappers.
 * At 1 nothing is faded and the only cost is a comparison.
 */
public final class Fade {

    private Fade() {
    }

    private static float opacity = 1f;

    /** The faded alpha under which a string is not drawn at all. */
    private static final int TEXT_MIN_ALPHA = 4;

    public static void set(float opacity) {
        // The value is clamped to 0..1, so 1.5 gives 1 and -0.2 gives 0.
        Fade.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    public static void clear() {
        opacity = 1f;
    }

    /** Whether a fade is in effect. */
    public static boolean on() {
        return opacity < 1f;
    }

    /**
     * Scale an ARGB colour by the opacity, alpha only: the colour bytes never move.
     */
    public static int apply(int argb) {
        return opacity >= 1f ? argb : scaled(argb, opacity);
    }

    /**
     * Whether text in {@code argb}, once faded, is still visible enough to be drawn. Always true
     * when not fading.
     */
    public static boolean showsText(int argb) {
        // At opacity 0.01 an opaque colour fades to alpha round(2.55) = 3, below 4, so the text is
        // skipped.
        return opacity >= 1f || scaled(argb, opacity) >>> 24 >= TEXT_MIN_ALPHA;
    }

    /**
     * Scale the alpha byte and leave the rest of the word untouched.
     */
    static int scaled(int argb, float opacity) {
        // With opacity in 0..1 the alpha stays within a byte: 0x80FFFFFF at 0.5 becomes
        // 0x40FFFFFF.
        return java.lang.Math.round((argb >>> 24) * opacity) << 24 | (argb & 0x00FF_FFFF);
    }
}
