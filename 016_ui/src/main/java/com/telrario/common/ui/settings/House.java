package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The settings screen's one palette. {@link #refresh()} recolors it for the active {@link Look}.
 * Never write a colour into the UI; read it from here.
 */
public final class House {

    /** The frame every raised piece is outlined with. Black on either look. */
    public static final int OUTLINE = 0xFF000000;

    /** The danger wash behind destructive rows. */
    public static final int DANGER = 0xFF8C3A3A;

    // The palette. Accent shades come from accent()/sliderFill().

    public static int FACE, FACE_HI, FACE_LOW, FACE_SHADOW, WELL, WELL_EDGE, GROUP, GROUP_EDGE;

    /**
     * Mutable statics rewritten by refresh(); readers see the old look until it runs.
     */
    public static int TEXT, TEXT_DIM, TEXT_OFF, TEXT_STRONG, RULE;

    /** true: text is drawn with a drop shadow (the dark look). */
    public static boolean SHADOW;

    public static int WARN;

    static {
        // Fills the palette on first use, so no field is read as zero before the first refresh.
        refresh();
    }

    private House() {
    }

    /**
     * Must run again after every look change, or the UI keeps the previous look's colours.
     */
    public static void refresh() {
        if (Look.light()) {
            FACE        = 0xFFD0D0D0;
            FACE_HI     = 0xFFF2F2F2;
            FACE_LOW    = 0xFFBEBEBE;
            FACE_SHADOW = 0xFF8C8C8C;
            WELL        = 0xFFB4B4B4;
            WELL_EDGE   = 0xFF959595;
            GROUP       = 0xFFC2C2C2;
            GROUP_EDGE  = 0xFFA6A6A6;
            TEXT        = 0xFF242424;
            TEXT_DIM    = 0xFF505050;
            TEXT_OFF    = 0xFF8A8A8A;
            TEXT_STRONG = 0xFF000000;
            RULE        = 0xFFB0B0B0;
            SHADOW      = false;
            WARN        = 0xFF5C3C00;
        } else {
            FACE        = 0xFF292929;
            FACE_HI     = 0xFF404040;
            FACE_LOW    = 0xFF383838;
            FACE_SHADOW = 0xFF121212;
            WELL        = 0xFF1A1A1A;
            WELL_EDGE   = 0xFF121212;
            GROUP       = 0xFF202020;
            GROUP_EDGE  = 0xFF151515;
            TEXT        = 0xFFE8E8E8;
            TEXT_DIM    = 0xFFA8A8A8;
            TEXT_OFF    = 0xFF6E6E6E;
            TEXT_STRONG = 0xFFFFFFFF;
            RULE        = 0xFF2C2C2C;
            SHADOW      = true;
            WARN        = 0xFFE6C07F;
        }
    }

    /** The accent colour with full alpha. */
    public static int accent() {
        // Forces the alpha byte to FF whatever Look.accent() carries in its top byte.
        return 0xFF000000 | Look.accent();
    }

    /** The slider fill: the accent moved toward white while lit, a touch toward black while dark. */
    public static int sliderFill() {
        // Lit: each channel moves 55% toward white, so 100 becomes 240. Dark: each moves 20%
        // toward black, so 100 becomes 80.
        return shade(accent(), Look.light() ? 0.55F : -0.20F);
    }

    /** Moves a colour toward white (t > 0) or black (t < 0). */
    public static int shade(int argb, float t) {
        // The input alpha is dropped; the result is always opaque.
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int target = t > 0 ? 0xFF : 0x00;
        float k = Math.abs(t);
        // Linear blend toward the target: r = 100 with t = 0.5 gives 100 + 155 * 0.5 = 177.5,
        // rounded to 178. Keep t within -1..1 so every channel stays in 0..255.
        r = Math.round(r + (target - r) * k);
        g = Math.round(g + (target - g) * k);
        b = Math.round(b + (target - b) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** A raised button or tab in the current look's face colour. */
    public static void raised(Gfx ctx, int x, int y, int w, int h) {
        paintRaised(ctx, x, y, w, h, FACE, FACE_HI, FACE_LOW, FACE_SHADOW);
    }

    /** A raised button in an arbitrary face colour; highlight and shadow follow it. */
    public static void raised(Gfx ctx, int x, int y, int w, int h, int face) {
        // Highlight 32% toward white, inner edge 16% toward white, shadow 55% toward black, all
        // from the given face.
        paintRaised(ctx, x, y, w, h, face, shade(face, 0.32F), shade(face, 0.16F), shade(face, -0.55F));
    }

    private static void paintRaised(Gfx ctx, int x, int y, int w, int h, int face, int hi, int low, int shadow) {
        int x2 = x + w;
        int y2 = y + h;
        // Order matters: each fill paints over the one before, so the outline first, then the face
        // inset 1 pixel, then the edges.
        ctx.fill(x, y, x2, y2, OUTLINE);
        ctx.fill(x + 1, y + 1, x2 - 1, y2 - 1, face);
        ctx.fill(x + 1, y + 1, x2 - 1, y + 2, hi);
        ctx.fill(x + 1, y + 1, x + 2, y2 - 2, hi);
        // Stops the 1-pixel right edge from becoming an inverted rectangle on very narrow buttons.
        if (w >= 4) {
            ctx.fill(x2 - 2, y + 2, x2 - 1, y2 - 2, low);
        }
        // Below 6 pixels high the two bottom bands would overlap the top highlight, so they are
        // skipped.
        if (h >= 6) {
            ctx.fill(x + 2, y2 - 3, x2 - 1, y2 - 2, low);
            ctx.fill(x + 1, y2 - 2, x2 - 1, y2 - 1, shadow);
        }
    }

    /**
     * A sunken well: the slider track, the edit boxes, a tab well. {@code edge} frames it.
     */
    public static void sunken(Gfx ctx, int x, int y, int w, int h, int edge) {
        int x2 = x + w;
        int y2 = y + h;
        // The whole area is filled with the frame first; the well is then painted inset 1 pixel
        // over it.
        ctx.fill(x, y, x2, y2, edge);
        ctx.fill(x + 1, y + 1, x2 - 1, y2 - 1, WELL);
        ctx.fill(x + 1, y + 1, x2 - 1, y + 2, WELL_EDGE);
        ctx.fill(x + 1, y + 1, x + 2, y2 - 1, WELL_EDGE);
    }

    /** A sunken well with a black frame. */
    public static void sunken(Gfx ctx, int x, int y, int w, int h) {
        sunken(ctx, x, y, w, h, OUTLINE);
    }

    /** A quiet panel raised a plane above the body. */
    public static void panel(Gfx ctx, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;
        ctx.fill(x, y, x2, y2, OUTLINE);
        ctx.fill(x + 1, y + 1, x2 - 1, y2 - 1, FACE);
        ctx.fill(x + 1, y + 1, x2 - 1, y + 2, FACE_HI);
        ctx.fill(x + 1, y + 1, x + 2, y2 - 1, FACE_HI);
    }

    /** A grouping shape under one feature's rows. */
    public static void group(Gfx ctx, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;
        ctx.fill(x, y, x2, y2, OUTLINE);
        ctx.fill(x + 1, y + 1, x2 - 1, y2 - 1, GROUP);
        ctx.fill(x + 1, y + 1, x2 - 1, y + 2, GROUP_EDGE);
        ctx.fill(x + 1, y + 1, x + 2, y2 - 1, GROUP_EDGE);
    }

    // Forwarders for callers still drawing with GuiGraphicsExtractor.

    /** @see #raised(Gfx, int, int, int, int) */
    @Deprecated
    public static void raised(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // Wraps the extractor on every call, then draws exactly as the Gfx overload does.
        raised(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @see #raised(Gfx, int, int, int, int, int) */
    @Deprecated
    public static void raised(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int face) {
        raised(ExtractorGfx.of(ctx), x, y, w, h, face);
    }

    /** @see #sunken(Gfx, int, int, int, int, int) */
    @Deprecated
    public static void sunken(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int edge) {
        sunken(ExtractorGfx.of(ctx), x, y, w, h, edge);
    }

    /** @see #sunken(Gfx, int, int, int, int) */
    @Deprecated
    public static void sunken(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        sunken(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @see #panel(Gfx, int, int, int, int) */
    @Deprecated
    public static void panel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        panel(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @see #group(Gfx, int, int, int, int) */
    @Deprecated
    public static void group(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        group(ExtractorGfx.of(ctx), x, y, w, h);
    }
}
