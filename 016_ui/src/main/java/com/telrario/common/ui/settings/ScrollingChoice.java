package com.telrario.common.ui.settings;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Scrollbar;

import java.util.List;

/**
 * A choice that shows at most a fixed number of rows and scrolls the rest, with a scrollbar
 * beside the buttons. Handles the wheel, dragging the bar, and keeping a picked row in view.
 */
public final class ScrollingChoice {

    private final List<KitButton> buttons;
    private final Scrollbar bar = new Scrollbar();

    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private final int gap;
    private final int rows;

    ScrollingChoice(List<KitButton> buttons, int x, int y, int w, int h,
                    int gap, int rows, int chosen) {
        // The list is copied, so later changes to the caller's list cannot change the row count
        // the bar was set up with.
        this.buttons = List.copyOf(buttons);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.gap = gap;
        // At least one row, so the height and the paging never work with zero or a negative number
        // of rows.
        this.rows = Math.max(1, rows);
        this.bar.place(x + w - Scrollbar.width(), y, height());
        this.bar.setContent(this.buttons.size(), this.rows);
        if (chosen >= 0) this.bar.reveal(chosen, 1); // start with the picked row in view
        this.place();
    }

    /** How many rows are on screen at once. */
    public int shown() {
        return Math.min(rows, buttons.size());
    }

    public boolean scrolls() {
        return bar.active();
    }

    /** The y just below the block, for the next row. */
    public int bottom() {
        return y + height();
    }

    private int height() {
        int n = shown();
        // For example, 3 rows of h 20 with gap 4 give 3 * 20 + 2 * 4 = 68. No rows give 0 rather
        // than minus one gap.
        return n == 0 ? 0 : n * h + (n - 1) * gap;
    }

    /** The index of the top visible row. */
    public int first() {
        return bar.position();
    }

    /** Bring a row into view. */
    public void reveal(int index) {
        bar.reveal(index, 1);
        place();
    }

    public boolean inside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < bottom();
    }

    public boolean mouseScrolled(double mx, double my, double vertical) {
        if (!scrolls() || !inside(mx, my)) return false;
        // The wheel is taken whenever the pointer is over a block that scrolls, even when the bar
        // does not move.
        if (bar.wheel(vertical, 1)) place();
        return true;
    }

    /** A press on the scrollbar. Row presses are handled by the buttons themselves. */
    public boolean mouseClicked(double mx, double my) {
        if (!bar.startDrag(mx, my)) return false;
        place();
        return true;
    }

    public boolean mouseDragged(double my) {
        if (!bar.dragging()) return false;
        bar.dragTo(my);
        place();
        return true;
    }

    /** Ends the drag, and returns whether there was one. */
    public boolean mouseReleased() {
        // Read before endDrag, so the result is about the drag that is ending.
        boolean was = bar.dragging();
        bar.endDrag();
        return was;
    }

    public void render(Gfx ctx, int mouseX, int mouseY) {
        bar.render(ctx, mouseX, mouseY);
    }

    /** Show the rows in the current window, starting at the top, and make room for the bar. */
    private void place() {
        int top = bar.position();
        // Rows are narrowed only while the bar shows, so it never draws over them.
        int bw = scrolls() ? w - Scrollbar.room() : w;
        for (int i = 0; i < buttons.size(); i++) {
            KitButton b = buttons.get(i);
            int line = i - top;
            // Rows outside the window are hidden and keep their old y. Only rows in view are
            // moved.
            b.visible = line >= 0 && line < rows;
            b.setWidth(bw);
            if (b.visible) b.setY(y + line * (h + gap));
        }
    }
}
