package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.Text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Column header that sorts on click. The active column is drawn strong with an arrow for its
 * direction; the others are dimmed, and a hovered one is underlined.
 */
public final class SortHeader {

    /** The header band's height. */
    public static final int H = 12;

    private record Column(String id, Component title, int x, int w, boolean right, boolean largestFirst) {}

    private final List<Column> columns = new ArrayList<>();
    private Look look;
    private String sortId;
    private boolean ascending = true;
    /** The y the columns were last drawn at, for {@code click} — unset until the first render. */
    private int y = Integer.MIN_VALUE;

    public SortHeader(String id, boolean ascending) {
        this.sortId = id;
        this.ascending = ascending;
    }

    /** Empty the columns — before a re-{@link #column}, so the same call can run every frame. */
    public void clear() {
        columns.clear();
    }

    /** Declare a column. {@code largestFirst} is its direction on the first click. */
    public void column(String id, Component title, int x, int w, boolean right, boolean largestFirst) {
        columns.add(new Column(id, title, x, w, right, largestFirst));
    }

    public String sortId() {
        return sortId;
    }

    public boolean ascending() {
        return ascending;
    }

    /** Set the active column and direction. */
    public void set(String id, boolean ascending) {
        this.sortId = id;
        this.ascending = ascending;
    }

    /**
     * Draw the column titles at {@code y}, with the sort arrow after the active one.
     *
     * @param y the header band's top edge
     */
    public void render(Gfx ctx, Font font, Look look, int y, int mouseX, int mouseY) {
        this.look = look;
        this.y = y;
        boolean shadow = KitFrame.shadow(look);
        for (Column c : columns) {
            boolean sorted = c.id().equals(sortId);
            boolean hot = over(c, font, mouseX, mouseY);
            // The sorted column and the hovered column share the strong colour. Only the underline
            // tells hover apart.
            int color = sorted || hot ? KitFrame.strong(look) : KitFrame.dim(look);
            // Leave room for the arrow on the active column.
            String title = Text.trim(font, c.title().getString(), Math.max(8, c.w() - (sorted ? 9 : 0)));
            int tw = font.width(title);
            int arrow = sorted ? 9 : 0;
            // On a right-aligned column, the title plus the arrow end flush at the column's right
            // edge.
            int px = c.right() ? c.x() + c.w() - tw - arrow : c.x();
            ctx.text(font, title, px, y + 2, color, shadow);
            if (sorted) {
                String[] mark = ascending ? Glyphs.SORT_UP : Glyphs.SORT_DOWN;
                int gx = px + tw;
                int gy = y + 1;
                if (shadow) {
                    Glyphs.drawShadowed(ctx, mark, gx, gy, color);
                } else {
                    Glyphs.draw(ctx, mark, gx, gy, color);
                }
            }
            // Half-transparent underline under a hovered title.
            if (hot) {
                // Keeps the colour's RGB and forces alpha to 0x80. The line spans the title and
                // the arrow, on the band's last pixel row (y + 11).
                ctx.fill(px, y + 11, px + tw + arrow, y + 12, (color & 0x00FFFFFF) | 0x80000000);
            }
        }
    }

    /**
     * Make the clicked column the sort column, or flip the direction when it already is —
     * {@code true} when the click landed on a column.
     */
    public boolean click(double mx, double my, Font font) {
        for (Column c : columns) {
            if (!over(c, font, mx, my)) {
                continue;
            }
            if (c.id().equals(sortId)) {
                ascending = !ascending;
            } else {
                sortId = c.id();
                // A new column starts in its own default direction.
                ascending = !c.largestFirst();
            }
            return true;
        }
        return false;
    }

    /** Whether the point is on this column's header band and inside its span. */
    private boolean over(Column c, Font font, double mx, double my) {
        // The hit area is the whole column width across the band, not just the drawn title; font
        // is not used. Columns that overlap resolve to whichever was declared first.
        return y != Integer.MIN_VALUE && my >= y && my < y + H && mx >= c.x() && mx < c.x() + c.w();
    }

    /** Draws through a {@link GuiGraphicsExtractor}, wrapped as a {@link Gfx}. */
    @Deprecated
    public void render(GuiGraphicsExtractor ctx, Font font, Look look, int y, int mouseX, int mouseY) {
        render(ExtractorGfx.of(ctx), font, look, y, mouseX, mouseY);
    }
}
