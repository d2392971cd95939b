/*
 * Holds an autocomplete dropdown tied to one edit box at a time. update stores the box, the pick
 * callback and a fresh suggestion list taken from the setting's suggest function, and selects the
 * first row. draw paints the list just under the box, in the house style or as a vanilla popup,
 * and highlights the selected and hovered rows. The mouse and key handlers move the selection or
 * pick a row. The dropdown counts as open only while a box is set, the list is non-empty and the
 * box itself is visible.
 */
package com.telrario.common.ui.settings;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Boxes;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.item.ItemStack;

/**
 * The dropdown a {@link Suggestions}-backed value box opens, drawn under the box. Each row shows
 * the suggestion's name, its value right-aligned, and optionally an item icon.
 */
final class SuggestBox {

    /**
     * With INSET 5 above and below, three suggestions make a panel 3 * 18 + 10 = 64 pixels tall
     * (see h).
     */
    private static final int ROW_H = 18;
    private static final int INSET = 5;
    private static final int TEXT_PAD = 4;

    private EditBox field;
    /** The shown rows, captured at {@link #update}. */
    private List<Suggestions.Suggestion> shown = List.of();
    /**
     * Index into shown of the keyboard-selected row; update resets it to 0 and keyPressed wraps it
     * at both ends.
     */
    private int chosen;
    private Consumer<String> pick;
    /**
     * Whether rows leave room for an item icon; set again on every update.
     */
    private boolean items;

    /** Recompute the suggestions for the box's current text; a failing source shows none. */
    void update(EditBox field, Setting s, boolean items, Consumer<String> pick) {
        this.field = field;
        this.items = items;
        this.pick = pick;
        List<Suggestions.Suggestion> next;
        // A suggest source that throws leaves the list empty, and an empty list keeps visible()
        // false, so the dropdown just stays shut.
        try {
            next = s.suggest.apply(field.getValue());
        } catch (RuntimeException e) {
            next = List.of();
        }
        this.shown = next;
        // The list may have changed, so the selection goes back to the top row.
        this.chosen = 0;
    }

    void hide() {
        // Clearing the box alone already makes visible() false; the list is emptied too.
        this.field = null;
        this.shown = List.of();
    }

    boolean visible() {
        return field != null && !shown.isEmpty() && VanillaCalls.visible(field);
    }

    EditBox field() {
        return field;
    }

    private int x() {
        return field.getX();
    }

    private int y() {
        // Just under the box.
        return Boxes.bottom(field) + 1;
    }

    private int w() {
        return field.getWidth();
    }

    private int h() {
        return shown.size() * ROW_H + INSET * 2;
    }

    void draw(Gfx ctx, boolean house, int mouseX, int mouseY) {
        if (!visible()) {
            return;
        }
        ctx.nextStratum();
        Font font = Minecraft.getInstance().font;
        int x = x();
        int y = y();
        int w = w();
        if (house) {
            House.panel(ctx, x, y, w, h());
        } else {
            Vanilla.popup(ctx, x, y, w, h());
        }
        // -1 when the pointer is not over a row, so only the keyboard selection is lit.
        int hover = rowAt(mouseX, mouseY);
        for (int i = 0; i < shown.size(); i++) {
            Suggestions.Suggestion s = shown.get(i);
            int rowTop = y + INSET + i * ROW_H;
            if (i == chosen || i == hover) {
                ctx.fill(x + INSET, rowTop, x + w - INSET, rowTop + ROW_H, house ? House.accent() : 0x30FFFFFF);
            }
            int px = x + INSET + TEXT_PAD;
            if (items && s.icon() != null) {
                ItemStack stack = icon(s);
                if (!stack.isEmpty()) {
                    ctx.fakeItem(stack, px, rowTop + 1);
                }
                // The name moves right even when the icon resolves to an empty stack, so names in
                // an icon list stay lined up.
                px += 19;
            }
            // A highlighted row on the house panel draws its text in white over the accent.
            boolean lit = house && (i == chosen || i == hover);
            int ink = lit ? 0xFFFFFFFF : house ? House.TEXT : Vanilla.onPopup(0xFFFFFFFF);
            int dim = lit ? 0xFFE0E0E0 : house ? House.TEXT_DIM : Vanilla.onPopup(0xFFA0A0A0);
            boolean shadow = house ? House.SHADOW || lit : Text.shadow(ink);
            // The value is right-aligned and capped at half the row, so it cannot swallow the name.
            String value = s.value();
            // The value may take at most half of the space between px and the right padding. With
            // 100 pixels there, it gets at most 50. The name then fills what is left, less a
            // 6-pixel gap.
            int valueW = Math.min(font.width(value), (x + w - INSET - TEXT_PAD - px) / 2);
            String valueText = Text.trim(font, value, valueW);
            ctx.text(font, valueText, x + w - INSET - TEXT_PAD - font.width(valueText), rowTop + 5, dim, shadow);
            ctx.text(
                    font,
                    Text.trim(font, s.name().getString(), x + w - INSET - TEXT_PAD - 6 - font.width(valueText) - px),
                    px,
                    rowTop + 5,
                    ink,
                    shadow);
        }
    }

    private static ItemStack icon(Suggestions.Suggestion s) {
        try {
            return s.icon().get();
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    private int rowAt(double mx, double my) {
        if (!visible() || !Draw.over(mx, my, x() + INSET, y() + INSET, w() - INSET * 2, shown.size() * ROW_H)) {
            return -1;
        }
        // For a row list starting at y() + INSET, a pointer 30 pixels below that start gives 30 /
        // 18 = row 1; the min keeps the index on the last row.
        return Math.min(shown.size() - 1, (int) ((my - y() - INSET) / ROW_H));
    }

    /**
     * Whether the click was the dropdown's; a click on a row picks it.
     */
    boolean mouseClicked(Click click) {
        // A click anywhere on the panel, insets included, is consumed even when it misses every
        // row.
        if (!visible() || !Draw.over(click.x(), click.y(), x(), y(), w(), h())) {
            return false;
        }
        int i = rowAt(click.x(), click.y());
        if (i >= 0) {
            choose(i);
        }
        return true;
    }

    /** Arrow keys move the choice, enter or tab picks it, escape closes — everything else is typing. */
    boolean keyPressed(KeyPress input) {
        if (!visible()) {
            return false;
        }
        int key = input.key();
        if (key == Keys.KEY_DOWN) {
            // With three rows, down from row 2 wraps to 0.
            chosen = (chosen + 1) % shown.size();
        } else if (key == Keys.KEY_UP) {
            // Adding the size before the modulo keeps the result non-negative, so up from row 0
            // gives row 2, not -1.
            chosen = (chosen + shown.size() - 1) % shown.size();
        } else if (key == Keys.KEY_RETURN || key == Keys.KEY_NUMPADENTER || key == Keys.KEY_TAB) {
            choose(chosen);
        } else if (key == Keys.KEY_ESCAPE) {
            hide();
        } else {
            // Other keys are left to the edit box as typing.
            return false;
        }
        return true;
    }

    private void choose(int i) {
        // Read before hide(), because hide() empties the list.
        String value = shown.get(i).value();
        Consumer<String> p = pick;
        // Closed before the callback runs, so a callback that opens the dropdown again through
        // update is not undone afterwards.
        hide();
        p.accept(value);
    }
}
