package com.telrario.common.ui;

import java.util.Arrays;
import java.util.Comparator;

/**
 * How much one colour stands out from another, measured as the WCAG contrast
 * ratio: 1.0 is invisible, 21.0 is black on white.
 */
public final class Contrast {

    /**
     * The share of a contrast, or of a colour's room, that {@link #matching} and
     * {@link #turned} hold to.
     */
    public static final double KEEP = 0.8;

    private Contrast() {}

    /** Contrast ratio between two colors, 1.0 to 21.0. Alpha is ignored. */
    public static double ratio(final int argb1, final int argb2) {
        final double l1 = luminance(argb1);
        final double l2 = luminance(argb2);
        final double high = Math.max(l1, l2);
        final double low = Math.min(l1, l2);
        // The 0.05 offsets keep black from dividing by zero. White on black is 1.05 / 0.05 = 21,
        // and a colour against itself is 1.
        return (high + 0.05) / (low + 0.05);
    }

    /**
     * The worst contrast a color gets across several backgrounds: the number that
     * has to clear a threshold.
     */
    public static double lowest(final int argb, final int... backgrounds) {
        // With no backgrounds the answer stays Double.MAX_VALUE, so every threshold counts as
        // cleared and darkenTo returns the colour, made opaque, without a step.
        double worst = Double.MAX_VALUE;
        for (final int bg : backgrounds) {
            worst = Math.min(worst, ratio(argb, bg));
        }
        return worst;
    }

    /**
     * Darkens a colour, in at most 100 steps, until it clears a contrast ratio
     * against every background. The result is fully opaque.
     */
    public static int darkenTo(final int rgb, final double minContrast, final int... backgrounds) {
        // Any alpha in rgb is overwritten, so the top byte of the result is always 0xFF.
        int color = 0xFF000000 | rgb;
        // Each step keeps 96% of each channel. When the ratio cannot be met, the cap returns the
        // darkest colour reached after 100 steps.
        for (int step = 0; step < 100 && lowest(color, backgrounds) < minContrast; step++) {
            color = darker(color, 0.04f);
        }
        return color;
    }

    /** Darkens an ARGB color by a fraction of itself, preserving alpha. */
    public static int darker(final int argb, final float fraction) {
        final int a = argb & 0xFF000000;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Rounding stalls a channel at 12 or below: 12 × 0.96 = 11.52 rounds back to 12, so
        // repeated calls never reach black.
        r = Math.round(r * (1f - fraction));
        g = Math.round(g * (1f - fraction));
        b = Math.round(b * (1f - fraction));
        return a | (r << 16) | (g << 8) | b;
    }

    /** Lightens toward white, preserving alpha: the mirror of {@link #darker}. */
    public static int lighter(final int argb, final float fraction) {
        final int a = argb & 0xFF000000;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // The mirror stall: 243 + 12 × 0.04 = 243.48 rounds to 243, so repeated calls stop short
        // of white.
        r = Math.round(r + (255 - r) * fraction);
        g = Math.round(g + (255 - g) * fraction);
        b = Math.round(b + (255 - b) * fraction);
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * The same colour, walked darker and lighter in small steps until one of the
     * two clears a contrast ratio against the background. When both clear it at
     * once, or neither does within 100 steps, the one with more contrast wins.
     */
    public static int readable(final int rgb, final int background, final double minContrast) {
        // An input that already clears the ratio comes back unchanged, alpha bits included. A
        // walked result keeps its alpha too.
        if (ratio(rgb, background) >= minContrast) return rgb;

        int dark = rgb;
        int light = rgb;
        // Both walks advance one step together, so the side that needs fewer steps wins.
        for (int step = 0; step < 100; step++) {
            dark = darker(dark, 0.04f);
            light = lighter(light, 0.04f);
            final boolean darkOk = ratio(dark, background) >= minContrast;
            final boolean lightOk = ratio(light, background) >= minContrast;
            if (darkOk && lightOk) {
                return ratio(dark, background) >= ratio(light, background) ? dark : light;
            }
            if (darkOk) return dark;
            if (lightOk) return light;
        }
        return ratio(dark, background) >= ratio(light, background) ? dark : light;
    }

    /** As {@link #matching(int, int, Tones, boolean)}, against a single background colour. */
    public static int matching(final int swatch, final int emboss, final int background, final boolean lightText) {
        return matching(swatch, emboss, new Tones(background, background, background), lightText);
    }

    /**
     * A colour for {@code swatch} that keeps, against the background, the
     * contrast it had against {@code emboss}, so that the two read as one family.
     *
     * <p>{@code lightText} is which way the swatch is pushed: lighter than the
     * background when true, darker when false. It is pushed against the end of the
     * background's range that is hardest for that side.
     *
     * <p>When the background has {@link #turned} against the emboss, the swatch goes
     * to the other side instead, and its contrast is carried across as the same
     * share of the room there that it had of the emboss's room.
     */
    public static int matching(final int swatch, final int emboss, final Tones background,
                               final boolean lightText) {
        final double had = ratio(swatch, emboss);

        if (!turned(emboss, background.mean(), lightText)) {
            // Not turned: hold KEEP of the original contrast, at most 4.5, against
            // the hardest end of the range.
            final int label = lightText ? background.high() : background.low();
            // For example, a swatch at 6:1 against the emboss wants 0.8 × 4.5 = 3.6, and one at
            // 3:1 wants 0.8 × 3 = 2.4.
            final double want = KEEP * Math.min(4.5, had);

            return ratio(swatch, label) >= want ? swatch : push(swatch, label, want, lightText);
        }
        final boolean lightLeft = !lightText;
        final int label = lightLeft ? background.high() : background.low();

        // The room the emboss had on its side, and the room the background leaves
        // on the other; the contrast is carried across as the same power of each.
        final double avail = room(emboss, lightText);
        final double room = room(label, lightLeft);
        // Worked: with room 9 and a swatch at 3, ln 3 / ln 9 = 0.5, so room 16 on the other side
        // wants 16^0.5 = 4. When the emboss has almost no room its logarithm is near zero, so the
        // original contrast is kept instead.
        final double want = avail <= 1.001 ? had : Math.pow(room, Math.log(had) / Math.log(avail));

        int result = push(swatch, label, want, lightLeft);

        // Walk back toward the background in small steps for as long as the wanted
        // contrast and the side still hold.
        for (int i = 0; i < 100; i++) {
            final int next = lightLeft ? darker(result, 0.02f) : lighter(result, 0.02f);
            // The test next == result ends the walk once rounding stops changing the colour.
            if (next == result || ratio(next, label) < want || side(next, label) != lightLeft) break;
            result = next;
        }
        return result;
    }

    /**
     * Whether the background has turned against the emboss: it has less than
     * {@link #KEEP} of the emboss's room on the text's side, and more room on the
     * other side than on that one.
     */
    static boolean turned(final int emboss, final int background, final boolean lightText) {
        final double ofLabel = room(background, lightText);
        // With KEEP 0.8 and an emboss room of 10, a background with room 7 on the text's side
        // turns only if it has more than 7 on the other side.
        return ofLabel < KEEP * room(emboss, lightText)
                && room(background, !lightText) > ofLabel;
    }

    /** The contrast a colour has against white ({@code light}) or black. */
    private static double room(final int argb, final boolean light) {
        return ratio(argb, light ? 0xffffffff : 0xff000000);
    }

    /**
     * Lightens ({@code light}) or darkens, in at most 100 steps, until the colour is
     * on that side of the background and clears {@code want} against it.
     */
    private static int push(final int argb, final int background, final double want,
                            final boolean light) {
        int result = argb;
        for (int i = 0; i < 100; i++) {
            // The check comes before the step, so a colour already on the side and clearing want
            // comes back unchanged. After 100 steps the last colour is returned whether it clears
            // or not.
            if (side(result, background) == light && ratio(result, background) >= want) break;
            result = light ? lighter(result, 0.04f) : darker(result, 0.04f);
        }
        return result;
    }

    /** As above, lightening on a dark background and darkening on a light one. */
    private static int push(final int argb, final int background, final double want) {
        return push(argb, background, want, luminance(background) < 0.18);
    }

    /**
     * Whether the colour is lighter than the background, judged by luminance, the
     * same scale the contrast is measured in. Ties count as not lighter.
     */
    private static boolean side(final int rgb, final int background) {
        return luminance(rgb) > luminance(background);
    }

    /** The mean of a backdrop, and its dark and light ends. */
    public record Tones(int mean, int low, int high) {}

    /**
     * The tones of a sample of ARGB pixels: the alpha-weighted mean, and the 10th
     * and 90th luminance percentiles of the pixels that are at least half opaque.
     *
     * <p>{@code null} when the sample is empty, less than half covered on average,
     * or has no such pixels.
     */
    public static Tones tones(final int[] backdrop) {
        long r = 0, g = 0, b = 0, a = 0, opaque = 0;
        // Sized for the whole sample, though only the first opaque entries are filled and read.
        final int[] shades = new int[backdrop.length];
        for (final int argb : backdrop) {
            final int alpha = argb >>> 24;
            r += ((argb >> 16) & 0xFF) * (long) alpha;
            g += ((argb >> 8) & 0xFF) * (long) alpha;
            b += (argb & 0xFF) * (long) alpha;
            a += alpha;
            // The stored shade is made opaque, so only its colour counts in the sort.
            if (alpha >= 128) shades[(int) opaque++] = 0xFF000000 | argb;
        }
        // Half covered means a total alpha of at least 255 × length / 2, so four pixels need 510.
        // These checks also keep a above zero for the divisions below.
        if (backdrop.length == 0 || a * 2 < 255L * backdrop.length || opaque == 0) return null;
        final int mean = 0xFF000000 | ((int) (r / a) << 16) | ((int) (g / a) << 8) | (int) (b / a);

        // Sorted by luminance, so the ends agree with how side() judges light and dark.
        final Integer[] byLum = new Integer[(int) opaque];
        for (int i = 0; i < byLum.length; i++) byLum[i] = shades[i];
        Arrays.sort(byLum, Comparator.comparingDouble(Contrast::luminance));
        // Percentiles are picked by index. 25 opaque pixels give index 2 for the low end and 22
        // for the high, and a single pixel is both ends.
        return new Tones(mean, byLum[byLum.length / 10], byLum[byLum.length * 9 / 10]);
    }

    /** Relative luminance in 0..1 (sRGB). */
    private static double luminance(final int argb) {
        final double r = channel((argb >> 16) & 0xFF);
        final double g = channel((argb >> 8) & 0xFF);
        final double b = channel(argb & 0xFF);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double channel(final int c) {
        final double v = c / 255.0;
        // This is the sRGB decoding curve, with the 0.03928 cut-over used in the WCAG definition.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }
}
