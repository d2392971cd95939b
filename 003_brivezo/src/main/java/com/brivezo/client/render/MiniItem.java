package com.brivezo.client.render;

import com.brivezo.client.RowItems;
import com.telrario.common.ui.Gfx;

import java.util.Locale;

import net.minecraft.client.gui.Font;

/**
 * Small-size item rendering for the status readouts: items drawn at half
 * scale, counts with thousands grouping.
 */
final class MiniItem {
    /** The drawn size of a small item in panel space, in pixels. */
    static final int SIZE = 8;
    private static final int GAP = 1;

    private MiniItem() {
    }

    /** Width of an item-plus-count pair, for lay-out around {@link #draw}. */
    static int width(Font font, long count) {
        return SIZE + 1 + font.width(fmt(count));
    }

    static int draw(Gfx ctx, Font font, String id, long count, int x, int y, int color) {
        icon(ctx, id, x, y);
        ctx.text(font, fmt(count), x + SIZE + GAP, y, color, true);
        return width(font, count);
    }

    /** The item alone, at its small size. */
    static int icon(Gfx ctx, String id, int x, int y) {
        ctx.pose().pushMatrix();
        ctx.pose().translate(x, y);
        // Translating before scaling keeps x and y in panel pixels, and the 16-pixel item draws at
        // SIZE.
        ctx.pose().scale(0.5f, 0.5f);
        ctx.item(RowItems.stack(id), 0, 0);
        ctx.pose().popMatrix();
        return SIZE;
    }

    static String fmt(long n) {
        // Locale.ROOT keeps the grouping fixed, so 1234567 prints as 1,234,567.
        return String.format(Locale.ROOT, "%,d", n);
    }
}
