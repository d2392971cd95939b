package com.telrario.common.ui;

import java.util.function.IntUnaryOperator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * A clipped, scrolling region with its own scrollbar.
 *
 * <p>The bar is synced from the offset when it is drawn or queried, and a position the bar
 * took on its own is adopted back before the offset is read.
 */
public final class ScrollView {

    /**
     * Holds its own position. adopt() reconciles that position with offset.
     */
    private final Scrollbar bar = new Scrollbar();

    private int x;
    private int y;
    private int w;
    private int h;
    private int padX;
    private int padTop;
    private int padBottom = BOTTOM_PAD;
    private int contentH;
    /**
     * Kept within [0, maxOffset()] by clamp() after every change.
     */
    private int offset;
    // The bar position last pushed, so a move made on the bar can be adopted.
    private boolean well;
    private int pushed;

    /** The default clearance below the last row. */
    public static final int BOTTOM_PAD = 6;

    private static final int WELL_GAP = 3;

    public ScrollView well(boolean on) {
        well = on;
        return this;
    }

    public boolean isWell() {
        return well;
    }

    public ScrollView setBounds(int x, int y, int w, int h, int padX, int padTop, int padBottom) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.padX = padX;
        this.padTop = padTop;
        this.padBottom = padBottom;
        // The view height may have changed, so the old offset may now be out of range.
        clamp();
        return this;
    }

    /** The short form, with {@link #BOTTOM_PAD} below the last row. */
    public ScrollView setBounds(int x, int y, int w, int h, int padX, int padTop) {
        return setBounds(x, y, w, h, padX, padTop, BOTTOM_PAD);
    }

    /** Sets the content height; non-empty content gets the bottom pad added. */
    public void setContentHeight(int rows) {
        // Empty content stays at 0 with no pad, so it never scrolls. 90px of rows with padBottom 3
        // gives 93.
        contentH = rows <= 0 ? 0 : rows + padBottom;
        clamp();
    }

    public int contentX() { return x + padX; }
    public int contentY() { return y + padTop; }

    /**
     * padBottom is not taken from the view. It is added to the content height instead.
     */
    public int viewHeight() { return Math.max(1, h - padTop); }
    public boolean scrolls() { return contentH > viewHeight(); }

    /** The content width, narrowed for the bar when the content scrolls. */
    public int contentWidth() {
        return contentWidth(scrolls());
    }

    /** The content width, narrowed for the bar when {@code scrolling} is set. */
    public int contentWidth(boolean scrolling) {
        return Math.max(1, w - 2 * padX - (scrolling ? narrow() : 0));
    }

    /**
     * Measures the content at full width; if that scrolls, measures again at the narrow width
     * with the scroll position kept. {@code heightAt} returns the content height for a width.
     * Returns the width the content was laid out at.
     */
    public int layout(IntUnaryOperator heightAt) {
        // The bar's position is adopted first, so a drag in progress is not lost.
        adopt();
        // Saved because setContentHeight clamps offset against the full-width height, which may be
        // shorter.
        int keep = offset;
        int full = contentWidth(false);
        int rows = heightAt.applyAsInt(full);
        setContentHeight(rows);
        // When the bar takes no width, the narrow measure would repeat the full one.
        if (!scrolls() || narrow() == 0) return full;
        int narrowW = contentWidth(true);
        // Restored so the clamp at the narrow height decides the position, not the earlier one.
        offset = keep;
        setContentHeight(heightAt.applyAsInt(narrowW));
        // The narrow height no longer scrolls: fall back to the full-width height.
        if (!scrolls()) setContentHeight(rows);
        return narrowW;
    }

    /** The width the bar takes from the content when it shows, per bar kind. */
    private int narrow() {
        if (well) return wellRoom();
        // The flat bar needs 8px, less whatever the side pad already provides, and never less than
        // 0.
        if (!Scrollbar.minecraftLook()) return Math.max(0, 8 - padX);
        // With padX 10, the inset and the gap are each 6, giving 6 + 14 + 6 - 10 = 16.
        return creativeInset() + 14 + creativeGap() - padX;
    }

    /** What a well bar takes from the panel: its own width plus a small gap. */
    public static int wellRoom() { return Scrollbar.width() + WELL_GAP; }

    /** The width of the well, leaving room for the bar when the content scrolls. */
    public int wellWidth() { return well && scrolls() ? Math.max(1, w - wellRoom()) : w; }

    /** Paints the background behind the content with the given skin. */
    public void drawWell(Gfx ctx, ScrollList.Skin skin) {
        skin.background(ctx, x, y, wellWidth(), h);
    }

    // Inset of the vanilla-look bar from the right edge, and the gap between content and bar.
    private int creativeInset() { return Math.max(1, Math.min(8, padX - 4)); }
    private int creativeGap() { return Math.max(4, Math.min(8, padX - 4)); }

    /**
     * Adopts first, so reads reflect a move made on the bar.
     */
    public int offset() { adopt(); return offset; }
    public int maxOffset() { return Math.max(0, contentH - viewHeight()); }

    /** Where a row lands on screen. */
    public int top(int rowY) { return contentY() + rowY - offset(); }

    /** Whether any part of the row is inside the view. */
    public boolean shows(int rowY, int rowH) {
        int t = top(rowY);
        // Tested against the whole box, padding included, not only the content area.
        return t + rowH > y && t < y + h;
    }

    /** Scrolls to absolute {@code next}, clamped, and reports whether the position moved. */
    public boolean scrollTo(int next) {
        adopt();
        int before = offset;
        offset = next;
        clamp();
        return offset != before;
    }

    public boolean scrollBy(int dy) {
        return scrollTo(offset() + dy);
    }

    /**
     * Scrolls so the row spanning [{@code rowY}, {@code rowY + rowH}) is on screen, landing it 4px
     * in from the edge.
     *
     * @return whether the position moved
     */
    public boolean reveal(int rowY, int rowH) {
        int t = top(rowY), b = t + rowH;
        // Lands a row above the view 4px below contentY.
        if (t < contentY()) return scrollBy(t - contentY() - 4);
        // The bottom edge is the box's edge, not the content's.
        if (b > y + h) return scrollBy(b - (y + h) + 4);
        return false;
    }

    public ScreenRectangle clipRect() { return new ScreenRectangle(x, y, w, h); }

    public boolean inside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public void clip(Gfx ctx) {
        ctx.enableScissor(x, y, x + w, y + h);
    }

    public void unclip(Gfx ctx) {
        ctx.disableScissor();
    }

    /** Syncs the bar to the offset and draws it. */
    public void renderBar(Gfx ctx, int mouseX, int mouseY) {
        syncBar();
        bar.render(ctx, mouseX, mouseY);
    }

    /** {@linkplain #clip(Gfx)} for callers still on {@link GuiGraphicsExtractor}. */
    @Deprecated
    public void clip(GuiGraphicsExtractor ctx) {
        clip(ExtractorGfx.of(ctx));
    }

    /** {@linkplain #unclip(Gfx)} for callers still on {@link GuiGraphicsExtractor}. */
    @Deprecated
    public void unclip(GuiGraphicsExtractor ctx) {
        unclip(ExtractorGfx.of(ctx));
    }

    /** {@linkplain #drawWell(Gfx, ScrollList.Skin)} for callers still on {@link GuiGraphicsExtractor}. */
    @Deprecated
    public void drawWell(GuiGraphicsExtractor ctx, ScrollList.Skin skin) {
        drawWell(ExtractorGfx.of(ctx), skin);
    }

    /** {@linkplain #renderBar(Gfx, int, int)} for callers still on {@link GuiGraphicsExtractor}. */
    @Deprecated
    public void renderBar(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        renderBar(ExtractorGfx.of(ctx), mouseX, mouseY);
    }

    private void syncBar() {
        if (well) {
            bar.place(x + w - Scrollbar.width(), y, h);
        } else if (Scrollbar.minecraftLook()) {
            bar.place(x + w - creativeInset() - 14, y, h);
        } else {
            bar.setGeometry(x + w - 1, y, h);
        }
        bar.setContent(contentH, viewHeight());
        bar.setPosition(offset);
        // Records the bar's own reading, so adopt() compares like with like.
        pushed = bar.position();
    }

    public Scrollbar scrollbar() {
        // Adopt any move made on the bar before handing it out.
        adopt();
        syncBar();
        return bar;
    }

    private void adopt() {
        // Unchanged since the last push means the bar has not moved on its own.
        if (bar.position() == pushed) return;
        offset = bar.position();
        pushed = offset;
        clamp();
    }

    public boolean mouseClicked(double mx, double my) {
        // The bar is synced first, so the hit test uses the current geometry and position.
        syncBar();
        if (!bar.startDrag(mx, my)) return false;
        offset = bar.position();
        pushed = offset;
        clamp();
        return true;
    }

    public boolean mouseDragged(double my) {
        if (!bar.dragging()) return false;
        bar.dragTo(my);
        offset = bar.position();
        pushed = offset;
        clamp();
        return true;
    }

    public boolean mouseReleased() {
        boolean was = bar.dragging();
        bar.endDrag();
        return was;
    }

    public boolean dragging() { return bar.dragging(); }

    /** Scrolls only when the pointer is inside the view. */
    public boolean mouseScrolled(double mx, double my, double vertical) {
        if (!inside(mx, my)) return false;
        // Each wheel unit scrolls 20px. Positive amounts scroll toward the top.
        scrollBy((int) Math.round(-vertical * 20.0));
        return true;
    }

    /** Scrolls regardless of where the pointer is. */
    public boolean wheel(double vertical) {
        return scrollBy((int) Math.round(-vertical * 20.0));
    }

    public boolean onBar(double mx, double my) {
        syncBar();
        return bar.isOn(mx, my);
    }

    private void clamp() {
        // maxOffset is never negative, so offset never drops below 0.
        offset = Math.max(0, Math.min(offset, maxOffset()));
    }
}
