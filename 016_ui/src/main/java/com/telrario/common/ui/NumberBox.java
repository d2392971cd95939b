package com.telrario.common.ui;

import java.util.Locale;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A number field that can be typed into, dragged (scrubbed) or changed with the mouse wheel.
 *
 * <ul>
 *   <li>A press on an unfocused box is held; moving it at least {@link #DRAG_SLOP} pixels
 *       scrubs the value, releasing without moving focuses the box as a normal click.</li>
 *   <li>Dragging right or up increases the value by one step per {@code pixelsPerStep}.</li>
 *   <li>The wheel changes the value by whole notches while the pointer is over the box.</li>
 *   <li>Values are clamped to the range and formatted with the set number of decimals.</li>
 * </ul>
 */
public class NumberBox extends GfxEditBox {

    /**
     * The default range spans every finite double, so clamping does nothing until range() is set.
     */
    private double min = -Double.MAX_VALUE, max = Double.MAX_VALUE;
    private double step = 1;
    private int decimals;
    private int pixelsPerStep = 2;
    private boolean editable = true;
    /** The last value that parsed or was set. */
    private double lastGood;
    private DoubleSupplier fallback;

    /** Where the press came down, and whether this is a scrub yet. */
    private Click press;
    private boolean pressDoubled, scrubbing;
    private double pressValue;
    /**
     * Holds the unused wheel fraction between scroll events.
     */
    private double wheel;
    /** A drag shorter than this is still a click. */
    private static final int DRAG_SLOP = 2;

    public NumberBox(Font font, int x, int y, int w, int h, Component narration) {
        super(font, x, y, w, h, narration);
        setMaxLength(16);
    }

    public NumberBox range(double min, double max) { this.min = min; this.max = max; return this; }
    public NumberBox step(double s) { this.step = s; return this; }
    public NumberBox decimals(int d) { this.decimals = d; return this; }
    /**
     * Kept at least 1, since onDrag divides by it.
     */
    public NumberBox pixelsPerStep(int px) { this.pixelsPerStep = Math.max(1, px); return this; }
    /** What to return when the box cannot be read. Default: the last value that could. */
    public NumberBox fallback(DoubleSupplier s) { this.fallback = s; return this; }

    // ------------------------------------------------------------------------ value

    public double number() {
        // A parsed value replaces lastGood without clamping; only setNumber clamps. On bad text
        // the fallback wins if it is set, otherwise lastGood, which starts at 0.
        try { lastGood = Double.parseDouble(getValue().trim()); }
        catch (NumberFormatException ignored) {
            if (fallback != null) return fallback.getAsDouble();
        }
        return lastGood;
    }

    public int intValue() { return (int) Math.round(number()); }

    public void setNumber(double v) {
        v = Math.max(min, Math.min(max, v));
        String s = format(v);
        if (!s.equals(getValue())) setValue(s);
        // lastGood keeps the clamped but unrounded value. With 0 decimals, 2.6 shows "3" but
        // lastGood stays 2.6.
        lastGood = v;
    }

    private String format(double v) {
        // Locale.ROOT keeps '.' as the decimal mark so number() can parse the text back. With 2
        // decimals, 1.5 becomes "1.50".
        return decimals <= 0 ? Long.toString(Math.round(v))
                : String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    // ------------------------------------------------------------------------ editing

    /** Whether the box may be edited; a box that may not cannot be scrubbed either. */
    @Override
    public void setEditable(boolean on) { this.editable = on; super.setEditable(on); }
    public boolean editable() { return editable; }

    /** Whether the box can be scrubbed or wheeled: active, visible and editable. */
    private boolean canScrub() { return active && visible && editable; }

    @Override
    public void onClick(Click click, boolean doubled) {
        if (!isFocused() && canScrub()) {
            // Record the press without focusing; the release decides whether it was a click.
            press = click; pressDoubled = doubled; pressValue = number(); scrubbing = false;
            return;
        }
        super.onClick(click, doubled);
    }

    /**
     * While a press is held, this refuses focus. onRelease clears press before focusing.
     */
    @Override
    public void setFocused(boolean focused) {
        // Hold focus off while a press is pending.
        if (focused && press != null) return;
        super.setFocused(focused);
    }

    @Override
    protected void onDrag(Click drag, double dx, double dy) {
        if (press == null) { super.onDrag(drag, dx, dy); return; }
        double moved = drag.x() - press.x();
        double up = drag.y() - press.y();
        // Slop is measured as |dx| + |dy|. Once scrubbing starts it no longer applies, so moving
        // back near the start still updates the value.
        if (!scrubbing && Math.abs(moved) + Math.abs(up) < DRAG_SLOP) return;
        scrubbing = true;
        // Screen y grows downward, so subtracting it makes up count as more. 4 right and 2 up at 2
        // pixels per step gives 6 / 2 = 3 steps.
        double twisted = moved - up;                     // right and up both count as "more"
        long by = Math.round(twisted / pixelsPerStep);
        setNumber(pressValue + by * step);
    }

    @Override
    public void onRelease(Click release) {
        // press is cleared before the replay so the focus request is not refused.
        Click pressed = press;
        press = null;
        if (pressed != null && !scrubbing) {
            // No drag happened: replay the held press as an ordinary click.
            super.setFocused(true);
            super.onClick(pressed, pressDoubled);
        }
        scrubbing = false;
        super.onRelease(release);
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!canScrub() || !isMouseOver(mx, my) || sy == 0) return false;
        // Fractions build up and the cast drops toward zero. Three 0.4 deltas make one notch and
        // keep 0.2; -1.5 gives -1 and keeps -0.5.
        wheel += sy;
        int notches = (int) wheel;
        if (notches != 0) {
            wheel -= notches;
            setNumber(number() + notches * step);
        }
        return true;
    }

    /**
     * The first scrubbable box under the pointer, if the shared wheel gesture lets the field
     * take the wheel; otherwise {@code null}.
     */
    public static NumberBox wheelTarget(Iterable<?> widgets, double mx, double my) {
        NumberBox under = null;
        for (Object w : widgets) {
            if (w instanceof NumberBox b && VanillaCalls.visible(b) && b.canScrub() && b.isMouseOver(mx, my)) {
                under = b;
                break;
            }
        }
        // Only the field's inside, away from its edge, counts as being in the field.
        int edge = 3;
        // With x 10 and width 50, only 13 <= mx < 57 counts as inside.
        boolean inField = under != null
                && mx >= under.getX() + edge && mx < under.getX() + under.getWidth() - edge
                && my >= under.getY() + edge && my < under.getY() + under.getHeight() - edge;
        // The shared gesture decides from the time and position. When it refuses, the result is
        // null even with a box under the pointer.
        return WheelGesture.SHARED
                .fieldTakes(System.currentTimeMillis(), mx, my, inField) ? under : null;
    }

    public boolean scrubbing() { return scrubbing; }

    // ------------------------------------------------------------------------ cursor

    @Override
    public void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        super.extractWidgetRenderState(ctx, mouseX, mouseY, delta);

        // Offer scrubbing while hovering an unfocused box, and show it while scrubbing.
        boolean offer = canScrub() && !isFocused() && isHovered();
        if (!offer && !scrubbing) return;

        ctx.requestCursor(Gfx.Cursor.RESIZE_EW);

        // A small left and right arrow at the right end of the box.
        int c = scrubbing ? 0xFF5B8CC7 : 0xFF6E767E;
        int my = Boxes.top(this);
        int midY = (my + Boxes.bottom(this)) / 2;
        int right = getX() + getWidth();
        drawArrow(ctx, right - 13, midY, -1, c);
        drawArrow(ctx, right - 5, midY, +1, c);

        if (scrubbing) ctx.fill(getX() + 1, Boxes.bottom(this) - 2,
                getX() + getWidth() - 1, Boxes.bottom(this) - 1, 0xFF5B8CC7);
    }

    private static void drawArrow(Gfx ctx, int tip, int y, int dir, int c) {
        // Column i is 2i+1 pixels tall and sits i pixels behind the tip, so each arrow is three
        // columns growing from 1 to 5 pixels.
        for (int i = 0; i < 3; i++) {
            int x = tip - dir * i;
            ctx.fill(x, y - i, x + 1, y + i + 1, c);
        }
    }
}
