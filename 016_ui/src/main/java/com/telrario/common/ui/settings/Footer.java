package com.telrario.common.ui.settings;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.vanilla.PopupList;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The bottom band of a settings screen: one row of buttons, the leading ones on the left and
 * the trailing ones, ending with Done, on the right.
 */
final class Footer {

    /**
     * Holds the left group first, then the right group ending with Done; layoutButtons relies on
     * the first leftCount entries being the left group.
     */
    final List<Controls.Btn> buttons = new ArrayList<>();
    /** The accent and mode buttons, kept to paint their content on top. */
    private Controls.Btn colorButton;

    private Controls.Btn modeButton;

    /** The settings dialog's footer: the settings' optional buttons plus the look controls. */
    Footer(Screen owner, Settings settings, Look look, Font font, Layout l, PopupList popup,
           Runnable relook, Runnable done) {
        List<Controls.Btn> leading = new ArrayList<>();
        List<Controls.Btn> trailing = new ArrayList<>();
        for (Settings.FooterButton fb : settings.footer) {
            // Built at zero position and width; layoutButtons sizes and places every button
            // afterwards.
            leading.add(new Controls.Btn(look, 0, 0, 0, 20, fb.label(), () -> fb.action().accept(owner)));
        }
        // Support sits on the right, beside Done.
        if (settings.supportUrl != null) {
            Controls.Btn support = new Controls.Btn(look, 0, 0, 0, 20, t("support"),
                    () -> ConfirmLinkScreen.confirmLinkNow(owner, URI.create(settings.supportUrl)));
            support.icon = Icons.HEART_BUTTON;
            trailing.add(support);
        }
        build(look, font, l.house, l.footerX, l.footerY, l.footerW, leading, trailing, popup, relook, done,
                true);
    }

    /** Raw footer for screens that build their own rows: no look controls. */
    Footer(Look look, Font font, boolean house, int x, int footerY, int w, List<? extends Controls.Btn> left,
           List<? extends Controls.Btn> right, PopupList popup, Runnable relook, Runnable done) {
        // Copied so that appending Done never changes the caller's lists.
        build(look, font, house, x, footerY, w, new ArrayList<>(left), new ArrayList<>(right), popup, relook,
                done, false);
    }

    /** Appends the Done button and lays every button out on the row. */
    private void build(Look look, Font font, boolean house, int x, int footerY, int w, List<Controls.Btn> left,
                       List<Controls.Btn> right, PopupList popup, Runnable relook, Runnable done,
                       boolean trio) {
        if (trio) {
            addLookControls(look, house, left, popup, relook);
        }
        // Done is always appended last, so the right-to-left pass puts it at the far right edge.
        right.add(new Controls.Btn(look, 0, 0, 0, 20, CommonComponents.GUI_DONE, done));
        buttons.addAll(left);
        buttons.addAll(right);
        // right.getLast() is always the Done button just added, which gets the wider 70-pixel
        // minimum.
        layoutButtons(font, x, footerY, w, left.size(), right.getLast());
    }

    /** The look button, and in the house look also the accent and mode buttons, in that order. */
    private void addLookControls(Look look, boolean house, List<Controls.Btn> left, PopupList popup,
                                 Runnable relook) {
        Controls.Btn look2 = new Controls.Btn(look, 0, 0, 0, 20, t("look", look.displayName()), () -> {
            Look.set(look.next());
            relook.run();
        });
        look2.setTooltip(Tooltip.create(t("look.tip")));
        left.add(look2);
        if (house) {
            // Set only in the house look; decorate skips both buttons while they are null.
            colorButton = colorButton(look, popup);
            left.add(colorButton);
            // No caption: decorate paints the sun or moon glyph centered on this square button.
            modeButton = new Controls.Btn(look, 0, 0, 0, 20, Component.empty(), () -> Look.setMode(Look.mode().next()));
            modeButton.square = true;
            modeButton.setTooltip(Tooltip.create(t("mode.tip", Look.mode().displayName())));
            left.add(modeButton);
        }
    }

    private static Controls.Btn colorButton(Look look, PopupList popup) {
        List<PopupList.Item> items = new ArrayList<>();
        for (int i = 0; i < Look.ACCENTS.length; i++) {
            items.add(new PopupList.Item(Component.translatable("color.minecraft." + Look.ACCENT_NAMES[i]), null,
                    Look.ACCENTS[i]));
        }
        // A one-element holder, because the press handler must reach the button it belongs to
        // before construction has finished.
        Controls.Btn[] self = new Controls.Btn[1];
        self[0] = new Controls.Btn(look, 0, 0, 0, 20, t("color"), () -> {
            // A second press while the list is open closes it instead of reopening it.
            if (popup.isOpen()) {
                popup.close();
                return;
            }
            // Falls back to the first accent when the current one is not in ACCENTS; if several
            // entries match, the last one wins.
            int now = 0;
            for (int i = 0; i < Look.ACCENTS.length; i++) {
                if (Look.ACCENTS[i] == Look.accent()) {
                    now = i;
                }
            }
            Controls.Btn b = self[0];
            popup.open(b.getX(), b.getY(), b.getWidth(), b.getHeight(), items, now,
                    picked -> Look.setAccent(Look.ACCENTS[picked]));
        });
        // A gap for the swatch decorate() paints, then the caption.
        self[0].setMessage(Component.literal("   ").append(t("color")));
        self[0].setTooltip(Tooltip.create(t("color.tip")));
        return self[0];
    }

    /** Sizes the footer buttons to their caption, shrinking them to fit, then lays them out in one row. */
    private void layoutButtons(Font font, int x, int footerY, int w, int leftCount, Controls.Btn done) {
        int n = buttons.size();
        int total = 0;
        int[] ws = new int[n];
        for (int i = 0; i < n; i++) {
            Controls.Btn b = buttons.get(i);
            // Square buttons are 20 wide. Others get caption width plus 16 of padding, plus 14
            // with an icon, but at least 70 for Done and 40 otherwise: a 50-wide caption with an
            // icon gives 80.
            ws[i] = b.square ? 20
                    : Math.max(b == done ? 70 : 40, font.width(b.getMessage()) + 16 + (b.icon != null ? 14 : 0));
            total += ws[i];
        }
        // Leaves 4 pixels between neighbours and 8 in all: w = 300 with 5 buttons gives 300 - 16 -
        // 8 = 276.
        int avail = w - 4 * (n - 1) - 8;
        if (total > avail) {
            for (int i = 0; i < n; i++) {
                // Proportional shrink, floored at 24, so many narrow buttons can still overrun
                // avail: with total 400 and avail 276, a 100-wide button becomes 69.
                ws[i] = Math.max(24, ws[i] * avail / total);
            }
        }
        // The left group hugs the left edge, the rest hug the right, whatever the width.
        int x2 = x;
        for (int i = 0; i < leftCount; i++) {
            buttons.get(i).setRectangle(ws[i], 20, x2, footerY);
            x2 += ws[i] + 4;
        }
        // Walks back from the right edge, so the last button ends exactly at x + w.
        x2 = x + w;
        for (int i = n - 1; i >= leftCount; i--) {
            x2 -= ws[i];
            buttons.get(i).setRectangle(ws[i], 20, x2, footerY);
            x2 -= 4;
        }
    }

    void decorate(Gfx ctx) {
        if (colorButton != null) {
            // An 8x8 swatch, 6 pixels in and centered vertically, inside a 1-pixel outline; the
            // three leading spaces in the caption leave room for it.
            int cx = colorButton.getX() + 6;
            int cy = colorButton.getY() + (colorButton.getHeight() - 8) / 2;
            ctx.fill(cx - 1, cy - 1, cx + 9, cy + 9, House.OUTLINE);
            ctx.fill(cx, cy, cx + 8, cy + 8, House.accent());
        }
        if (modeButton != null) {
            // The switch has no default, so a new mode constant fails to compile until it gets a
            // glyph here.
            Icons.Icon glyph = switch (Look.mode()) {
                case LIGHT -> Icons.SUN;
                case DARK -> Icons.MOON;
            };
            glyph.draw(ctx, modeButton.getX() + (modeButton.getWidth() - glyph.w()) / 2,
                    modeButton.getY() + (modeButton.getHeight() - glyph.h()) / 2);
            // Rebuilt on every paint so that the tooltip names the mode set by the latest press.
            modeButton.setTooltip(Tooltip.create(t("mode.tip", Look.mode().displayName())));
        }
    }

    /** A translated line for the settings dialog; the key sits under {@code telrario_common.settings}. */
    private static Component t(String key, Object... args) {
        return Component.translatable("telrario_common.settings." + key, args);
    }
}
