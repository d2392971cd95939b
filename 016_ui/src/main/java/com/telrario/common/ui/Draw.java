package com.telrario.common.ui;

import com.telrario.common.ui.hud.HudStyle;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Drawing primitives shared by the screens: colour and geometry that several
 * screens need identically, so that it looks identical.
 *
 * <p>All draw methods emit on {@link Gfx}; the {@link GuiGraphicsExtractor}
 * overloads are deprecated wrappers.
 */
public final class Draw {

    private Draw() {}

    /** How far, in GUI pixels, {@link #softShadow} spreads past the rect it lifts. */
    public static final int SHADOW_SPREAD = 4;

    /** Which state a plate is drawn in. */
    public enum Plate {
        NORMAL,
        /** The setting is on. */
        ON,
        /** Armed for a second press: drawn in a warning colour. */
        ARMED,
        DISABLED,
    }

    /** A translucent dark panel with a faint top/bottom rule. */
    public static void panel(final Gfx ctx, final int x, final int y, final int w, final int h) {
        // The two rules lie inside the rect, on its first and last rows, so the panel claims no
        // pixel outside x, y, w, h.
        ctx.fill(x, y, x + w, y + h, 0x66000000);
        ctx.fill(x, y, x + w, y + 1, 0x33FFFFFF);
        ctx.fill(x, y + h - 1, x + w, y + h, 0x33FFFFFF);
    }

    /** A dialog card: a near-opaque plate inside a bevelled frame. */
    public static void card(final Gfx ctx, final int x, final int y, final int w, final int h) {
        ctx.fill(x, y, x + w, y + h, 0xEE151517);
        bevelFrame(ctx, x, y, w, h);
    }

    /** The dimming scrim under an open modal, covering the whole screen. */
    public static void scrim(final Gfx ctx, final int screenW, final int screenH) {
        ctx.fill(0, 0, screenW, screenH, 0xB0000000);
    }

    /** A one-pixel outline. */
    public static void outline(final Gfx ctx, final int x, final int y, final int w, final int h, final int color) {
        // Top and bottom take the full width and the sides stop one short at each end. No corner
        // pixel is filled twice, so a translucent colour stays even.
        ctx.fill(x, y, x + w, y + 1, color);
        ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y + 1, x + 1, y + h - 1, color);
        ctx.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** A two-pixel frame: a dark outer outline and a lighter one inside it. */
    public static void bevelFrame(final Gfx ctx, final int x, final int y, final int w, final int h) {
        outline(ctx, x, y, w, h, 0xFF202327);
        // The inner outline is inset one pixel on every side, so the frame is two pixels thick and
        // stays inside the rect.
        outline(ctx, x + 1, y + 1, w - 2, h - 2, 0xFF565C66);
    }

    /** A faint one-pixel horizontal rule. */
    public static void hairline(final Gfx ctx, final int x, final int y, final int w) {
        ctx.fill(x, y, x + w, y + 1, 0x22FFFFFF);
    }

    /**
     * The wash behind a row: one for the selected row, a fainter one for the
     * hovered row, and none for a resting row.
     */
    public static void rowWash(final Gfx ctx, final int x, final int y, final int w, final int h,
                               final boolean selected, final boolean hovered) {
        // Selection wins over hover, so a selected row under the cursor keeps the selected wash.
        if (selected) ctx.fill(x, y, x + w, y + h, 0x804A7DBF);
        else if (hovered) ctx.fill(x, y, x + w, y + h, 0x33FFFFFF);
    }

    /**
     * A section heading, with a rule drawn beneath it across the given width.
     *
     * @return the y to continue the column from
     */
    public static int heading(final Gfx ctx, final Font font, final Component text,
                              final int x, final int y, final int w) {
        return heading(ctx, font, text, x, y, w, 0xFFCBD0D6);
    }

    public static int heading(final Gfx ctx, final Font font, final Component text,
                              final int x, final int y, final int w, final int ink) {
        // A null ctx only measures. Nothing is drawn but the same y is returned, so layout can run
        // this code to find heights.
        if (ctx != null) {
            ctx.text(font, text, x, y, ink, Text.shadow(ink));
            // A light rule under shadowed text, a dark one under text without a shadow.
            final int rule = Text.shadow(ink) ? 0x33FFFFFF : 0x33000000;
            // With lineHeight 9 and y 20, the rule is the row at 31, two pixels under the text
            // line.
            ctx.fill(x, y + font.lineHeight + 2, x + w, y + font.lineHeight + 3, rule);
        }
        // The heading always takes lineHeight + 8 pixels, which is 17 with a 9-pixel font, whether
        // drawn or not.
        return y + font.lineHeight + 8;
    }

    /**
     * A small dim label in capitals.
     *
     * @return the y to continue the column from
     */
    public static int caption(final Gfx ctx, final Font font, final String text, final int x, final int y) {
        // A null ctx again only measures, and the caption takes lineHeight + 4 pixels.
        if (ctx != null) {
            Text.draw(ctx, font, text.toUpperCase(Locale.ROOT), x, y, 0xFF8A9199);
        }
        return y + font.lineHeight + 4;
    }

    /**
     * The empty state, drawn centred in the area it stands for: a headline and,
     * optionally, a dimmer hint beneath it. Both are trimmed to the width offered.
     */
    public static void emptyState(final Gfx ctx, final Font font, final String headline,
                                  final String hint, final int x, final int w, final int cy) {
        // Centring on cy with a 9-pixel font: with a hint, the headline starts at cy - 11 and the
        // hint at cy + 2. Alone, the headline starts at cy - 4.
        int y = cy - (hint == null ? font.lineHeight / 2 : font.lineHeight + 2);
        // Trimmed to w - 12, which leaves 6 pixels each side.
        Text.centred(ctx, font, Text.trim(font, headline, w - 12), x + w / 2, y, 0xFF8A9199);
        if (hint != null) {
            y += font.lineHeight + 4;
            Text.centred(ctx, font, Text.trim(font, hint, w - 12), x + w / 2, y, 0xFF6E767E);
        }
    }

    /**
     * A headline number in a bevelled box: the figure bold at twice the size, its
     * label small and above it.
     *
     * @return the y to continue the column from
     */
    public static int bigValue(final Gfx ctx, final Font font, final String label,
                               final String value, final int x, final int y, final int w) {
        final float scale = 2;
        final int pad = 6;
        // With lineHeight 9 this is 6 + 9 + 4 + 18 + 7 = 44 pixels, where 18 is the line at twice
        // the size.
        final int height = pad + font.lineHeight + 4
                + Math.round(font.lineHeight * scale) + 7;

        if (ctx != null) {
            ctx.fill(x, y, x + w, y + height, 0x33FFFFFF);
            bevelFrame(ctx, x, y, w, height);

            Text.centred(ctx, font, label, x + w / 2, y + pad, 0xFF8A9199);

            // The magnified figure, centred by its width at the magnified scale.
            final Component figure = Component.literal(value).withStyle(ChatFormatting.BOLD);
            // font.width is unscaled, so the width is multiplied before centring: a 20-pixel
            // figure takes 40.
            final int figureW = Math.round(font.width(figure) * scale);
            final Gfx.Pose pose = ctx.pose();
            pose.pushMatrix();
            // Translated before scaling, so the offset is in plain GUI pixels and the figure,
            // drawn at 0, 0, grows from that point.
            pose.translate(x + (w - figureW) / 2f, y + pad + font.lineHeight + 4f);
            pose.scale(scale, scale);
            ctx.text(font, figure.getVisualOrderText(), 0, 0, 0xFFFFFFFF);
            // Popped to balance the push, so the scale does not carry into whatever is drawn next.
            pose.popMatrix();
        }
        return y + height;
    }

    /**
     * A square bevelled plate with an optional glyph centred on it, shaded by its
     * state and by hover. A disabled plate never shows hover.
     */
    public static void plate(final Gfx ctx, final String[] glyph,
                             final int x, final int y, final int size,
                             boolean hot, final Plate state) {
        final int fill;
        final int edge;

        switch (state) {
            case ON -> {
                fill = hot ? 0xFF4E76A3 : 0xFF3D5E85;
                edge = 0xFF767E8A;
            }
            case ARMED -> {
                fill = hot ? 0xFF9A4A4A : 0xFF7A3B3B;
                edge = 0xFF767E8A;
            }
            case DISABLED -> {
                fill = 0xFF3A4048;
                edge = 0xFF565C66;
                // Cleared so that nothing after the switch treats a disabled plate as hovered.
                hot = false;
            }
            // NORMAL lands here, and so would any state added to Plate without its own case.
            default -> {
                fill = hot ? 0xFF4E5661 : 0xFF3A4048;
                edge = hot ? 0xFF767E8A : 0xFF565C66;
            }
        }

        bevel(ctx, x, y, size, size, fill, edge);

        if (glyph != null) {
            final int color = state == Plate.DISABLED ? 0xFF6E767E : hot ? 0xFFFFFFFF : 0xFFCBD0D6;
            // A glyph's width is read from its first row and its height from the row count, so it
            // needs at least one row. A 5 by 5 glyph on a 16 plate sits 5 pixels in.
            Glyphs.draw(ctx, glyph, x + (size - glyph[0].length()) / 2,
                y + (size - glyph.length) / 2, color);
        }
    }

    /** A slab: the fill, a lit top and left edge, and a dark bottom and right edge. */
    public static void bevel(final Gfx ctx, final int x, final int y, final int w, final int h,
                             final int fill, final int edgeHi) {
        final int xmax = x + w;
        final int ymax = y + h;

        ctx.fill(x, y, xmax, ymax, fill);
        // Lit edges stop one short of the far corners and dark edges start one in, so the
        // top-right and bottom-left pixels keep the fill colour.
        ctx.fill(x, y, xmax - 1, y + 1, edgeHi);
        ctx.fill(x, y, x + 1, ymax - 1, edgeHi);
        ctx.fill(x + 1, ymax - 1, xmax, ymax, 0xFF202327);
        ctx.fill(xmax - 1, y + 1, xmax, ymax, 0xFF202327);
    }

    /**
     * One slab in a segmented switch: the chosen slab is drawn in the accent fill,
     * the others in the resting one.
     */
    public static void segment(final Gfx ctx, final Font font, final String label,
                               final int x, final int y, final int w, final int h,
                               final boolean chosen, final boolean hot) {
        segment(ctx, font, label, null, x, y, w, h, chosen, hot, true);
    }

    /**
     * The same slab, optionally carrying a dimmer second line beneath the first.
     * A disabled slab never shows hover.
     */
    public static void segment(final Gfx ctx, final Font font, final String label,
                               final String sub, final int x, final int y, final int w, final int h,
                               final boolean chosen, final boolean hot, final boolean enabled) {
        // Hover counts only on an enabled slab, so a disabled one never brightens.
        final boolean light = hot && enabled;
        final int fill = chosen
                ? (light ? 0xFF4E76A3 : 0xFF3D5E85)
                : (light ? 0xFF4E5661 : 0xFF3A4048);
        bevel(ctx, x, y, w, h, fill, light || chosen ? 0xFF767E8A : 0xFF565C66);

        // Disabled ink wins over both chosen and hover.
        final int ink = !enabled ? 0xFF6E767E : chosen || light ? 0xFFFFFFFF : 0xFFE6E8EA;
        if (sub == null) {
            // Trimmed to w - 4, two pixels each side. The + 1 sets the line a pixel below centre:
            // h 20 with a 9-pixel font puts the text at y + 6.
            Text.centred(ctx, font, Text.trim(font, label, w - 4),
                    x + w / 2, y + (h - font.lineHeight) / 2 + 1, ink);
            return;
        }

        // Two lines centred in the slab: the label, then the sub-line beneath it.
        final int block = 2 * font.lineHeight;
        // With h 24 and a 9-pixel font, the 18-pixel block starts at y + 4.
        final int top = y + (h - block) / 2 + 1;
        Text.centred(ctx, font, Text.trim(font, label, w - 4), x + w / 2, top, ink);
        Text.centred(ctx, font, Text.trim(font, sub, w - 4),
                x + w / 2, top + font.lineHeight, enabled ? 0xFF8A9199 : 0xFF6E767E);
    }

    /**
     * A keyboard cap for a key's label, drawn by {@link Keycaps}.
     *
     * @return the width claimed
     */
    public static int keycap(final Gfx ctx, final Font font, final String label,
                             final int x, final int y, final int h) {
        return Keycaps.draw(ctx, font, label, x, y, h);
    }

    /** The width {@link #keycap} will claim for this label, without drawing it. */
    public static int keycapWidth(final Font font, final String label, final int h) {
        return Keycaps.width(font, label, h);
    }

    /** A track with a proportional fill, the fraction clamped to 0..1. */
    public static void bar(final Gfx ctx, final int x, final int y, final int w, final int h,
                           final double fraction, final int fill) {
        ctx.fill(x, y, x + w, y + h, 0x22FFFFFF);
        // Clamping keeps the fill inside the track: w 100 with 0.333 fills 33, and with 1.5 fills
        // 100. A NaN fraction stays NaN through the clamp and rounds to 0, leaving the empty
        // track.
        final int filled = (int) Math.round(w * Math.max(0, Math.min(1, fraction)));
        // Nothing is drawn for a zero-width fill.
        if (filled > 0) ctx.fill(x, y, x + filled, y + h, fill);
    }

    /** An overlay panel frame, drawn by {@link HudStyle}. */
    public static void hudFrame(final Gfx ctx, final int x, final int y, final int w, final int h) {
        HudStyle.frame(ctx, x, y, w, h);
    }

    /** A two-pixel coloured rail on a row's left edge. */
    public static void accentBar(final Gfx ctx, final int x, final int y, final int h, final int color) {
        ctx.fill(x, y, x + 2, y + h, color);
    }

    /**
     * A drop shadow around an already-filled popup: rings of falling alpha just
     * outside the popup rect, offset down by one GUI pixel so the shadow falls
     * below it.
     *
     * <p>The geometry is in raw framebuffer pixels, drawn inside a
     * {@code pose().scale(1/guiScale)} bracket, so each ring is one device pixel
     * wide. Each ring's top and bottom bands are shortened at the ends to round
     * the corners.
     */
    public static void softShadow(final Gfx ctx, final int x, final int y, final int w, final int h, final int baseAlpha) {
        // There is nothing to shadow for an empty rect or no alpha.
        if (baseAlpha <= 0 || w <= 0 || h <= 0) return;
        // Clamped to at least 1 so the scale below never divides by zero.
        final int guiScale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        // At GUI scale 3, the 4-pixel spread is 12 rings, each one device pixel wide.
        final int spread = SHADOW_SPREAD * guiScale;
        // Popup rect in raw framebuffer pixels.
        final int l0 = x * guiScale, t0 = y * guiScale;
        final int r0 = (x + w) * guiScale, b0 = (y + h) * guiScale;

        ctx.pose().pushMatrix();
        // Scaling by 1/guiScale makes one unit one device pixel, so the raw coordinates above map
        // straight to the framebuffer.
        ctx.pose().scale(1f / guiScale, 1f / guiScale);
        // The hole each ring is drawn around: the previous ring's outer edge.
        int l = l0, t = t0, r = r0, b = b0;
        for (int i = 1; i <= spread; i++) {
            final double f = 1.0 - (i - 1.0) / spread;
            // Alpha falls with the square of f: base 80 over 8 rings gives 80 on the first, 20 on
            // the fifth and 1 on the last.
            final int a = (int) Math.round(baseAlpha * f * f);
            final int ol = l0 - i, or = r0 + i;
            // The top edge starts moving out guiScale rings late, and the bottom reaches guiScale
            // further; that is the one-GUI-pixel drop. At scale 2, rings 1 and 2 have no top band.
            final int ot = Math.min(t, t0 - i + guiScale), ob = b0 + i + guiScale;
            // A ring that rounds to zero alpha is skipped, but it still widens the hole for the
            // next ring.
            if (a > 0) {
                final int tint = a << 24;
                // This is the corner cut: ring 6 loses 3 pixels from each end of its top and
                // bottom bands.
                final int c = i / 2;
                if (ot < t) ctx.fill(ol + c, ot, or - c, t, tint);  // top band
                ctx.fill(ol + c, b, or - c, ob, tint);              // bottom band
                // The side panels span only the previous hole's height, and the bands sit above
                // and below it. The parts of a ring never overlap, so no pixel is tinted twice.
                ctx.fill(ol, t, l, b, tint);                        // left panel
                ctx.fill(r, t, or, b, tint);                        // right panel
            }
            l = ol; t = ot; r = or; b = ob;
        }
        ctx.pose().popMatrix();
    }

    /** Whether the cursor is inside the rectangle, the hit test every control asks. */
    public static boolean over(final double mx, final double my, final int x, final int y, final int w, final int h) {
        // The test is half-open: a control at x 0 with w 10 takes 0 up to but not including 10, so
        // two touching controls never both claim the shared edge.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ─── Deprecated overloads for GuiGraphicsExtractor callers ────────────────

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void panel(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h) {
        panel(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void card(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h) {
        card(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void scrim(final GuiGraphicsExtractor ctx, final int screenW, final int screenH) {
        scrim(ExtractorGfx.of(ctx), screenW, screenH);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void outline(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h, final int color) {
        outline(ExtractorGfx.of(ctx), x, y, w, h, color);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void bevelFrame(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h) {
        bevelFrame(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void hairline(final GuiGraphicsExtractor ctx, final int x, final int y, final int w) {
        hairline(ExtractorGfx.of(ctx), x, y, w);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void rowWash(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h,
                               final boolean selected, final boolean hovered) {
        rowWash(ExtractorGfx.of(ctx), x, y, w, h, selected, hovered);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static int heading(final GuiGraphicsExtractor ctx, final Font font, final Component text,
                              final int x, final int y, final int w) {
        return heading(ExtractorGfx.of(ctx), font, text, x, y, w);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static int heading(final GuiGraphicsExtractor ctx, final Font font, final Component text,
                              final int x, final int y, final int w, final int ink) {
        return heading(ExtractorGfx.of(ctx), font, text, x, y, w, ink);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static int caption(final GuiGraphicsExtractor ctx, final Font font, final String text,
                              final int x, final int y) {
        return caption(ExtractorGfx.of(ctx), font, text, x, y);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void emptyState(final GuiGraphicsExtractor ctx, final Font font, final String headline,
                                  final String hint, final int x, final int w, final int cy) {
        emptyState(ExtractorGfx.of(ctx), font, headline, hint, x, w, cy);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static int bigValue(final GuiGraphicsExtractor ctx, final Font font, final String label,
                               final String value, final int x, final int y, final int w) {
        return bigValue(ExtractorGfx.of(ctx), font, label, value, x, y, w);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void plate(final GuiGraphicsExtractor ctx, final String[] glyph,
                             final int x, final int y, final int size, final boolean hot, final Plate state) {
        plate(ExtractorGfx.of(ctx), glyph, x, y, size, hot, state);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void bevel(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h,
                             final int fill, final int edgeHi) {
        bevel(ExtractorGfx.of(ctx), x, y, w, h, fill, edgeHi);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void segment(final GuiGraphicsExtractor ctx, final Font font, final String label,
                               final int x, final int y, final int w, final int h,
                               final boolean chosen, final boolean hot) {
        segment(ExtractorGfx.of(ctx), font, label, x, y, w, h, chosen, hot);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void segment(final GuiGraphicsExtractor ctx, final Font font, final String label,
                               final String sub, final int x, final int y, final int w, final int h,
                               final boolean chosen, final boolean hot, final boolean enabled) {
        segment(ExtractorGfx.of(ctx), font, label, sub, x, y, w, h, chosen, hot, enabled);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static int keycap(final GuiGraphicsExtractor ctx, final Font font, final String label,
                             final int x, final int y, final int h) {
        return keycap(ExtractorGfx.of(ctx), font, label, x, y, h);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void bar(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h,
                           final double fraction, final int fill) {
        bar(ExtractorGfx.of(ctx), x, y, w, h, fraction, fill);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void hudFrame(final GuiGraphicsExtractor ctx, final int x, final int y, final int w, final int h) {
        hudFrame(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void accentBar(final GuiGraphicsExtractor ctx, final int x, final int y, final int h, final int color) {
        accentBar(ExtractorGfx.of(ctx), x, y, h, color);
    }
}
