package com.brivezo.client.gui;

import com.telrario.common.platform.SiteLinks;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.TextField;

import java.net.URI;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Layout and drawing helpers the share screens have in common.
 */
abstract class ShareScreen extends KitScreen {

    protected ShareScreen(Component title, Screen parent) {
        super(title, parent);
    }

    @Override
    protected int maxContentWidth() {
        return 640;
    }

    /** The navigation column: nine twentieths of the content, at least 150 wide,
     *  leaving 160 for the rest where it can. */
    @Override
    protected int navWidth(int cw) {
        // Nine twentieths of the content, but at least 150, which wins over leaving 160. For cw
        // 640 the result is 288; for cw 250 it is 150, leaving the rest only 100.
        return Math.max(150, Math.min(cw - 160, cw * 9 / 20));
    }

    // Shortcuts onto the kit's look, palette and spacing.
    protected Look look() { return look; }
    protected int cGood() { return KitStyle.good(); }
    protected int cBad() { return KitStyle.bad(); }
    protected int pad() { return KitFrame.inset(look); }
    /**
     * Content starts 13 below the panel's top edge.
     */
    protected int top() { return panelTop + 13; }

    protected void columnPanel(Gfx ctx) {
        // A column width of zero means there is no column, so no panel is drawn.
        if (navW > 0)
            KitFrame.panel(ctx, look, navX, panelTop, navW, panelBottom - panelTop);
    }

    /** A small caption in the kit's treatment.
     *  @return the y just below the caption */
    protected int caption(Gfx ctx, Component text, int x, int y, int w) {
        KitFrame.caption(ctx, font, look, text, x, y, w);
        return y + 14;
    }

    /** Where the cursor is now, for a fact to ask whether the whole of it showed. */
    protected int hoverX = -1;
    protected int hoverY = -1;

    /**
     * One fact on its own line: an icon, then the text trimmed to fit.
     *
     * @return the y just below the line
     */
    protected int fact(Gfx ctx, Icons.Icon ic, String text, int x, int y, int max, int color) {
        ic.draw(ctx, x, y);
        // 20 is kept for the icon and its spacing.
        String shown = Text.trim(font, text, max - 20);
        ctx.text(font, shown, x + 20, y + 4, color, shadow());
        // A trimmed fact shows in full on hover.
        if (!shown.equals(text) && hoverX >= x && hoverX < x + max && hoverY >= y && hoverY < y + 18)
            ctx.setTooltipForNextFrame(font, Component.literal(text), hoverX, hoverY);
        return y + 18;
    }

    /** Every line of a wrapped text; with no context it only measures.
     *  @return the y after the last line */
    protected int wrap(Gfx ctx, String text, int x, int y, int max, int color) {
        for (String line : Text.wrap(font, text, max)) {
            // A null context draws nothing and only advances y.
            if (ctx != null) ctx.text(font, line, x, y, color, shadow());
            y += Text.lineStep(font);
        }
        return y;
    }

    /** As {@link #wrap}, but let in no line that falls off the bottom, and mark
     *  the last one drawn when the text had to be cut. */
    protected int wrapFit(Gfx ctx, String text, int x, int y, int max, int bottom, int color) {
        List<String> lines = Text.wrap(font, text, max);
        int step = Text.lineStep(font);
        int i = 0;
        // A line is drawn only if its bottom stays at or above the bottom edge.
        while (i < lines.size() && y + step <= bottom) {
            String line = lines.get(i);
            // When more lines remain and the next one would not fit, this one ends in an ellipsis.
            // With step 10 and bottom 100, a line at 80 has no mark, and one at 90 gets it.
            if (i < lines.size() - 1 && y + step * 2 > bottom) line = Text.trim(font, line + " …", max);
            ctx.text(font, line, x, y, color, shadow());
            y += step;
            i++;
        }
        // Counts only the lines drawn; cut lines add no height.
        return y;
    }

    /** Trims a string to a width in the screen's font. */
    protected String trim(String text, int max) {
        return Text.trim(font, text, max);
    }

    protected static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** A button of the kit, so every button in a share screen is one. */
    protected KitButton.Builder btn(Component label, java.util.function.Consumer<KitButton> onPress) {
        return KitButton.builder(look, label, onPress);
    }

    /** A field of the kit. */
    protected TextField textField(int x, int y, int w, int h, Component hint) {
        return new TextField(font, look, x, y, w, h, hint, false);
    }

    // The copy/open pair every link-bearing screen carries, laid out one way.

    /** The width one link button takes, its label and icon and the room between,
     *  measured against every word its two faces can say. */
    protected int linkButtonWidth(String copyLabel, String openLabel) {
        int labels = Math.max(font.width(Component.translatable(copyLabel)),
                font.width(Component.translatable(openLabel)));
        labels = Math.max(labels, font.width(Component.translatable("buildprint.share.copied")));
        // The widest of three labels plus 23. The "copied" label is included because the copy
        // button switches to it after a press.
        return labels + 8 + 15;
    }

    /** The width the pair wants side by side. */
    protected int linkButtonsWidth(String copyLabel, String openLabel) {
        return 2 * linkButtonWidth(copyLabel, openLabel) + 4;
    }

    /**
     * Copy to clipboard and open in the browser, side by side when they fit and
     * one over the other when they do not.
     *
     * @return the height the buttons take
     */
    protected int linkButtons(int x, int y, int w, java.util.function.Supplier<String> url,
                              String copyLabel, String openLabel) {
        // The buttons stack when the width is less than both buttons plus their 4-pixel gap.
        boolean stacked = w < linkButtonsWidth(copyLabel, openLabel);
        int colW = stacked ? w : (w - 4) / 2;
        // Read once for the enabled state and tooltips; presses read the supplier again, so they
        // use its value at that time.
        String link = url.get();
        // The copy button confirms in place.
        KitButton copy = addRenderableWidget(
                btn(Component.translatable(copyLabel), b -> {
                    String u = url.get();
                    // A press with no link does nothing.
                    if (u == null) return;
                    Minecraft.getInstance().keyboardHandler.setClipboard(u);
                    // The button keeps the "copied" label and check icon for as long as it exists.
                    b.setMessage(Component.translatable("buildprint.share.copied"));
                    b.icon(Icons.CHECK_BUTTON);
                }).bounds(x, y, colW, 20).build()
                .icon(Icons.COPY_BUTTON));
        KitButton open = addRenderableWidget(
                btn(Component.translatable(openLabel), b -> {
                    String u = url.get();
                    // The tagged link goes through the game's link confirmation, which returns
                    // here. URI.create throws on a malformed link.
                    if (u != null) ConfirmLinkScreen.confirmLinkNow(this, URI.create(SiteLinks.tag(u, "in-game", "buildprint")));
                }).bounds(stacked ? x : x + colW + 4, stacked ? y + 20 + 4 : y,
                        stacked ? w : w - colW - 4, 20).build()
                .icon(Icons.OPEN_BUTTON));
        copy.active = open.active = link != null;
        if (link != null) {
            copy.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(link)));
            open.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(link)));
        }
        // Stacked takes 20 + 4 + 20 = 44.
        return stacked ? 20 + 4 + 20 : 20;
    }

}
