/*
 * Tracks a scroll position over a list of total rows, of which visible fit at once, and draws and
 * drags a vertical bar for it. Callers set geometry with setGeometry or place, then setContent,
 * then feed it wheel, drag and reveal calls. Every change passes through clamp, so position stays
 * within 0..max(). The look is read when geometry is set: the Minecraft look hands drawing to
 * Vanilla.creativeScroller with a fixed 15 px thumb, and the thin look draws a 3 px track with a
 * thumb sized to the visible share.
 */
package com.telrario.common.ui;

import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.vanilla.Vanilla;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Scrollbar {

    public static boolean minecraftLook() {
        return Look.current() == Look.MINECRAFT;
    }

    public static final int WHEEL_PX = 20;
    /**
     * Bar width plus its margin, so the room a caller reserves is 18 px in the Minecraft look and
     * 6 px otherwise.
     */
    public static int width() { return minecraftLook() ? 14 : 3; }
    public static int room() { return width() + (minecraftLook() ? 4 : 3); }

    private static final int GRAB_SLOP = 3;
    private static final int CREATIVE_THUMB = 15;

    private boolean creative;
    private int x, y, h;

    private int total, visible, position;

    private boolean dragging;
    private double grabOffset;


    /**
     * Anchors the bar to a right edge: 14 px wide in creative mode, or 3 px wide with a one-pixel
     * gap before that edge.
     */
    public void setGeometry(int right, int y, int h) {
        this.creative = minecraftLook();
        this.x = creative ? right - 14 : right - 3 - 1;
        this.y = y;
        this.h = h;
    }

    public void place(int left, int y, int h) {
        this.creative = minecraftLook();
        this.x = left;
        this.y = y;
        this.h = h;
    }


    /**
     * A negative total counts as zero and visible is at least one, so max() never goes below zero
     * and the thumb maths never divides by zero.
     */
    public void setContent(int total, int visible) {
        this.total = Math.max(0, total);
        this.visible = Math.max(1, visible);
        clamp();
    }

    public int position() { return position; }

    public void setPosition(int p) { this.position = p; clamp(); }

    public int max() { return Math.max(0, total - visible); }

    public boolean active() { return total > visible; }


    /**
     * Returns whether the clamped position actually moved, which lets a caller skip a redraw when
     * the list is already at an end.
     */
    public boolean scrollBy(int rows) {
        int before = position;
        position += rows;
        clamp();
        return position != before;
    }

    /**
     * Only the sign of the amount is used, so any upward roll, however small, scrolls back one
     * full step.
     */
    public boolean wheel(double verticalAmount, int step) {
        if (verticalAmount == 0) return false;
        return scrollBy((int) -Math.signum(verticalAmount) * step);
    }

    /**
     * Scrolls the least amount needed to show rows firstIndex..firstIndex+rows-1. With position 0,
     * visible 10, firstIndex 12 and rows 3, the view moves to 5.
     */
    public void reveal(int firstIndex, int rows) {
        if (firstIndex < position) position = firstIndex;
        else if (firstIndex + rows > position + visible) position = firstIndex + rows - visible;
        clamp();
    }

    public boolean wheelPixels(double verticalAmount) { return wheel(verticalAmount, WHEEL_PX); }


    /**
     * The hit area starts GRAB_SLOP px left of the bar so a thin bar is easier to grab, and it
     * stays dead while everything fits.
     */
    public boolean isOn(double mx, double my) {
        int w = creative ? CREATIVE_THUMB - 1 : 4;
        return active()
                && mx >= x - GRAB_SLOP && mx < x + w
                && my >= y && my < y + h;
    }

    /**
     * Grabbing the thumb keeps the cursor's offset into it. Clicking the track instead centres the
     * thumb under the cursor and jumps there.
     */
    public boolean startDrag(double mx, double my) {
        if (!isOn(mx, my)) return false;
        int th = thumbH(), ty = thumbY();
        if (my >= ty && my < ty + th) grabOffset = my - ty;
        else { grabOffset = th / 2.0; moveThumbTop(my - grabOffset); }
        dragging = true;
        return true;
    }

    public void dragTo(double my) { if (dragging) moveThumbTop(my - grabOffset); }

    public void endDrag() { dragging = false; }

    public boolean dragging() { return dragging; }


    public void render(Gfx g, int mouseX, int mouseY) {
        if (!active()) return;
        if (creative) {
            Vanilla.creativeScroller(g, x, y, h, position, max());
            return;
        }
        boolean day = Look.light();
        g.fill(x, y, x + 3, y + h, day ? 0x24000000 : 0x22FFFFFF);
        int th = thumbH(), ty = thumbY();
        boolean hot = dragging || (isOn(mouseX, mouseY) && mouseY >= ty && mouseY < ty + th);
        int thumb = day ? (hot ? 0xFF4A4A4A : 0xFF7E7E7E)
                        : (hot ? 0xCCFFFFFF : 0x66FFFFFF);
        g.fill(x, ty, x + 3, ty + th, thumb);
    }


    /**
     * Thumb height follows visible/total. With h 100, visible 10 and total 40 it is 25, floored at
     * BAR_MIN_THUMB and capped at h. The long product keeps large lists from overflowing int.
     */
    private int thumbH() {
        if (creative) return CREATIVE_THUMB;
        return Math.min(h, Math.max(Theme.BAR_MIN_THUMB,
                (int) ((long) h * visible / Math.max(1, total))));
    }

    private int trackTop()     { return creative ? y + 1 : y; }
    private int travel()       { return creative ? h - CREATIVE_THUMB - 2 : h - thumbH(); }

    /**
     * Maps position onto the travel. With travel 75, position 15 and max 30, the thumb sits 38 px
     * down (37.5 rounded).
     */
    private int thumbY() {
        int m = max();
        return m == 0 ? trackTop() : trackTop() + (int) Math.round((double) travel() * position / m);
    }

    /**
     * Inverse of thumbY: the thumb's offset into the track, as a fraction of travel, times max,
     * rounded. A track with no travel pins the position to 0.
     */
    private void moveThumbTop(double thumbTop) {
        int travel = travel();
        if (travel <= 0 || max() == 0) { position = 0; return; }
        position = (int) Math.round(((thumbTop - trackTop()) / travel) * max());
        clamp();
    }

    private void clamp() { position = Math.max(0, Math.min(position, max())); }

    @Deprecated
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        render(ExtractorGfx.of(g), mouseX, mouseY);
    }
}
