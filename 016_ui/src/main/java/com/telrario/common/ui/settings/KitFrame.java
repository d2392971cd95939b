package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.ScrollList;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.PopupList;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

/**
 * Shared layout numbers and drawing helpers for settings screens.
 *
 * <p>A screen asks for its look here once, then uses these helpers instead of
 * picking between {@link House} and the stock widgets itself. Every helper
 * works in both faces.
 */
public final class KitFrame {
    /**
     * Holds only static helpers.
     */
    private KitFrame() {
    }

    /** The look the player picked, with House's state refreshed first. */
    public static Look look() {
        // House.refresh runs first, so Look.current() is read against House's updated state.
        House.refresh();
        return Look.current();
    }

    // ---- surface ----------------------------------------------------------

    public static final int TOP = 24;

    /** The y the page title is drawn at. */
    public static final int TITLE_Y = 8;

    public static final int FOOTER_OFFSET = 26;

    public static final int BUTTON_H = 20;

    public static final int GAP = 6;

    /** Whether this look draws House's own face rather than the vanilla one. */
    public static boolean house(Look look) {
        // Every helper here switches face on this one test.
        return Controls.house(look);
    }

    // ---- inset ------------------------------------------------------------

    /** The margin a settings panel leaves around its content, by look. */
    public static int inset(Look look) {
        return house(look)? 10 : 12;
    }

    /** The tighter margin a card counts inside a panel by. */
    public static int cardInset(Look look) {
        return house(look)? 6 : 8;
    }

    /** The margin a page's scroll panel counts in from the canvas edge. */
    public static int scrollInset(Look look) {
        // Under House this follows cardInset, so changing the card margin moves the scroll panel
        // too. Vanilla keeps 12.
        return house(look)? cardInset(look) : 12;
    }

    /** The top margin a page's scroll panel takes below {@link #TOP}. */
    public static int insetTop(Look look) {
        return house(look)? 6 : 9;
    }

    // ---- title ------------------------------------------------------------

    /**
     * A page title in white, with a grey note beside it. If the note would not
     * end before {@code right} it is not drawn rather than laid over anything.
     */
    public static void title(Gfx ctx, Font font, Component title, String beside, int x, int right) {
        ctx.text(font, title, x, TITLE_Y, -1, true);
        if (beside == null || beside.isEmpty()) return;
        // The note starts 10 px after the title and is drawn only if it ends strictly left of
        // right. Example: x 10, title 60, note 40 ends at 120, so right must exceed 120.
        int px = x + font.width(title) + 10;
        if (px + font.width(beside) < right) ctx.text(font, beside, px, TITLE_Y, 0xFF8A9199, true);
    }

    // ---- panel ------------------------------------------------------------

    /** The panel a settings page rests on, in whichever face the look wears. */
    public static void panel(Gfx ctx, Look look, int x, int y, int w, int h) {
        if (house(look)) House.panel(ctx, x, y, w, h);
        else Vanilla.panel(ctx, x, y, w, h);
    }

    /** A dark wash from {@code top} down to the bottom of the screen. */
    @Deprecated
    public static void footerBand(Gfx ctx, int width, int height, int top) {
        ctx.fill(0, top, width, height, 0xF0101010);
    }

    // ---- cards and captions ----------------------------------------------

    /**
     * A settings card. House draws its group face ({@link House#group});
     * vanilla lays a faint translucent fill with dark top and left edges and
     * light bottom and right ones.
     */
    public static void groupCard(Gfx ctx, Look look, int x, int y, int w, int h) {
        if (house(look)) House.group(ctx, x, y, w, h);
        else {
            // The edges overlap at the corners. The light bottom and right edges are drawn last,
            // so the top-right and bottom-left pixels end up light.
            ctx.fill(x, y, x + w, y + h, 0x14000000);
            ctx.fill(x, y, x + w, y + 1, 0x50000000);
            ctx.fill(x, y, x + 1, y + h, 0x50000000);
            ctx.fill(x, y + h - 1, x + w, y + h, 0x70FFFFFF);
            ctx.fill(x + w - 1, y, x + w, y + h, 0x70FFFFFF);
        }
    }

    /**
     * A card's caption: upper-case dim text under House; under vanilla the
     * panel ink, with a panel rule running on to the right edge.
     */
    public static void caption(Gfx ctx, Font font, Look look, Component text, int x, int y, int w) {
        if (house(look)) {
            // Upper-casing happens before trimming, so the width is measured on the upper-case
            // string.
            ctx.text(font, Text.trim(font, text.getString().toUpperCase(Locale.ROOT), w),
                    x, y, House.TEXT_DIM, false);
            return;
        }
        int ink = Vanilla.textOnPanel();
        ctx.text(font, Text.trim(font, text.getString(), w), x, y, ink, Text.shadow(ink));
        // Measured on the untrimmed text. A caption wider than w - 6 puts ruleX past x + w, so a
        // trimmed caption gets no rule.
        int ruleX = x + font.width(text) + 6;
        if (ruleX < x + w) ctx.fill(ruleX, y + 4, x + w, y + 5, Ink.panelRule());
    }

    /**
     * A collapsible card's caption line: a chevron that changes shape with
     * the fold state, the title beside it, and under vanilla a rule after the
     * title. A hot caption washes its whole header row.
     */
    public static void foldCaption(Gfx ctx, Font font, Look look,
                                   Component text, int x, int y, int w, boolean folded, boolean hot) {
        foldCaption(ctx, font, look, text, x, y, w, folded, hot, false);
    }

    /**
     * @param onWell the card sits on a list's well, so under vanilla its ink
     *               follows the list skin's row text ({@link ScrollList.Skin#text})
     *               and its rule and hover wash turn light.
     */
    public static void foldCaption(Gfx ctx, Font font, Look look,
                                   Component text, int x, int y, int w, boolean folded, boolean hot, boolean onWell) {
        boolean house = house(look);
        int ink, wash, rule;
        if (house) {
            ink = hot? House.TEXT_STRONG : House.TEXT_DIM;
            wash = House.FACE_HI;
            rule = Ink.panelRule();
        } else if (onWell) {
            // house is false here, so this is always VANILLA_LIST. Hot asks for selected ink;
            // otherwise it asks for dim ink.
            ScrollList.Skin skin = KitFrame.listSkin(look);
            ink = skin.text(hot, false, !hot);
            wash = 0x30FFFFFF;
            rule = 0x40FFFFFF;
        } else {
            ink = Vanilla.textOnPanel();
            wash = Ink.panelRule();
            rule = Ink.panelRule();
        }
        // Starts 2 px up and left so the wash covers the chevron drawn at x - 2, y - 1, and runs
        // 10 px down through the text line.
        if (hot) ctx.fill(x - 2, y - 2, x + w, y + 10, wash);
        // House draws no shadow; vanilla shadows the chevron and title when the ink calls for it.
        boolean shadow = !house && Text.shadow(ink);
        String[] chevron = folded? Glyphs.CHEVRON_CLOSED : Glyphs.CHEVRON_OPEN;
        if (shadow) Glyphs.drawShadowed(ctx, chevron, x - 2, y - 1, ink);
        else Glyphs.draw(ctx, chevron, x - 2, y - 1, ink);
        int px = x + 9;
        String name = Text.trim(font, house
                ? text.getString().toUpperCase(Locale.ROOT)
                : text.getString(), w - 9);
        ctx.text(font, name, px, y, ink, shadow);
        // Unlike caption, this is measured on the trimmed name. The rule starts 6 px after it and
        // is drawn only if that start lies left of x + w.
        int ruleX = px + font.width(name) + 3;
        if (!house && ruleX + 3 < x + w) ctx.fill(ruleX + 3, y + 4, x + w, y + 5, rule);
    }

    /** A one-pixel rule across the page. */
    public static void rule(Gfx ctx, Look look, int x, int y, int w) {
        ctx.fill(x, y, x + w, y + 1, Ink.rule(house(look)));
    }

    /**
     * An empty-list message, centred in the width it is given, in the inks of
     * {@link #listSkin}: the head wrapped from above {@code cy}, the hint after it.
     */
    public static void emptyStateOnList(Gfx ctx, Font font, Look look, String head, String hint, int x, int w, int cy) {
        // Head lines start 10 above cy and step 10 down. The hint starts 2 below the last head
        // line's step. Example: cy 100 with a two-line head puts the lines at 90 and 100, and the
        // hint at 122. A null head or hint is skipped.
        ScrollList.Skin skin = listSkin(look);
        if (head != null) {
            for (String line : Text.wrap(font, head, w)) {
                ctx.text(font, line, x + (w - font.width(line)) / 2, cy - 10,
                        skin.text(false, false, false), skin.shadow());
                cy += 10;
            }
        }
        if (hint != null) {
            for (String line : Text.wrap(font, hint, w)) {
                ctx.text(font, line, x + (w - font.width(line)) / 2, cy + 2,
                        skin.secondary(), skin.shadow());
                cy += 10;
            }
        }
    }

    /** The same message as {@link #emptyStateOnList}, in the page's own inks. */
    public static void emptyState(Gfx ctx, Font font, Look look, String head, String hint, int x, int w, int cy) {
        boolean house = house(look);
        if (head != null) {
            for (String line : Text.wrap(font, head, w)) {
                ctx.text(font, line, x + (w - font.width(line)) / 2, cy - 10, Ink.text(house), false);
                cy += 10;
            }
        }
        if (hint != null) {
            for (String line : Text.wrap(font, hint, w)) {
                ctx.text(font, line, x + (w - font.width(line)) / 2, cy + 2, Ink.dim(house), false);
                cy += 10;
            }
        }
    }

    // ---- drawn plates -----------------------------------------------------

    /** A raised plate for drawn controls, in the look's face. */
    public static void plate(Gfx ctx, Look look, int x, int y, int w, int h, boolean hot, boolean chosen) {
        Controls.plate(ctx, look, x, y, w, h, true, hot, chosen, false);
    }

    /** The label ink a caller lays over a {@link #plate}. */
    public static int plateText(Look look, boolean hot, boolean chosen) {
        // The same fixed flags as plate, so the label ink matches the plate's state.
        return Controls.labelColor(look, true, hot, chosen, false);
    }

    /**
     * A plate for an on/off control: under vanilla an on control wears
     * {@link Vanilla#buttonOn}; every other case is {@link #plate}, chosen while on.
     */
    public static void switchPlate(Gfx ctx, Look look, int x, int y, int w, int h, boolean hot, boolean on) {
        if (on && !house(look)) {
            Vanilla.buttonOn(ctx, x, y, w, h, hot);
            return;
        }
        plate(ctx, look, x, y, w, h, hot, on);
    }

    /** The ink over {@link #switchPlate}'s plate; only House inks the on state as chosen. */
    public static int switchText(Look look, boolean hot, boolean on) {
        // Under vanilla an on switch is drawn by buttonOn, so its label asks for unchosen ink.
        return plateText(look, hot, on && house(look));
    }

    // ---- inks -------------------------------------------------------------

    public static int text(Look look) {
        // Each ink getter maps the look to Ink's House or vanilla variant.
        return Ink.text(house(look));
    }

    public static int dim(Look look) {
        return Ink.dim(house(look));
    }

    public static int strong(Look look) {
        return Ink.strong(house(look));
    }

    public static int warn(Look look) {
        return Ink.warn(house(look));
    }

    public static int value(Look look) {
        return Ink.value(house(look));
    }

    public static boolean shadow(Look look) {
        return Ink.shadow(house(look));
    }

    // ---- navigation and footer --------------------------------------------

    /** A navigation tab: vanilla's side tab, or a House button lit while chosen. */
    public static AbstractButton navTab(Look look, int x, int y, int w, int panelX, Component name,
                                        BooleanSupplier chosen, Runnable choose) {
        // w reaches only the House button, and panelX only the vanilla tab.
        if (!house(look)) {
            return new Controls.SideTab(x, y, panelX, name, chosen, () -> false, choose);
        }
        return new KitButton(look, x, y, w, BUTTON_H, name, choose).chosen(chosen);
    }

    /** The vertical distance between navigation tabs. */
    public static int navStep(Look look) {
        // The House step is BUTTON_H plus 2.
        return house(look)? 22 : 28;
    }

    /** The page footer with its left and right button columns. */
    public static KitFooter footer(Look look, Font font, int x, int y, int w,
                                   List<KitButton> left, List<KitButton> right,
                                   PopupList popup, Runnable relook, Runnable done) {
        // house(look) is evaluated once here and handed to Footer.
        return new KitFooter(new Footer(look, font, house(look), x, y, w, left, right, popup, relook, done));
    }

    // ---- scroll lists -----------------------------------------------------

    /** The {@link ScrollList} skin for this look. */
    public static ScrollList.Skin listSkin(Look look) {
        // Two shared skins serve every list. They read Look.light() and House.accent() on each
        // call, so a light or dark switch needs no new skin.
        return house(look)? HOUSE_LIST : VANILLA_LIST;
    }

    /**
     * House's list: a sunken well, the accent as the selected row, a faint
     * wash on hover, and folders in a warm ink of their own.
     */
    private static final ScrollList.Skin HOUSE_LIST = new ScrollList.Skin() {
        @Override
        public void background(Gfx ctx, int x, int y, int w, int h) {
            House.sunken(ctx, x, y, w, h);
        }

        @Override
        public void row(Gfx ctx, int x, int y, int w, int h, boolean selected, boolean hovered) {
            // Rows are inset one pixel each side so the fill stays inside the well's edge.
            if (selected) ctx.fill(x + 1, y, x + w - 1, y + h, House.accent());
            else if (hovered) ctx.fill(x + 1, y, x + w - 1, y + h, Look.light()? 0x14000000 : 0x18FFFFFF);
        }

        @Override
        public int text(boolean selected, boolean folder, boolean dim) {
            // Selected beats folder here, unlike the vanilla skin.
            if (selected) return 0xFFFFFFFF;
            if (folder) return Look.light()? 0xFF5C3C00 : 0xFFE6B84A;
            return dim? House.TEXT_DIM : House.TEXT;
        }

        @Override
        public int secondary() {
            return House.TEXT_DIM;
        }

        @Override
        public boolean shadow() {
            return House.SHADOW;
        }
    };

    /** How far {@link #tint} scales the stone well's colour channels, out of 255. */
    private static final int WELL_TINT = 0x80;

    /**
     * A recessed stone well: a darkened grey fill, dark top and left edges and
     * light bottom and right ones, all through {@link #tint}.
     */
    public static void vanillaWell(Gfx ctx, int x, int y, int w, int h) {
        // The edges are cut one pixel short so none overlaps. The top-right corner belongs to the
        // light right edge, and the bottom-left corner keeps the fill.
        ctx.fill(x, y, x + w, y + h, tint(0xFF8B8B8B));
        ctx.fill(x, y, x + w - 1, y + 1, tint(0xFF373737));
        ctx.fill(x, y + 1, x + 1, y + h - 1, tint(0xFF373737));
        ctx.fill(x + 1, y + h - 1, x + w, y + h, tint(0xFFFFFFFF));
        ctx.fill(x + w - 1, y, x + w, y + h - 1, tint(0xFFFFFFFF));
    }

    /** Darken a colour's RGB by {@link #WELL_TINT}, keeping its alpha. */
    private static int tint(int argb) {
        // Shifting a negative ARGB sign-extends, so each channel is masked before scaling.
        // Division truncates. Example: 0x8B (139) * 128 / 255 = 69 (0x45), so 0xFF8B8B8B becomes
        // 0xFF454545, and white becomes 0xFF808080.
        int r = ((argb >> 16) & 0xFF) * WELL_TINT / 255;
        int g = ((argb >> 8) & 0xFF) * WELL_TINT / 255;
        int b = (argb & 0xFF) * WELL_TINT / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Vanilla's list: the stone well ({@link #vanillaWell}), a dark inversion
     * bar as the selected row, a faint translucent wash as hover.
     */
    private static final ScrollList.Skin VANILLA_LIST = new ScrollList.Skin() {
        @Override
        public void background(Gfx ctx, int x, int y, int w, int h) {
            vanillaWell(ctx, x, y, w, h);
        }

        @Override
        public void row(Gfx ctx, int x, int y, int w, int h, boolean selected, boolean hovered) {
            if (selected) {
                ctx.fill(x + 1, y, x + w - 1, y + h, 0xFF808080);
                ctx.fill(x + 2, y + 1, x + w - 2, y + h - 1, 0xFF000000);
            } else if (hovered) ctx.fill(x + 1, y, x + w - 1, y + h, 0x30FFFFFF);
        }

        @Override
        public int text(boolean selected, boolean folder, boolean dim) {
            // Folder is checked before selected, so a selected folder keeps its folder ink over
            // the black bar.
            if (folder) return 0xFFE6B84A;
            return dim && !selected? 0xFFA0A0A0 : 0xFFFFFFFF;
        }

        @Override
        public int secondary() {
            return 0xFFA0A0A0;
        }

        @Override
        public boolean shadow() {
            return true;
        }
    };

    // ---- raw extractor overloads ------------------------------------------

    @Deprecated
    public static void title(GuiGraphicsExtractor ctx, Font font, Component title, String beside, int x, int right) {
        // Each deprecated overload wraps the raw extractor with ExtractorGfx.of and forwards to
        // the Gfx version of the same name.
        title(ExtractorGfx.of(ctx), font, title, beside, x, right);
    }

    @Deprecated
    public static void panel(GuiGraphicsExtractor ctx, Look look, int x, int y, int w, int h) {
        panel(ExtractorGfx.of(ctx), look, x, y, w, h);
    }

    @Deprecated
    public static void groupCard(GuiGraphicsExtractor ctx, Look look, int x, int y, int w, int h) {
        groupCard(ExtractorGfx.of(ctx), look, x, y, w, h);
    }

    @Deprecated
    public static void caption(GuiGraphicsExtractor ctx, Font font, Look look, Component text, int x, int y, int w) {
        caption(ExtractorGfx.of(ctx), font, look, text, x, y, w);
    }

    @Deprecated
    public static void rule(GuiGraphicsExtractor ctx, Look look, int x, int y, int w) {
        rule(ExtractorGfx.of(ctx), look, x, y, w);
    }

    @Deprecated
    public static void emptyStateOnList(GuiGraphicsExtractor ctx, Font font, Look look, String head, String hint, int x,
                                        int w, int cy) {
        emptyStateOnList(ExtractorGfx.of(ctx), font, look, head, hint, x, w, cy);
    }

    @Deprecated
    public static void emptyState(GuiGraphicsExtractor ctx, Font font, Look look, String head, String hint, int x,
                                  int w, int cy) {
        emptyState(ExtractorGfx.of(ctx), font, look, head, hint, x, w, cy);
    }

    @Deprecated
    public static void plate(GuiGraphicsExtractor ctx, Look look, int x, int y, int w, int h, boolean hot,
                             boolean chosen) {
        plate(ExtractorGfx.of(ctx), look, x, y, w, h, hot, chosen);
    }

    @Deprecated
    public static void vanillaWell(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        vanillaWell(ExtractorGfx.of(ctx), x, y, w, h);
    }
}
