package com.brivezo.client.render;

import com.brivezo.client.RowItems;
import com.brivezo.client.materials.GatherList;
import com.brivezo.client.materials.Gathering;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.compare.RawMaterials;
import com.brivezo.schematic.compare.RawMaterials.Via;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.hud.Card;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.StonecutterScreen;
import net.minecraft.network.chat.Component;

/**
 * The gathering list shown while a crafting table or stonecutter is open. When the open
 * screen makes something the list still wants, a small card names the rows doing it (and
 * folds the rest behind "+N more").
 *
 * <p>Which screens it sits on is data: the crafting table asks for the grid-shaped rows,
 * the stonecutter for its own kind, any other screen for none at all. {@link #hints} and
 * {@link #draw} read the same sets {@link #TABLE} and {@link #CUTTER}, so the two cannot
 * disagree.
 *
 * <p>The panel is a {@link Card} over the screen's top-left corner, drawn only when there
 * is something to say.
 */
public final class CraftHelp {

    private static final int MAX_ROWS = 6;
    /** Fewest rows the panel budgets, however short the screen. */
    private static final int MIN_ROWS = 3;

    private static final int ROW_H = 18;
    /** Widest the product's name may make a row. */
    private static final int NAME_MAX = 120;
    private static final int WIDTH_MIN = 90;
    private static final int WIDTH_MAX = 200;
    /** Vanilla container width. */
    private static final int PANEL_W = 176;

    private CraftHelp() {
    }

    /** The crafting table makes what fits a 3×3 grid. */
    private static final Set<Via> TABLE = EnumSet.of(Via.CRAFTING, Via.ESTIMATE);
    /** The stonecutter makes the stonecutter rows. */
    private static final Set<Via> CUTTER = EnumSet.of(Via.STONECUTTER);

    /**
     * Whether this screen has rows to show: no active build, or a screen that makes none of
     * the wanted rows, answers with nothing.
     */
    public static boolean shows(Screen screen) {
        return !hints(screen).isEmpty();
    }

    /** {@link #shows} for whatever screen is open now. */
    public static boolean showing() {
        Screen s = Screens.current();
        return s != null && shows(s);
    }

    private static List<GatherList.Hint> hints(Screen screen) {
        // Any screen other than these two gets no set, and so no hints.
        Set<Via> via = screen instanceof CraftingScreen ? TABLE
                : screen instanceof StonecutterScreen ? CUTTER : null;
        if (via == null || Gathering.build() == null) {
            return List.of();
        }
        return GatherList.hints(Gathering.current().crafts(), Gathering::carried, via);
    }

    /** Draws the panel at the screen's top-left corner. */
    public static void draw(Screen screen, Gfx ctx) {
        List<GatherList.Hint> hints = hints(screen);
        if (hints.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The width left beside the centred container, clamped to the panel's range.
        int budget = Math.clamp((screen.width - PANEL_W) / 2 - 8 - 10, WIDTH_MIN, WIDTH_MAX);
        // The height left for rows once the margins, title and footer are taken.
        int room = screen.height - 8 - 10 - 15 - 11;
        // Example: height 240 leaves 196, room for 10 rows, clamped to 6; height 100 leaves 56,
        // which is 3 rows.
        int rows = Math.clamp(room / ROW_H, MIN_ROWS, MAX_ROWS);

        card(font, hints, budget, rows).drawFramed(ctx, font, 4, 4);
    }

    private static Card card(Font font, List<GatherList.Hint> hints, int budget, int maxRows) {
        // One row of slack rather than "+1 more".
        int shown = hints.size() <= maxRows + 1 && hints.size() <= MAX_ROWS ? hints.size() : maxRows;
        int w = 0;
        for (int i = 0; i < shown; i++) {
            w = Math.max(w, Math.min(budget, rowWidth(font, hints.get(i))));
        }
        // The title names the build; a long name trims rather than widening the panel past
        // the budget.
        String title = Component.translatable("buildprint.craft.title",
                SchematicLibrary.displayName(Gathering.build().displayName())).getString();
        // Never under 90 wide. The title widens the card only up to the budget and is trimmed to
        // the result.
        int cardW = Math.max(WIDTH_MIN, Math.max(w, Math.min(font.width(title), budget)));
        Card card = Card.of()
                .minWidth(WIDTH_MIN)
                .title(Text.trim(font, title, cardW));
        for (int i = 0; i < shown; i++) {
            GatherList.Hint h = hints.get(i);
            // Each row gets the widest row's width, so the parts line up at one right edge.
            card.custom(w, ROW_H, (c, f, x, y, cw) -> drawRow(c, f, h, x, y, cw));
        }
        if (hints.size() > shown) {
            card.line(Component.translatable("buildprint.gather.more", hints.size() - shown).getString(), 0xFFA0A0A0);
        }
        return card;
    }

    /** A row's width: icon, product, then the parts right-aligned. */
    private static int rowWidth(Font font, GatherList.Hint h) {
        // The 20 is the 16-pixel icon plus the 4-pixel gap, and the 8 is the gap before the parts.
        // drawRow uses the same figures.
        return 20 + Math.min(NAME_MAX, font.width(make(h))) + 8 + fromWidth(font, h);
    }

    /** The width the parts take at the row's right end. */
    private static int fromWidth(Font font, GatherList.Hint h) {
        int w = MiniItem.width(font, h.uses());
        for (RawMaterials.Part p : h.also()) {
            w += 5 + MiniItem.width(font, p.count());
        }
        return w;
    }

    /** Icon, product name, then its parts — right-aligned against {@code w}. */
    private static void drawRow(Gfx ctx, Font font, GatherList.Hint h, int x, int y, int w) {
        ctx.item(RowItems.stack(h.product()), x, y);

        int tx = x + 16 + 4;
        int ty = y + 4;
        // Parts start at the right edge less their total width. Each 5-pixel gap here matches
        // fromWidth, so the parts end flush at x + w.
        int ix = x + w - fromWidth(font, h);
        ix += MiniItem.draw(ctx, font, h.from(), h.uses(), ix, ty, 0xFFA0A0A0);
        for (RawMaterials.Part p : h.also()) {
            ix += 5 + MiniItem.draw(ctx, font, p.id(), p.count(), ix + 5, ty, 0xFFA0A0A0);
        }
        // The name gets what is left before that 8-pixel gap, and is never trimmed below 20
        // pixels.
        int room = x + w - fromWidth(font, h) - 8 - tx;
        ctx.text(font, Text.trim(font, make(h), Math.max(20, room)), tx, ty, -1, true);
    }

    private static String make(GatherList.Hint h) {
        return fmt(h.make()) + " " + RowItems.name(h.product());
    }

    private static String fmt(long n) {
        // Locale.ROOT groups with commas whatever the player's locale: 12345 prints as "12,345".
        return String.format(Locale.ROOT, "%,d", n);
    }
}
