package com.telrario.common.ui.settings;

import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The shared style rules every primitive uses. */
public final class KitStyle {
    /** Ghost glyph tint at rest outside the light house look. */
    private static final int GHOST_REST = 0xFFB4B4B4;
    /** Ghost glyph tint when armed. */
    private static final int GHOST_ARMED = 0xFFFF5A5A;

    /**
     * Only static members; instances are never made.
     */
    private KitStyle() {}

    private static Look look() {
        return Look.current();
    }

    private static boolean house() {
        return KitFrame.house(look());
    }

    // === Ink — the one read of every family's text colours ===============

    public static int text() {
        return Ink.text(house());
    }

    public static int dim() {
        return Ink.dim(house());
    }

    public static int strong() {
        return Ink.strong(house());
    }

    public static int warn() {
        return Ink.warn(house());
    }

    public static int value() {
        return Ink.value(house());
    }

    // === meaning — good / bad / info ======================================

    public static int good() {
        return meaning(0xFF7FD17F, 0xFF1B4E1E);
    }

    public static int bad() {
        return meaning(0xFFFF8080, 0xFF861A14);
    }

    public static int info() {
        return meaning(0xFF7FB2E0, 0xFF15447A);
    }

    /** The colour of "stored for you" — neither warning nor success. */
    public static int stored() {
        return meaning(0xFFC7A46E, 0xFF004A40);
    }

    /** One functional colour. Outside the house look the light variant is
     *  adapted to the panel; the house picks by its light or dark mode. */
    private static int meaning(int onDark, int onLight) {
        // Outside the house look only the light variant is used, passed through Vanilla.onPanel;
        // onDark is ignored there.
        if (!house()) return Vanilla.onPanel(onLight);
        return Look.light() ? onLight : onDark;
    }

    // === Frame ============================================================

    public static int rule() {
        return Ink.rule(house());
    }

    public static int hover() {
        // Low-alpha washes. The house look darkens with black on light and lightens with white on
        // dark; other looks follow the panel's darkness instead.
        return house() ? (Look.light() ? 0x14000000 : 0x18FFFFFF)
            : (Vanilla.darkPanel() ? 0x18FFFFFF : 0x20000000);
    }

    /** Selected / current rows and thumbs. */
    public static int selected() {
        // Under the house look the fill is the full accent, which is why selectedText switches to
        // white there.
        return house() ? House.accent()
            : (Vanilla.darkPanel() ? 0x30FFFFFF : 0x40000000);
    }

    /** Text on a {@link #selected} fill: white on the house accent, the
     *  strong text colour elsewhere. */
    public static int selectedText() {
        return house() ? 0xFFFFFFFF : Ink.strong(false);
    }

    public static int border() {
        return house() ? 0xFF000000 : 0xFF555555;
    }

    /** Whether kit text draws with a shadow (see Ink.shadow). */
    public static boolean shadow() {
        return Ink.shadow(house());
    }

    /** Shadow governed by the text's own colour — for data that colours by
     *  state. */
    public static boolean shadow(int color) {
        return Text.shadow(color);
    }

    // === Surfaces =========================================================

    public static void panel(Gfx ctx, int x, int y, int w, int h) {
        KitFrame.panel(ctx, look(), x, y, w, h);
    }

    public static void card(Gfx ctx, int x, int y, int w, int h) {
        KitFrame.panel(ctx, look(), x, y, w, h);
    }

    public static void inset(Gfx ctx, int x, int y, int w, int h) {
        KitFrame.groupCard(ctx, look(), x, y, w, h);
    }

    /** A hairline rule. */
    public static void hairline(Gfx ctx, int x, int y, int w) {
        KitFrame.rule(ctx, look(), x, y, w);
    }

    /** Wash a row's live state (selected / hovered) over its surface. */
    public static void rowWash(Gfx ctx, int x, int y, int w, int h, boolean selected, boolean hovered) {
        // Selection wins over hover.
        if (selected) {
            // Both fills cover the full w×h box, so callers draw the row's text after the wash.
            ctx.fill(x, y, x + w, y + h, selected());
        } else if (hovered) {
            ctx.fill(x, y, x + w, y + h, hover());
        }
    }

    /** A small dim section caption. ctx null measures only. Returns the y after it. */
    public static int caption(Gfx ctx, Font font, String text, int x, int y, int w) {
        if (ctx != null) KitFrame.caption(ctx, font, look(), Component.literal(text), x, y, w);
        // The measured height holds even when ctx is null. For example, lineHeight 9 gives y + 13.
        return y + font.lineHeight + 4;
    }

    /**
     * A content-panel heading: bold strong text, then a hairline the given
     * width. ctx null measures only. Returns the y after it.
     */
    public static int heading(Gfx ctx, Font font, Component text, int x, int y, int w) {
        if (ctx != null) {
            // Bold is added to a copy, so the caller's component keeps its own style.
            ctx.text(font, text.copy().withStyle(ChatFormatting.BOLD),
                x, y, strong(), shadow());
            hairline(ctx, x, y + font.lineHeight + 2, w);
        }
        // The hairline sits 2 px under the text and the block takes lineHeight + 8. For example,
        // lineHeight 9 gives y + 17.
        return y + font.lineHeight + 8;
    }

    /**
     * A centred dim caption over a big strong number, framed in an
     * {@linkplain #inset inset} — the stat readout. ctx null measures only.
     * Returns the y after it.
     */
    public static int bigValue(Gfx ctx, Font font, String label, String value,
                               int x, int y, int w) {
        // The box holds a 6 px top pad, the label line, a 4 px gap, two line heights for the
        // double-scale value and a 7 px foot. For example, lineHeight 9 gives 6+9+4+18+7 = 44.
        int boxH = 6 + font.lineHeight + 4 + font.lineHeight * 2 + 7;
        if (ctx != null) {
            inset(ctx, x, y, w, boxH);
            ctx.text(font, label, x + (w - font.width(label)) / 2, y + 6,
                dim(), shadow());

            // The value at double scale, drawn in visual order.
            Component big = Component.literal(value).withStyle(ChatFormatting.BOLD);
            // The width is doubled to match the 2× scale below, so the centring is in unscaled
            // pixels.
            int bigW = font.width(big) * 2;
            Gfx.Pose pose = ctx.pose();
            pose.pushMatrix();
            // Translate comes before scale, so the offset is in screen pixels and the text draws
            // at 0,0 in the scaled space.
            pose.translate(x + (w - bigW) / 2f, y + 6 + font.lineHeight + 4);
            pose.scale(2f, 2f);
            ctx.text(font, big.getVisualOrderText(), 0, 0, strong(), shadow());
            // This pops the push above; without the pop, the 2× scale would carry into every later
            // draw.
            pose.popMatrix();
        }
        return y + boxH;
    }

    /** Centred empty-state wording for a filtered-away list or an
     *  unconfigured panel — dim, calm, never scolding. */
    public static void emptyState(Gfx ctx, Font font, String headline, String hint,
                                  int x, int w, int cy) {
        // With a hint, the two lines plus a 4 px gap centre on cy. For example, cy 100 and
        // lineHeight 9 put the headline at 89 and the hint at 102. Without a hint the headline
        // sits at 96.
        int y = hint == null ? cy - font.lineHeight / 2 : cy - font.lineHeight - 2;
        // Trimming to w - 8 keeps at least 4 px clear on each side.
        String headLine = Text.trim(font, headline, w - 8);
        ctx.text(font, headLine, x + (w - font.width(headLine)) / 2, y, text(), shadow());
        if (hint != null) {
            String hintLine = Text.trim(font, hint, w - 8);
            ctx.text(font, hintLine, x + (w - font.width(hintLine)) / 2, y + font.lineHeight + 4,
                dim(), shadow());
        }
    }

    // === Plates — buttons, tabs, cells ====================================

    /** A text glyph on a plate ({@link #ghost} is the borderless twin). */
    public static void plate(Gfx ctx, String[] glyph, int x, int y, int size,
                             boolean hot, Draw.Plate state) {
        Look look = look();
        boolean disabled = state == Draw.Plate.DISABLED;
        // ARMED paints as an on plate, but only ON takes the switch plate and switch text colour.
        boolean on = state == Draw.Plate.ON || state == Draw.Plate.ARMED;
        paintPlate(ctx, look, x, y, size, hot, disabled, on, state == Draw.Plate.ON);
        if (glyph != null) {
            // ON is an active control — it takes the switch's text colour.
            int color = disabled ? Controls.labelColor(look, false, false, false, false)
                : state == Draw.Plate.ON ? KitFrame.switchText(look, hot, true)
                : KitFrame.plateText(look, hot, on);
            Glyphs.draw(ctx, glyph,
                x + (size - glyph[0].length()) / 2, y + (size - glyph.length) / 2, color);
        }
    }

    /**
     * The one plate painter: disabled rests flat, ON takes the switch plate,
     * everything else a plain plate; {@code hot} brightens.
     */
    private static void paintPlate(Gfx ctx, Look look, int x, int y, int size,
                                   boolean hot, boolean disabled, boolean on, boolean switchOn) {
        // Disabled is tested first, so a disabled plate ignores hot and on.
        if (disabled) Controls.plate(ctx, look, x, y, size, size, false, false, false, false);
        else if (switchOn) KitFrame.switchPlate(ctx, look, x, y, size, size, hot, true);
        else KitFrame.plate(ctx, look, x, y, size, size, hot, on);
    }

    /** An icon on a plate. */
    public static void plate(Gfx ctx, Icons.Icon icon, int x, int y, int size,
                             boolean hot, Draw.Plate state) {
        Look look = look();
        boolean disabled = state == Draw.Plate.DISABLED;
        boolean on = state == Draw.Plate.ON || state == Draw.Plate.ARMED;
        // Same plate rules as text plates.
        paintPlate(ctx, look, x, y, size, hot, disabled, on, state == Draw.Plate.ON);
        // A null icon still leaves the plate painted.
        if (icon == null) return;
        int px = x + (size - icon.w()) / 2;
        int py = y + (size - icon.h()) / 2;
        // Disabled icons are tinted with the disabled label colour.
        if (disabled) icon.draw(ctx, px, py, Controls.labelColor(look, false, false, false, false));
        else icon.draw(ctx, px, py);
    }

    /**
     * A borderless ghost glyph on the bare page. Grey at rest, brighter on
     * hover, a lightened accent when on, red when armed, faint when disabled.
     * {@code focused} traces an outline round the button box when nothing
     * hovers; the glyph stays centred in its square.
     */
    public static void ghost(Gfx ctx, Icons.Icon icon, int x, int y, int size,
                             boolean hot, boolean focused, Draw.Plate state) {
        Look look = look();
        boolean house = KitFrame.house(look);
        // The focus outline shows only while not hovered, so hover and focus never both mark the
        // button.
        if (focused && !hot) Draw.outline(ctx, x, y, size, size, house ? House.accent() : 0xFFFFFFFF);
        if (icon == null) return;
        // ARMED is red in every look. The default branch covers every other state, with darker
        // greys on the light house look and light greys elsewhere.
        int tint = switch (state) {
            case ON -> house ? lighten(House.accent()) : 0xFFFFFFA0;
            case ARMED -> GHOST_ARMED;
            case DISABLED -> ghostDisabled(house);
            default -> house && Look.light()
                ? (hot ? 0xFF202020 : 0xFF5A5A5A)
                : (hot ? 0xFFFFFFFF : GHOST_REST);
        };
        icon.draw(ctx, x + (size - icon.w()) / 2, y + (size - icon.h()) / 2, tint);
    }

    private static int ghostDisabled(boolean house) {
        // The disabled tint is half-alpha white on the dark house look, and a translucent grey
        // otherwise.
        return house && !Look.light() ? 0x80FFFFFF : 0xB0A0A0A0;
    }

    /** Halfway to white — the on-state tint, preserving the accent's hue. */
    private static int lighten(int argb) {
        // Each channel moves halfway to 255 and alpha is forced opaque. For example, 0x30 → 0x97,
        // 0x80 → 0xBF and 0xC0 → 0xDF, so 0xFF3080C0 becomes 0xFF97BFDF.
        int r = (((argb >> 16) & 0xFF) + 255) / 2;
        int g = (((argb >> 8) & 0xFF) + 255) / 2;
        int b = ((argb & 0xFF) + 255) / 2;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * One cell of a segmented row: a plate with its label centred and trimmed
     * to fit.
     */
    public static void segment(Gfx ctx, Font font, String label,
                               int x, int y, int w, int h, boolean chosen, boolean hot) {
        Look look = look();
        KitFrame.plate(ctx, look, x, y, w, h, hot, chosen);
        String shown = Text.trim(font, label, w - 4);
        // The +1 nudges the line down inside the plate; the shadow follows the text's own colour.
        ctx.text(font, shown, x + (w - font.width(shown)) / 2,
            y + (h - font.lineHeight) / 2 + 1, KitFrame.plateText(look, hot, chosen),
            Text.shadow(KitFrame.plateText(look, hot, chosen)));
    }

    /**
     * A two-line tab plate — label over a subtitle — for choices whose name
     * alone doesn't say enough. {@code sub} null falls back to the single-line
     * {@link #segment(Gfx, Font, String, int, int, int, int, boolean, boolean)}
     * plate, so a shared row can mix sub-line and plain cells. Too short for
     * two lines, label and subtitle share one line, or the label stands alone.
     * A disabled cell never hovers and draws its label dim.
     */
    public static void segment(Gfx ctx, Font font, String label, String sub,
                               int x, int y, int w, int h, boolean chosen, boolean hot, boolean enabled) {
        if (sub == null) {
            if (enabled) {
                segment(ctx, font, label, x, y, w, h, chosen, hot);
            } else {
                // A disabled plain cell paints as neither hot nor chosen, even when chosen is
                // true.
                KitFrame.plate(ctx, look(), x, y, w, h, false, false);
                String s = Text.trim(font, label, w - 4);
                ctx.text(font, s, x + (w - font.width(s)) / 2,
                    y + (h - font.lineHeight) / 2 + 1, dim(), shadow());
            }
            return;
        }
        Look look = look();
        // A disabled cell never shows hover, whatever hot says.
        boolean hotNow = enabled && hot;
        KitFrame.plate(ctx, look, x, y, w, h, hotNow, chosen);
        int color = enabled ? KitFrame.plateText(look, hotNow, chosen) : dim();
        boolean lit = chosen || hotNow;
        boolean shadowed = Text.shadow(color);
        // A lit house cell has a near-white subtitle; otherwise the subtitle is dim.
        int subColor = lit && KitFrame.house(look) ? 0xFFE0E0E0 : dim();
        // Two lines need 2 × lineHeight + 4, which is 22 px at lineHeight 9. Shorter cells fall to
        // one line.
        if (h < 2 * font.lineHeight + 4) {
            String gap = "  ";
            // The one-line form is label, two spaces, then subtitle, and it must fit within w - 6.
            // If it does not fit, the label is trimmed and the subtitle dropped.
            int nameW = font.width(label) + font.width(gap) + font.width(sub);
            int ny = y + (h - font.lineHeight) / 2 + 1;
            if (nameW <= w - 6) {
                int nx = x + (w - nameW) / 2;
                ctx.text(font, label, nx, ny, color, shadowed);
                ctx.text(font, sub, nx + font.width(label) + font.width(gap), ny, subColor, shadowed);
            } else {
                String shown = Text.trim(font, label, w - 4);
                ctx.text(font, shown, x + (w - font.width(shown)) / 2, ny, color, shadowed);
            }
            return;
        }
        // This centres the two-line block, with the same +1 nudge as the single-line cells.
        int ty = y + (h - 2 * font.lineHeight) / 2 + 1;
        String name = Text.trim(font, label, w - 4);
        String subText = Text.trim(font, sub, w - 4);
        ctx.text(font, name, x + (w - font.width(name)) / 2, ty, color, shadowed);
        ctx.text(font, subText, x + (w - font.width(subText)) / 2,
            ty + font.lineHeight, subColor, shadowed);
    }

    /** A column header, dim; upper case under the house look. */
    public static void columnHead(Gfx ctx, Font font, String text, int x, int y) {
        // Locale.ROOT keeps upper-casing independent of the user's default locale. The text is
        // always drawn without a shadow.
        ctx.text(font, house() ? text.toUpperCase(Locale.ROOT) : text,
            x, y, dim(), false);
    }

    // === GuiGraphicsExtractor shims — one per overload ===

    /** {@link #panel(Gfx,int,int,int,int)} for a raw extractor. */
    @Deprecated
    public static void panel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        // Each shim only wraps the extractor with ExtractorGfx.of and forwards the call.
        panel(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** {@link #card(Gfx,int,int,int,int)} for a raw extractor. */
    @Deprecated
    public static void card(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        card(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** {@link #inset(Gfx,int,int,int,int)} for a raw extractor. */
    @Deprecated
    public static void inset(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        inset(ExtractorGfx.of(ctx), x, y, w, h);
    }

    /** {@link #hairline(Gfx,int,int,int)} for a raw extractor. */
    @Deprecated
    public static void hairline(GuiGraphicsExtractor ctx, int x, int y, int w) {
        hairline(ExtractorGfx.of(ctx), x, y, w);
    }

    /** {@link #rowWash(Gfx,int,int,int,int,boolean,boolean)} for a raw extractor. */
    @Deprecated
    public static void rowWash(GuiGraphicsExtractor ctx, int x, int y, int w, int h,
                               boolean selected, boolean hovered) {
        rowWash(ExtractorGfx.of(ctx), x, y, w, h, selected, hovered);
    }

    /** {@link #caption(Gfx,Font,String,int,int,int)} for a raw extractor. */
    @Deprecated
    public static int caption(GuiGraphicsExtractor ctx, Font font, String text, int x, int y, int w) {
        return caption(ExtractorGfx.of(ctx), font, text, x, y, w);
    }

    /** {@link #heading(Gfx,Font,Component,int,int,int)} for a raw extractor. */
    @Deprecated
    public static int heading(GuiGraphicsExtractor ctx, Font font, Component text,
                              int x, int y, int w) {
        return heading(ExtractorGfx.of(ctx), font, text, x, y, w);
    }

    /** {@link #bigValue(Gfx,Font,String,String,int,int,int)} for a raw extractor. */
    @Deprecated
    public static int bigValue(GuiGraphicsExtractor ctx, Font font, String label, String value,
                               int x, int y, int w) {
        return bigValue(ExtractorGfx.of(ctx), font, label, value, x, y, w);
    }

    /** {@link #emptyState(Gfx,Font,String,String,int,int,int)} for a raw extractor. */
    @Deprecated
    public static void emptyState(GuiGraphicsExtractor ctx, Font font, String headline, String hint,
                                  int x, int w, int cy) {
        emptyState(ExtractorGfx.of(ctx), font, headline, hint, x, w, cy);
    }

    /** {@link #plate(Gfx,String[],int,int,int,boolean,Draw.Plate)} for a raw extractor. */
    @Deprecated
    public static void plate(GuiGraphicsExtractor ctx, String[] glyph, int x, int y, int size,
                             boolean hot, Draw.Plate state) {
        plate(ExtractorGfx.of(ctx), glyph, x, y, size, hot, state);
    }

    /** {@link #plate(Gfx,Icons.Icon,int,int,int,boolean,Draw.Plate)} for a raw extractor. */
    @Deprecated
    public static void plate(GuiGraphicsExtractor ctx, Icons.Icon icon, int x, int y, int size,
                             boolean hot, Draw.Plate state) {
        plate(ExtractorGfx.of(ctx), icon, x, y, size, hot, state);
    }

    /** {@link #ghost(Gfx,Icons.Icon,int,int,int,boolean,boolean,Draw.Plate)} for a raw extractor. */
    @Deprecated
    public static void ghost(GuiGraphicsExtractor ctx, Icons.Icon icon, int x, int y, int size,
                             boolean hot, boolean focused, Draw.Plate state) {
        ghost(ExtractorGfx.of(ctx), icon, x, y, size, hot, focused, state);
    }

    /** {@link #segment(Gfx,Font,String,int,int,int,int,boolean,boolean)} for a raw extractor. */
    @Deprecated
    public static void segment(GuiGraphicsExtractor ctx, Font font, String label,
                               int x, int y, int w, int h, boolean chosen, boolean hot) {
        segment(ExtractorGfx.of(ctx), font, label, x, y, w, h, chosen, hot);
    }

    /** {@link #segment(Gfx,Font,String,String,int,int,int,int,boolean,boolean,boolean)} for a raw extractor. */
    @Deprecated
    public static void segment(GuiGraphicsExtractor ctx, Font font, String label, String sub,
                               int x, int y, int w, int h, boolean chosen, boolean hot, boolean enabled) {
        segment(ExtractorGfx.of(ctx), font, label, sub, x, y, w, h, chosen, hot, enabled);
    }

    /** {@link #columnHead(Gfx,Font,String,int,int)} for a raw extractor. */
    @Deprecated
    public static void columnHead(GuiGraphicsExtractor ctx, Font font, String text, int x, int y) {
        columnHead(ExtractorGfx.of(ctx), font, text, x, y);
    }
}
