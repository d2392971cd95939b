/*
 * Draws Minecraft's stock GUI art (buttons, checkboxes, radios, switches, tabs, scrollers, slots,
 * hotbars and tiled panels) through a Gfx context, choosing each sprite id from the widget's state
 * flags. The colour helpers pass a vanilla colour and a pack surface to PackColours.ink to get a
 * readable ink. The tint checks multiply a pack surface colour by a tint colour, and the result
 * decides whether a lit control is tinted or painted with fills. The panel is tiled from regions
 * of the creative inventory atlas. While it paints, panel sets the static tint field and resets it
 * in a finally block, and drawCreative reads that field for each piece. When the Look settings
 * make panels see-through, panels and side tabs call Backdrop.blurOnce and draw with the panel
 * alpha. The deprecated overloads wrap a raw GuiGraphicsExtractor with ExtractorGfx.of and forward
 * to the Gfx versions.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Contrast;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.Look;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Vanilla widget art, resolved against the active resource pack. */
public final class Vanilla {

    /**
     * Only static members; the private constructor keeps the holder from being instantiated.
     */
    private Vanilla() {}

    /**
     * Each id is built by mc, so it lands in the default namespace under the same path as the
     * stock sprite.
     */
    public static final Identifier BUTTON = mc("widget/button");
    public static final Identifier BUTTON_HIGHLIGHTED = mc("widget/button_highlighted");
    public static final Identifier BUTTON_DISABLED = mc("widget/button_disabled");

    public static final Identifier CHECKBOX = mc("widget/checkbox");
    public static final Identifier CHECKBOX_HIGHLIGHTED = mc("widget/checkbox_highlighted");
    public static final Identifier CHECKBOX_SELECTED = mc("widget/checkbox_selected");
    public static final Identifier CHECKBOX_SELECTED_HIGHLIGHTED =
            mc("widget/checkbox_selected_highlighted");

    public static final Identifier CROSS = mc("widget/cross_button");
    public static final Identifier CROSS_HIGHLIGHTED = mc("widget/cross_button_highlighted");

    public static final Identifier SLIDER = mc("widget/slider");
    public static final Identifier SLIDER_HIGHLIGHTED = mc("widget/slider_highlighted");
    public static final Identifier SLIDER_HANDLE = mc("widget/slider_handle");
    public static final Identifier SLIDER_HANDLE_HIGHLIGHTED = mc("widget/slider_handle_highlighted");

    public static final Identifier SCROLLER = mc("widget/scroller");
    public static final Identifier SCROLLER_BACKGROUND = mc("widget/scroller_background");

    public static final Identifier TAB = mc("widget/tab");
    public static final Identifier TAB_HIGHLIGHTED = mc("widget/tab_highlighted");
    public static final Identifier TAB_SELECTED = mc("widget/tab_selected");
    public static final Identifier TAB_SELECTED_HIGHLIGHTED = mc("widget/tab_selected_highlighted");

    public static final Identifier SIDE_TAB = mc("recipe_book/tab");
    public static final Identifier SIDE_TAB_SELECTED = mc("recipe_book/tab_selected");

    public static final Identifier SLOT = mc("container/slot");
    public static final Identifier HOTBAR = mc("hud/hotbar");
    public static final Identifier HOTBAR_SELECTION = mc("hud/hotbar_selection");

    public static final Identifier SLOT_HIGHLIGHT_BACK = mc("container/slot_highlight_back");
    public static final Identifier SLOT_HIGHLIGHT_FRONT = mc("container/slot_highlight_front");
    public static final Identifier POPUP = mc("popup/background");
    public static final Identifier TEXT_FIELD = mc("widget/text_field");
    public static final Identifier TEXT_FIELD_HIGHLIGHTED = mc("widget/text_field_highlighted");

    /** The creative-tab atlas and the panel's regions inside it. */
    public static final Identifier CREATIVE = mc("textures/gui/container/creative_inventory/tab_items.png");

    /** Our own default elements. */
    public static final Identifier RADIO = kit("vanilla/radio");
    public static final Identifier RADIO_HIGHLIGHTED = kit("vanilla/radio_highlighted");
    public static final Identifier RADIO_SELECTED = kit("vanilla/radio_selected");
    public static final Identifier RADIO_SELECTED_HIGHLIGHTED = kit("vanilla/radio_selected_highlighted");
    public static final Identifier EMPTY = kit("vanilla/empty");
    public static final Identifier CHANGED = kit("vanilla/changed");

    /**
     * Pixel sizes of the stock art. An OVERLAP value is how far a tab reaches back over the panel
     * edge, and HOTBAR_SLOT is the 20 px pitch between hotbar slots.
     */
    public static final int SLOT_SIZE = 18;
    public static final int CROSS_SIZE = 14;
    public static final int RESET_SIZE = 20;
    public static final int SWITCH_W = 28;
    public static final int SWITCH_KNOB_W = 10;
    public static final int SIDE_TAB_W = 35;
    public static final int SIDE_TAB_H = 27;
    public static final int SIDE_TAB_OVERLAP = 3;
    public static final int TOP_TAB_W = 26;
    public static final int TOP_TAB_H = 32;
    public static final int TOP_TAB_STEP = 27;
    public static final int TOP_TAB_OVERLAP = 4;
    public static final int HOTBAR_SLOT = 20;

    /**
     * Colours are ARGB with alpha in the top byte; ROW_HOVER is white at alpha 0x30, a faint wash
     * over a row.
     */
    public static final int TEXT = 0xFFFFFFFF;
    public static final int TEXT_DISABLED = 0xFFA0A0A0;
    public static final int TEXT_ON_PANEL = 0xFF404040;
    public static final int TEXT_LISTENING = 0xFFFFFF55; // yellow
    public static final int TEXT_DANGER = 0xFFFF5555; // red
    public static final int ROW_HOVER = 0x30FFFFFF;
    public static final int SWITCH_ON_TRACK = 0xFF60FF40;
    public static final int SWITCH_ON_KNOB = 0xFF90FF70;

    /** A control is live under a resting pointer or a focused key. */
    public static boolean hot(AbstractWidget w) {
        // Hover always counts. Focus counts only when the last input was the keyboard, so a button
        // focused by a mouse click does not stay lit once the pointer leaves.
        return w.isHovered()
                || (w.isFocused() && Minecraft.getInstance().getLastInputType().isKeyboard());
    }

    public static Identifier buttonSprite(boolean active, boolean hot, boolean pressed) {
        // The pressed state reuses the disabled face, and pressed or inactive wins over hot; for
        // example active, hot and pressed together give BUTTON_DISABLED.
        if (pressed || !active) return BUTTON_DISABLED;
        return hot ? BUTTON_HIGHLIGHTED : BUTTON;
    }

    public static void button(Gfx ctx, int x, int y, int w, int h, boolean active, boolean hot, boolean pressed) {
        GuiSprites.blit(ctx, buttonSprite(active, hot, pressed), x, y, w, h);
    }

    /** A lit button: tinted where the tint shows on the pack's button, else filled inside. */
    public static final int SWITCH_ON_FILL_TRACK = 0xFF1E5A14;
    /**
     * Fill colours for the fallback path, used when a tint would not read on the pack's art: a
     * dark green inside the track or button and a lighter green inside the knob.
     */
    public static final int SWITCH_ON_FILL_KNOB = 0xFF4FA03C;

    public static void buttonOn(Gfx ctx, int x, int y, int w, int h, boolean hot) {
        Identifier sprite = hot ? BUTTON_HIGHLIGHTED : BUTTON;
        // The tint is tested against the pack's sampled button colour, so a red pack button, which
        // would tint muddy, gets the inset fill instead.
        if (buttonTintShows()) {
            GuiSprites.blitTinted(ctx, sprite, x, y, w, h, SWITCH_ON_KNOB);
        } else {
            GuiSprites.blit(ctx, sprite, x, y, w, h);
            // The 2 px inset on every side leaves the sprite's own border showing around the green
            // fill.
            ctx.fill(x + 2, y + 2, x + w - 2, y + h - 2, SWITCH_ON_FILL_TRACK);
        }
    }

    /** Whether the tinted button comes out clearly greener than red. */
    private static boolean buttonTintShows() {
        // A tinted sprite is modelled as the pack colour times the tint. With a grey 0xFF808080
        // this gives r = 128*144/255 = 72 and g = 128, a gap of 56, so the tint is used. With
        // 0xFFC02020 it gives r = 108 and g = 32, so the fill is used.
        int c = multiply(PackColours.colour(PackColours.Surface.BUTTON), SWITCH_ON_KNOB);
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF;
        return g - r >= 40;
    }

    /** Centred and trimmed, so a long name stays inside a short button. */
    public static void buttonLabel(Gfx ctx, Font font, String label, int x, int y, int w, int h, int colour) {
        // Trimming to w - 8 keeps 4 px clear on each side. The text is centred across the width
        // and centred vertically as 8 px high. For w = 100, a 40 px label and h = 20, it lands at
        // x + 30, y + 6. The shadow is always on here.
        String s = Text.trim(font, label, w - 8);
        ctx.text(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, colour, true);
    }

    /** As above, in the ink this state has on the pack's own button. */
    public static void buttonLabel(Gfx ctx, Font font, String label, int x, int y, int w, int h, int colour,
            boolean active, boolean hot, boolean pressed) {
        // The ink is adjusted for the button face of this state. The shadow follows Text.shadow of
        // that ink, not a fixed true.
        int c = onButton(colour, active, hot, pressed);
        String s = Text.trim(font, label, w - 8);
        ctx.text(font, s, x + (w - font.width(s)) / 2, y + (h - 8) / 2, c, Text.shadow(c));
    }

    /** The pack's reading colour for a vanilla colour on its panel. */
    public static int onPanel(int colour) {
        // All the on* helpers share one route: PackColours.ink with a surface, which here is the
        // panel.
        return PackColours.ink(colour, PackColours.Surface.PANEL);
    }

    /** The vanilla panel-ink default, made correct on the pack's panel. */
    public static int textOnPanel() {
        return onPanel(TEXT_ON_PANEL);
    }

    /** Whether the active pack's panel reads in dark ink. */
    public static boolean darkPanel() {
        // True when Text.shadow says the panel colour wants no shadow, which this code takes to
        // mean the panel reads in dark ink.
        return !Text.shadow(PackColours.colour(PackColours.Surface.PANEL));
    }

    /** The same reading, on the pack's fields and popups. */
    public static int onTextField(int colour) {
        return PackColours.ink(colour, PackColours.Surface.TEXT_FIELD);
    }

    public static int onPopup(int colour) {
        return PackColours.ink(colour, PackColours.Surface.POPUP);
    }

    /** The pack's reading colour on the button face drawn for this state. */
    public static int onButton(int colour, boolean active, boolean hot, boolean pressed) {
        // PackColours.button takes the same three flags as buttonSprite, so the ink is measured on
        // the face that is actually drawn.
        return PackColours.ink(colour, PackColours.button(active, hot, pressed));
    }

    /** The cross at its 14px size. */
    public static void cross(Gfx ctx, int x, int y, boolean hot) {
        GuiSprites.blit(ctx, hot ? CROSS_HIGHLIGHTED : CROSS, x, y, CROSS_SIZE, CROSS_SIZE);
    }

    /** Checkboxes and radios draw at 17px. */
    public static final int CHECKBOX_SIZE = 17;

    public static void checkbox(Gfx ctx, int x, int y, boolean on, boolean hot) {
        // Four sprites, from on times hot; hot only picks the highlighted variant and never
        // changes the size.
        Identifier s = on
                ? (hot ? CHECKBOX_SELECTED_HIGHLIGHTED : CHECKBOX_SELECTED)
                : (hot ? CHECKBOX_HIGHLIGHTED : CHECKBOX);
        GuiSprites.blit(ctx, s, x, y, CHECKBOX_SIZE, CHECKBOX_SIZE);
    }

    /**
     * Same selection as checkbox, but with this mod's radio sprites at checkbox size.
     */
    public static void radio(Gfx ctx, int x, int y, boolean on, boolean hot) {
        Identifier s = on
                ? (hot ? RADIO_SELECTED_HIGHLIGHTED : RADIO_SELECTED)
                : (hot ? RADIO_HIGHLIGHTED : RADIO);
        GuiSprites.blit(ctx, s, x, y, CHECKBOX_SIZE, CHECKBOX_SIZE);
    }

    public static void toggleSwitch(Gfx ctx, int x, int y, boolean on, boolean hot) {
        Identifier track = hot ? SLIDER_HIGHLIGHTED : SLIDER;
        Identifier knob = hot ? SLIDER_HANDLE_HIGHLIGHTED : SLIDER_HANDLE;
        // The knob sits at the left when off and at the right end when on, at x + 28 - 10 = x +
        // 18.
        int kx = on ? x + SWITCH_W - SWITCH_KNOB_W : x;
        // Three paths: on with the fill fallback, on with tinting, or off with the plain sprites.
        if (on && !tintShows()) {
            // The tint would not show: draw the fills ourselves, and keep the sprites as the edges.
            GuiSprites.blit(ctx, track, x, y, SWITCH_W, CHECKBOX_SIZE);
            // The track fill stops at the knob's left edge kx, so only the run left of the knob is
            // green; with x = 0 it covers 2 to 18.
            ctx.fill(x + 2, y + 2, kx, y + CHECKBOX_SIZE - 2, SWITCH_ON_FILL_TRACK);
            GuiSprites.blit(ctx, knob, kx, y, SWITCH_KNOB_W, CHECKBOX_SIZE);
            // The knob fill is inset by only 1 px because the knob is narrower than the track.
            ctx.fill(kx + 1, y + 1, kx + SWITCH_KNOB_W - 1, y + CHECKBOX_SIZE - 1, SWITCH_ON_FILL_KNOB);
        } else if (on) {
            GuiSprites.blitTinted(ctx, track, x, y, SWITCH_W, CHECKBOX_SIZE, SWITCH_ON_TRACK);
            GuiSprites.blitTinted(ctx, knob, kx, y, SWITCH_KNOB_W, CHECKBOX_SIZE, SWITCH_ON_KNOB);
        } else {
            GuiSprites.blit(ctx, track, x, y, SWITCH_W, CHECKBOX_SIZE);
            GuiSprites.blit(ctx, knob, kx, y, SWITCH_KNOB_W, CHECKBOX_SIZE);
        }
    }

    /** Whether the tinted knob stands out from the tinted track on the pack's slider. */
    private static boolean tintShows() {
        // Both parts are modelled as tinted pack colours. A contrast ratio under 1.5 means the
        // knob would vanish into the track, and toggleSwitch then paints fills.
        int knob = multiply(PackColours.colour(PackColours.Surface.SLIDER_HANDLE), SWITCH_ON_KNOB);
        int track = multiply(PackColours.colour(PackColours.Surface.SLIDER), SWITCH_ON_TRACK);
        return Contrast.ratio(knob, track) >= 1.5;
    }

    private static int multiply(int a, int b) {
        // Multiplies channel by channel with truncating integer division: 255*255/255 = 255 and
        // 128*128/255 = 64. The alpha of both inputs is ignored and the result is forced opaque.
        int r = ((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255;
        int g = ((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255;
        int bb = (a & 0xFF) * (b & 0xFF) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | bb;
    }

    /** 255 unless the panels are set see-through; then the chosen opacity, 0-255. */
    public static int panelAlpha() {
        // The opacity is scaled by 2.55 and rounded, so 50 gives 128 and 100 gives 255.
        if (!Look.panelSeeThrough()) return 255;
        return Math.round(Look.panelOpacity() * 2.55f);
    }

    /** The colour the panel pieces are drawn tinted by; -1 draws them untinted. */
    private static int tint = -1;

    /**
     * Creative atlas geometry: the 195 by 136 background has borders 8 px at the top and 7 px at
     * the bottom and sides. A plain interior region starts at u = 100 and is 60 by 8 px, and a
     * side border strip starts at v = 20 and is 100 px tall.
     */
    private static final int CREATIVE_W = 195, CREATIVE_H = 136;
    private static final int PANEL_TOP = 8, PANEL_BOTTOM = 7, PANEL_SIDE = 7;
    private static final int PLAIN_U = 100, PLAIN_W = 60, PLAIN_H = 8;
    private static final int SIDE_V = 20, SIDE_H = 100;

    /**
     * Width of the creative track region, used for both its source and destination columns.
     */
    public static final int CREATIVE_SCROLLER_W = 14;

    /** The track's region in the creative atlas. */
    private static final int TRACK_U = 174, TRACK_V = 17, TRACK_H = 112;

    /** Our panel, tiled from the regions of the creative inventory's background. */
    public static void panel(Gfx ctx, int x, int y, int w, int h) {
        int alpha = panelAlpha();
        // The blur is requested only when the panel is see-through, before any piece is drawn.
        if (alpha < 255) Backdrop.blurOnce(ctx);
        tint = 0x00FFFFFF | (alpha << 24);
        // The finally restores -1 even if painting throws, so later drawCreative calls outside a
        // panel draw untinted.
        try {
            paintPanelPieces(ctx, x, y, w, h);
        } finally {
            tint = -1;
        }
    }

    private static void paintPanelPieces(Gfx ctx, int x, int y, int w, int h) {
        // r and b are the screen x of the right border and the screen y of the bottom border. u2 =
        // 188 and v2 = 129 are the matching atlas origins.
        int r = x + w - PANEL_SIDE, b = y + h - PANEL_BOTTOM;
        int u2 = CREATIVE_W - PANEL_SIDE, v2 = CREATIVE_H - PANEL_BOTTOM;

        // The four corners are copied whole from the atlas corners.
        drawCreative(ctx, x, y, 0, 0, PANEL_SIDE, PANEL_TOP);
        drawCreative(ctx, r, y, u2, 0, PANEL_SIDE, PANEL_TOP);
        drawCreative(ctx, x, b, 0, v2, PANEL_SIDE, PANEL_BOTTOM);
        drawCreative(ctx, r, b, u2, v2, PANEL_SIDE, PANEL_BOTTOM);

        // The top and bottom edges and the interior are tiled in 60 by 8 px pieces from the plain
        // region, and Math.min trims the last tile. For w = 150, r = x + 143, and px steps x + 7,
        // x + 67, x + 127 with widths 60, 60 and 16.
        for (int px = x + PANEL_SIDE; px < r; px += PLAIN_W) {
            int tw = Math.min(PLAIN_W, r - px);
            drawCreative(ctx, px, y, PLAIN_U, 0, tw, PANEL_TOP);
            drawCreative(ctx, px, b, PLAIN_U, v2, tw, PANEL_BOTTOM);
            for (int py = y + PANEL_TOP; py < b; py += PLAIN_H) {
                drawCreative(ctx, px, py, PLAIN_U, PANEL_TOP, tw, Math.min(PLAIN_H, b - py));
            }
        }

        // The left and right borders repeat the 100 px side strip down to b, with the last strip
        // trimmed.
        for (int py = y + PANEL_TOP; py < b; py += SIDE_H) {
            int th = Math.min(SIDE_H, b - py);
            drawCreative(ctx, x, py, 0, SIDE_V, PANEL_SIDE, th);
            drawCreative(ctx, r, py, u2, SIDE_V, PANEL_SIDE, th);
        }
    }

    private static void drawCreative(Gfx ctx, int x, int y, int u, int v, int w, int h) {
        if (tint == -1) {
            // 256 by 256 is the size of the whole atlas texture that u and v index into.
            GuiSprites.texture(ctx, CREATIVE, x, y, u, v, w, h, 256, 256);
        } else {
            GuiSprites.textureTinted(ctx, CREATIVE, x, y, u, v, w, h, 256, 256, tint);
        }
    }

    public static void slot(Gfx ctx, int x, int y) {
        GuiSprites.blit(ctx, SLOT, x, y, SLOT_SIZE, SLOT_SIZE);
    }

    public static void changed(Gfx ctx, int x, int y) {
        // A fixed 5 by 5 px marker drawn at the given corner.
        GuiSprites.blit(ctx, CHANGED, x, y, 5, 5);
    }

    public static void slotHighlight(Gfx ctx, int x, int y) {
        // Only the front half is drawn; callers that draw the stack between the halves use
        // slotHighlightBack and slotHighlightFront.
        slotHighlightFront(ctx, x, y);
    }

    /** Hover painting, in two halves: back behind the stack, front over it. */
    public static void slotHighlightBack(Gfx ctx, int x, int y) {
        // The 24 px highlight is offset by 3 px so it centres on the 18 px slot.
        GuiSprites.blit(ctx, SLOT_HIGHLIGHT_BACK, x - 3, y - 3, 24, 24);
    }

    public static void slotHighlightFront(Gfx ctx, int x, int y) {
        GuiSprites.blit(ctx, SLOT_HIGHLIGHT_FRONT, x - 3, y - 3, 24, 24);
    }

    /** The hotbar's selection frame around a slot. */
    public static void slotSelection(Gfx ctx, int x, int y) {
        // 24 by 23 px, the stock selection frame size, offset 3 px up and left.
        GuiSprites.blit(ctx, HOTBAR_SELECTION, x - 3, y - 3, 24, 23);
    }

    /** The item, with a badge item at half size over its bottom-right quarter. */
    public static void itemWithBadge(Gfx ctx, ItemStack item, ItemStack badge, int x, int y) {
        ctx.fakeItem(item, x, y);
        // An empty badge returns after the main item is drawn.
        if (badge.isEmpty()) return;
        ctx.pose().pushMatrix();
        // Translating to (x + 8, y + 8) and then scaling by half turns the badge's 16 px item into
        // 8 px in the bottom-right quarter. The push and pop keep the scale from leaking into
        // later drawing.
        ctx.pose().translate(x + 8, y + 8);
        ctx.pose().scale(0.5f, 0.5f);
        ctx.fakeItem(badge, 0, 0);
        ctx.pose().popMatrix();
    }

    public static void popup(Gfx ctx, int x, int y, int w, int h) {
        GuiSprites.blit(ctx, POPUP, x, y, w, h);
    }

    public static void tooltipBox(Gfx ctx, int x, int y, int w, int h) {
        VanillaCalls.tooltipBackground(ctx, x, y, w, h);
    }

    /** The in-world menus' own list art. */
    private static final Identifier INWORLD_LIST_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");
    private static final Identifier INWORLD_HEADER_SEPARATOR =
            Identifier.withDefaultNamespace("textures/gui/inworld_header_separator.png");
    private static final Identifier INWORLD_FOOTER_SEPARATOR =
            Identifier.withDefaultNamespace("textures/gui/inworld_footer_separator.png");

    /** A scrolled list's background with its header and footer separators. */
    public static void listFrame(Gfx ctx, int x, int y, int w, int h) {
        // A loaded level means the menu is over the world, and the in-world list art is used
        // instead of the title-screen art.
        boolean inWorld = Minecraft.getInstance().level != null;
        Identifier bg = inWorld ? INWORLD_LIST_BACKGROUND : Screen.MENU_BACKGROUND;
        VanillaCalls.menuBackgroundTexture(ctx, bg, x, y, w, h);
        // The 2 px separators sit just outside the list: one at y - 2 above it and one at y + h
        // below it, sampled from 32 by 2 px textures.
        GuiSprites.texture(
                ctx,
                inWorld ? INWORLD_HEADER_SEPARATOR : Screen.HEADER_SEPARATOR,
                x, y - 2, 0, 0, w, 2, 32, 2);
        GuiSprites.texture(
                ctx,
                inWorld ? INWORLD_FOOTER_SEPARATOR : Screen.FOOTER_SEPARATOR,
                x, y + h, 0, 0, w, 2, 32, 2);
    }

    public static void scroller(Gfx ctx, int x, int y, int h, double offset, double max, double visible) {
        // Nothing to scroll, nothing to draw.
        if (max <= 0) return;
        // The background spans the full height h, and the thumb is drawn over it.
        GuiSprites.blit(ctx, SCROLLER_BACKGROUND, x, y, SCROLLER_W, h);
        // The thumb height is the visible share of the content, kept between 32 px and h. For h =
        // 100, visible = 100 and max = 300 the share is 25, which is raised to 32.
        int thumb = (int) Math.max(32, Math.min(h, h * visible / (visible + max)));
        // offset/max is clamped to 0 to 1 and scales the free travel h - thumb. With the numbers
        // above and offset = 150 this gives 0.5 * 68 = 34.
        int thumbY = y + (int) Math.round((h - thumb) * Math.max(0, Math.min(1, offset / max)));
        GuiSprites.blit(ctx, SCROLLER, x, thumbY, SCROLLER_W, thumb);
    }

    public static final int SCROLLER_W = 6;

    /**
     * Height of top text tabs; paintColumns always draws the unselected overlay at this height.
     */
    public static final int TEXT_TAB_H = 24;

    /** A text tab; where the pack's tab has capped ends, a selected one is drawn under
     *  the unselected tab's top rows. */
    public static void textTab(Gfx ctx, int x, int y, int w, boolean selected, boolean hot) {
        Identifier sprite = selected
                ? (hot ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED)
                : (hot ? TAB_HIGHLIGHTED : TAB);
        // Only a selected tab looks up the caps, and it measures them from the unselected sprite
        // with the same hot state. TabCap.of can return null, which falls back to a plain blit.
        TabCap.Cap cap = selected ? TabCap.of(hot ? TAB_HIGHLIGHTED : TAB) : null;
        // The width has to hold both caps plus at least one middle column, or the column spans
        // would overlap.
        if (cap != null && w >= cap.left().length + cap.right().length + 1) {
            paintCappedTab(ctx, sprite, hot ? TAB_HIGHLIGHTED : TAB, cap, x, y, w, TEXT_TAB_H, 0);
        } else {
            GuiSprites.blit(ctx, sprite, x, y, w, TEXT_TAB_H);
        }
    }

    /** A selected text tab of any height, its caps offset by the cap's gap. */
    public static void textTabAtEdge(Gfx ctx, int x, int y, int w, int h, boolean hot) {
        // Always drawn as selected; the caps start cap.gap() below y instead of at y.
        Identifier sprite = hot ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED;
        TabCap.Cap cap = TabCap.of(hot ? TAB_HIGHLIGHTED : TAB);
        if (cap != null && w >= cap.left().length + cap.right().length + 1) {
            paintCappedTab(ctx, sprite, hot ? TAB_HIGHLIGHTED : TAB, cap, x, y, w, h, cap.gap());
        } else {
            GuiSprites.blit(ctx, sprite, x, y, w, h);
        }
    }

    /** How far below an edge tab's top its label belongs. */
    public static int textTabAtEdgeInside(boolean hot) {
        TabCap.Cap cap = TabCap.of(hot ? TAB_HIGHLIGHTED : TAB);
        // With no caps the label sits 2 px down; otherwise it sits below the gap plus the middle
        // run's overlay rows.
        return cap == null ? 2 : cap.gap() + cap.middle();
    }

    /** The middle run first, then each cap column with its own row count. */
    private static void paintCappedTab(Gfx ctx, Identifier selected, Identifier top,
            TabCap.Cap cap, int x, int y, int w, int h, int offset) {
        // Each cap array has one entry per column, and each entry is how many overlay rows that
        // column takes from the unselected sprite.
        int left = cap.left().length;
        int right = cap.right().length;
        // The middle run from x + left to x + w - right is done as one span with cap.middle()
        // rows; the per-column cap passes follow.
        paintColumns(ctx, selected, top, cap, x, y, w, h, offset, x + left, x + w - right, cap.middle());
        for (int i = 0; i < left; i++) {
            paintColumns(ctx, selected, top, cap, x, y, w, h, offset, x + i, x + i + 1, cap.left()[i]);
        }
        for (int i = 0; i < right; i++) {
            // Right columns are counted inward, so i = 0 is the rightmost column at x + w - 1.
            paintColumns(ctx, selected, top, cap, x, y, w, h, offset, x + w - 1 - i, x + w - i, cap.right()[i]);
        }
    }

    private static void paintColumns(Gfx ctx, Identifier selected, Identifier top,
            TabCap.Cap cap, int x, int y, int w, int h, int offset, int left, int right, int rows) {
        int edge = y + offset;
        if (rows > 0) {
            // The scissor limits the unselected sprite to this span's top rows. It is drawn at
            // edge - gap so that its gap rows lie above the edge.
            ctx.enableScissor(left, edge, right, edge + rows);
            GuiSprites.blit(ctx, top, x, edge - cap.gap(), w, TEXT_TAB_H);
            ctx.disableScissor();
        }
        // Below those rows, down to y + h, the selected sprite shows; it is blitted over the whole
        // tab but clipped to this span.
        ctx.enableScissor(left, edge + rows, right, y + h);
        GuiSprites.blit(ctx, selected, x, y, w, h);
        ctx.disableScissor();
    }

    /** A recipe-book side tab hanging off the panel's left edge. */
    public static void sideTab(Gfx ctx, int panelX, int y, boolean selected) {
        int panel = panelAlpha();
        // A see-through panel blurs first and then draws the tab with the panel alpha, so the tab
        // matches the panel it hangs from.
        if (panel < 255) {
            Backdrop.blurOnce(ctx);
            GuiSprites.blitTinted(ctx, selected ? SIDE_TAB_SELECTED : SIDE_TAB,
                    sideTabX(panelX, selected), y, SIDE_TAB_W, SIDE_TAB_H, 0x00FFFFFF | (panel << 24));
            return;
        }
        GuiSprites.blit(ctx, selected ? SIDE_TAB_SELECTED : SIDE_TAB,
                sideTabX(panelX, selected), y, SIDE_TAB_W, SIDE_TAB_H);
    }

    public static int sideTabX(int panelX, boolean selected) {
        // A selected tab starts at panelX - 32 and an unselected one 2 px further right; with
        // panelX = 100 that is 68 or 70.
        return panelX - SIDE_TAB_W + SIDE_TAB_OVERLAP + (selected ? 0 : 2);
    }

    /** The side tab's fixed left part; the column after it repeats. */
    private static final int SIDE_TAB_MID = SIDE_TAB_W - 19;

    public static void sideTextTab(Gfx ctx, int x, int right, int y, boolean selected) {
        sideTextTab(ctx, x, right, y, SIDE_TAB_H, selected);
    }

    /** A side tab stretched out to {@code right}, its halves cut from the sprite's top and bottom. */
    public static void sideTextTab(Gfx ctx, int x, int right, int y, int h, boolean selected) {
        Identifier sprite = selected ? SIDE_TAB_SELECTED : SIDE_TAB;
        // The usable sprite width is 35 px selected and 30 px unselected, which leaves tails of 19
        // and 14 px after the repeat column.
        final int end = selected ? SIDE_TAB_W : 30;
        int tail = end - SIDE_TAB_MID;
        int panel = panelAlpha();
        if (panel < 255) Backdrop.blurOnce(ctx);
        // A selected tab reaches 3 px past right, the overlap onto the panel.
        int to = selected ? right + SIDE_TAB_OVERLAP : right;
        // h is clamped to 12 to 27 and split into halves. For h = 20 the top 10 rows come from v =
        // 0 and the bottom 10 from v = 17, so a shorter tab keeps both of its edges.
        h = Math.max(12, Math.min(SIDE_TAB_H, h));
        int top = h / 2, bottom = h - top;
        for (int[] band : new int[][] {{0, y, top}, {SIDE_TAB_H - bottom, y + top, bottom}}) {
            int v = band[0], by = band[1], bh = band[2];
            tabRegion(ctx, sprite, panel, 0, v, x, by, SIDE_TAB_MID, bh);
            // The middle is stretched by repeating the one-pixel column at u = 16 up to where the
            // tail starts.
            for (int mx = x + SIDE_TAB_MID; mx < to - tail; mx++) {
                tabRegion(ctx, sprite, panel, SIDE_TAB_MID, v, mx, by, 1, bh);
            }
            // The tail is cut from u = 16 with width tail, so it ends at u = 35 when selected and
            // u = 30 when not.
            tabRegion(ctx, sprite, panel, SIDE_TAB_MID, v, to - tail, by, tail, bh);
        }
    }

    private static void tabRegion(Gfx ctx, Identifier sprite, int panel, int u, int v, int x, int y, int w, int h) {
        // Full opacity blits plainly; otherwise the region is drawn white-tinted with the panel
        // alpha.
        if (panel >= 255) {
            GuiSprites.blitRegion(ctx, sprite, SIDE_TAB_W, SIDE_TAB_H, u, v, x, y, w, h);
        } else {
            GuiSprites.blitRegionTinted(ctx, sprite, SIDE_TAB_W, SIDE_TAB_H, u, v, x, y, w, h, 0x00FFFFFF | (panel << 24));
        }
    }

    public static final Identifier CREATIVE_SCROLLER = mc("container/creative_inventory/scroller");
    public static final Identifier CREATIVE_SCROLLER_DISABLED = mc("container/creative_inventory/scroller_disabled");

    /** The creative inventory's scroller: a track with fixed caps and a stretched middle. */
    public static void creativeScroller(Gfx ctx, int x, int y, int h, double offset, double max) {
        // TrackCaps.of measures the heights of the track's fixed top and bottom caps inside the
        // creative atlas region.
        TrackCaps.Caps caps = TrackCaps.of(CREATIVE, TRACK_U, TRACK_V, CREATIVE_SCROLLER_W, TRACK_H);
        int top = caps.top(), bottom = caps.bottom();
        // If both caps do not fit, h is split between them and the stretched middle is dropped.
        if (top + bottom > h) { top = h / 2; bottom = h - top; }
        drawCreative(ctx, x, y, TRACK_U, TRACK_V, CREATIVE_SCROLLER_W, top);
        // srcMid uses the unclamped caps, so the middle is always sampled from the atlas region
        // between the real caps and stretched to mid.
        int mid = h - top - bottom, srcMid = TRACK_H - caps.top() - caps.bottom();
        if (mid > 0 && srcMid > 0) {
            GuiSprites.textureScaled(ctx, CREATIVE, x, y + top, CREATIVE_SCROLLER_W, mid,
                    TRACK_U, TRACK_V + caps.top(), CREATIVE_SCROLLER_W, srcMid, 256, 256);
        }
        // The bottom cap is cut from the end of the source region, so clamping keeps its last
        // rows.
        drawCreative(ctx, x, y + h - bottom, TRACK_U, TRACK_V + TRACK_H - bottom, CREATIVE_SCROLLER_W, bottom);
        // The 15 px thumb moves inside a 1 px inset over h - 17 px of travel. For h = 112 and
        // offset = max/2 this is round(95 * 0.5) = 48, giving y + 49. With max of 0 or less the
        // thumb stays at the top.
        int thumbY = y + 1 + (max <= 0 ? 0 : (int) Math.round((h - 17) * Math.max(0, Math.min(1, offset / max))));
        // Nothing to scroll shows the disabled thumb, where the plain scroller returns without
        // drawing.
        GuiSprites.blit(ctx, max <= 0 ? CREATIVE_SCROLLER_DISABLED : CREATIVE_SCROLLER, x + 1, thumbY, 12, 15);
    }

    /** Where a side tab's icon goes. */
    public static int sideTabIconX(int panelX, boolean selected) {
        // The icon sits 9 px right of the tab's left edge, so it follows the 2 px shift of
        // unselected tabs.
        return sideTabX(panelX, selected) + 9;
    }

    /** A creative top tab widened to {@code w} by repeating its middle column. */
    public static void topTextTab(Gfx ctx, int x, int panelY, int w, boolean first, boolean selected) {
        // The first column uses the _1 sprite and every other column uses _2.
        Identifier sprite = mc("container/creative_inventory/tab_top_"
                + (selected ? "selected" : "unselected") + "_"
                + (first ? 1 : 2));
        // The tab rises 32 - 4 = 28 px above panelY so that its bottom 4 px overlap the panel.
        int y = panelY - TOP_TAB_H + TOP_TAB_OVERLAP;
        // Half of the 26 px sprite is kept as each cap. For w = 40, end = x + 27: columns x + 13
        // to x + 26 repeat u = 13, and the right half fills x + 27 to x + 40. A width under 26 is
        // drawn at 26.
        int cap = TOP_TAB_W / 2;
        int end = x + Math.max(w, TOP_TAB_W) - cap;
        GuiSprites.blitRegion(ctx, sprite, TOP_TAB_W, TOP_TAB_H, 0, 0, x, y, cap, TOP_TAB_H);
        for (int mx = x + cap; mx < end; mx++) {
            GuiSprites.blitRegion(ctx, sprite, TOP_TAB_W, TOP_TAB_H, cap, 0, mx, y, 1, TOP_TAB_H);
        }
        GuiSprites.blitRegion(ctx, sprite, TOP_TAB_W, TOP_TAB_H, cap, 0, end, y, TOP_TAB_W - cap, TOP_TAB_H);
    }

    /** Creative's own top tab for a column, clamped to its seven sprites. */
    public static void topTab(Gfx ctx, int x, int panelY, int col, boolean selected) {
        // col + 1 is clamped to 1 to 7, so column 0 uses _1, column 9 uses _7 and a negative
        // column uses _1.
        int n = Math.max(1, Math.min(7, col + 1));
        String kind = selected ? "selected" : "unselected";
        GuiSprites.blit(ctx, mc("container/creative_inventory/tab_top_" + kind + "_" + n),
                x, panelY - TOP_TAB_H + TOP_TAB_OVERLAP, TOP_TAB_W, TOP_TAB_H);
    }

    /** The width of a hotbar with this many slots. */
    public static int hotbarWidth(int slots) {
        // Body plus the 2 px end, matching what hotbar draws: 9 slots gives 183.
        return slots * HOTBAR_SLOT + 3;
    }

    /** A stock hotbar cut to any slot count: the body, then its right end. */
    public static void hotbar(Gfx ctx, int x, int y, int slots) {
        // The body is cut from the left of the 182 px sprite, slots * 20 + 1 px wide, and the 2 px
        // right end from u = 180 is placed after it. For 4 slots the body is 81 px and the end
        // covers x + 81 to x + 83.
        int body = slots * HOTBAR_SLOT + 1;
        GuiSprites.blitRegion(ctx, HOTBAR, 182, 22, 0, 0, x, y, body, 22);
        GuiSprites.blitRegion(ctx, HOTBAR, 182, 22, 180, 0, x + body, y, 2, 22);
    }

    /** The selection frame over hotbar slot {@code i}. */
    public static void hotbarSelection(Gfx ctx, int x, int y, int i) {
        // Slot i's frame starts at x - 1 + 20i, one pixel up and left of the hotbar's edge.
        GuiSprites.blit(ctx, HOTBAR_SELECTION, x - 1 + i * HOTBAR_SLOT, y - 1, 24, 23);
    }

    /// An id in vanilla's namespace.
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /// An id in our own namespace.
    private static Identifier kit(String path) {
        return Identifier.fromNamespaceAndPath("telrario_common", path);
    }

    /** Overloads taking the raw extractor. */
    @Deprecated
    public static void button(GuiGraphicsExtractor ctx,
            int x, int y, int w, int h, boolean active, boolean hot, boolean pressed) {
        // Each deprecated overload only wraps the extractor with ExtractorGfx.of and calls the Gfx
        // method of the same shape.
        button(ExtractorGfx.of(ctx), x, y, w, h, active, hot, pressed);
    }

    @Deprecated
    public static void buttonLabel(GuiGraphicsExtractor ctx,
            Font font, String label, int x, int y, int w, int h, int colour) {
        buttonLabel(ExtractorGfx.of(ctx), font, label, x, y, w, h, colour);
    }

    @Deprecated
    public static void buttonLabel(GuiGraphicsExtractor ctx,
            Font font, String label, int x, int y, int w, int h,
            int colour, boolean active, boolean hot, boolean pressed) {
        buttonLabel(ExtractorGfx.of(ctx), font, label, x, y, w, h, colour, active, hot, pressed);
    }

    @Deprecated
    public static void cross(GuiGraphicsExtractor ctx, int x, int y, boolean hot) {
        cross(ExtractorGfx.of(ctx), x, y, hot);
    }

    @Deprecated
    public static void checkbox(GuiGraphicsExtractor ctx, int x, int y, boolean on, boolean hot) {
        checkbox(ExtractorGfx.of(ctx), x, y, on, hot);
    }

    @Deprecated
    public static void radio(GuiGraphicsExtractor ctx, int x, int y, boolean on, boolean hot) {
        radio(ExtractorGfx.of(ctx), x, y, on, hot);
    }

    @Deprecated
    public static void toggleSwitch(GuiGraphicsExtractor ctx, int x, int y, boolean on, boolean hot) {
        toggleSwitch(ExtractorGfx.of(ctx), x, y, on, hot);
    }

    @Deprecated
    public static void panel(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        panel(ExtractorGfx.of(ctx), x, y, w, h);
    }

    @Deprecated
    public static void slot(GuiGraphicsExtractor ctx, int x, int y) {
        slot(ExtractorGfx.of(ctx), x, y);
    }

    @Deprecated
    public static void slotHighlight(GuiGraphicsExtractor ctx, int x, int y) {
        slotHighlight(ExtractorGfx.of(ctx), x, y);
    }

    @Deprecated
    public static void slotHighlightBack(GuiGraphicsExtractor ctx, int x, int y) {
        slotHighlightBack(ExtractorGfx.of(ctx), x, y);
    }

    @Deprecated
    public static void slotHighlightFront(GuiGraphicsExtractor ctx, int x, int y) {
        slotHighlightFront(ExtractorGfx.of(ctx), x, y);
    }

    @Deprecated
    public static void slotSelection(GuiGraphicsExtractor ctx, int x, int y) {
        slotSelection(ExtractorGfx.of(ctx), x, y);
    }

    @Deprecated
    public static void itemWithBadge(GuiGraphicsExtractor ctx, ItemStack item,
            ItemStack badge, int x, int y) {
        itemWithBadge(ExtractorGfx.of(ctx), item, badge, x, y);
    }

    @Deprecated
    public static void popup(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        popup(ExtractorGfx.of(ctx), x, y, w, h);
    }

    @Deprecated
    public static void tooltipBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        tooltipBox(ExtractorGfx.of(ctx), x, y, w, h);
    }

    @Deprecated
    public static void changed(GuiGraphicsExtractor ctx, int x, int y) {
        changed(ExtractorGfx.of(ctx), x, y);
    }

    @Deprecated
    public static void listFrame(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
        listFrame(ExtractorGfx.of(ctx), x, y, w, h);
    }

    @Deprecated
    public static void scroller(GuiGraphicsExtractor ctx, int x, int y, int h,
            double offset, double max, double visible) {
        scroller(ExtractorGfx.of(ctx), x, y, h, offset, max, visible);
    }

    @Deprecated
    public static void textTab(GuiGraphicsExtractor ctx, int x, int y, int w, boolean selected, boolean hot) {
        textTab(ExtractorGfx.of(ctx), x, y, w, selected, hot);
    }

    @Deprecated
    public static void textTabAtEdge(GuiGraphicsExtractor ctx, int x, int y, int w, int h, boolean hot) {
        textTabAtEdge(ExtractorGfx.of(ctx), x, y, w, h, hot);
    }

    @Deprecated
    public static void sideTab(GuiGraphicsExtractor ctx, int panelX, int y, boolean selected) {
        sideTab(ExtractorGfx.of(ctx), panelX, y, selected);
    }

    @Deprecated
    public static void sideTextTab(GuiGraphicsExtractor ctx, int x, int right, int y, boolean selected) {
        // This overload reaches the default-height variant, which clamps to the full 27 px side
        // tab.
        sideTextTab(ExtractorGfx.of(ctx), x, right, y, selected);
    }

    @Deprecated
    public static void creativeScroller(GuiGraphicsExtractor ctx, int x, int y, int h, double offset, double max) {
        creativeScroller(ExtractorGfx.of(ctx), x, y, h, offset, max);
    }

    @Deprecated
    public static void topTab(GuiGraphicsExtractor ctx, int x, int panelY, int col, boolean selected) {
        topTab(ExtractorGfx.of(ctx), x, panelY, col, selected);
    }

    @Deprecated
    public static void topTextTab(GuiGraphicsExtractor ctx, int x, int panelY, int w, boolean first, boolean selected) {
        topTextTab(ExtractorGfx.of(ctx), x, panelY, w, first, selected);
    }

    @Deprecated
    public static void hotbar(GuiGraphicsExtractor ctx, int x, int y, int slots) {
        hotbar(ExtractorGfx.of(ctx), x, y, slots);
    }

    @Deprecated
    public static void hotbarSelection(GuiGraphicsExtractor ctx, int x, int y, int i) {
        hotbarSelection(ExtractorGfx.of(ctx), x, y, i);
    }
}
