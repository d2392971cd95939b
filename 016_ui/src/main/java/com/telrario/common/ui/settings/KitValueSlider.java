package com.telrario.common.ui.settings;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxSlider;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * The kit's slider over {@link GfxSlider}, dressed by the active look: the
 * house look paints a {@link House#sunken} trough, a fill and a
 * {@link House#raised} thumb in {@link #extractWidgetRenderState}; other
 * looks keep the base rendering. Owns the number — construct with the
 * initial {@code value}; changes of the snapped value are reported through
 * {@code onChange}.
 */
public class KitValueSlider extends GfxSlider {
    private final Look look;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<Component> label;
    private final DoubleConsumer onChange;
    /** Last reported number — change events fire only when it moves. */
    private double last;

    /**
     * Creates a slider.
     *
     * @param look the look painting the track + thumb
     * @param x left edge
     * @param y top edge
     * @param w widget width
     * @param h widget height
     * @param min range minimum
     * @param max range maximum
     * @param step snap increment; a non-positive step leaves the value continuous
     * @param value initial value, clamped into {@code [min, max]}
     * @param label derives the button text from the current value
     * @param onChange receives the snapped value whenever it changes
     */
    public KitValueSlider(Look look, int x, int y, int w, int h,
                          double min, double max, double step, double value,
                          DoubleFunction<Component> label, DoubleConsumer onChange) {
        // The base slider stores a 0..1 position. The value is clamped first, and min == max gives
        // 0 to avoid dividing by zero. For example, range 0..20 with value 25 starts at 1.0.
        super(x, y, w, h, Component.empty(),
            max == min ? 0 : (Math.max(min, Math.min(max, value)) - min) / (max - min));
        this.look = look;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
        // This is seeded from the initial value, so construction never fires onChange.
        this.last = number();
        updateMessage();
    }

    /** @return the value at the current slider position, snapped to {@link #step}, rounded to
     *  three decimals and kept within the bounds */
    public double number() {
        double v = min + value * (max - min);
        // Snapping is measured from min. For example, min 0, step 0.25 and raw 0.6 give 2.4 steps,
        // which round to 2, so the value is 0.5.
        if (step > 0) v = min + Math.round((v - min) / step) * step;
        // Rounding drops step drift such as 0.30000000000000004. The clamp matters when the range
        // isn't a multiple of step: with max 1 and step 0.4, 2.5 steps round to 3, giving 1.2,
        // which clamps to 1.
        return Math.max(min, Math.min(max, Math.round(v * 1000) / 1000.0));
    }

    protected void updateMessage() { setMessage(label.apply(number())); }
    protected void applyValue() {
        double now = number();
        // Exact comparison works because number() is already rounded to three decimals.
        if (now != last) { last = now; onChange.accept(now); }
    }

    // The hover test goes through Vanilla's one reader.
    @Override
    public boolean isHoveredOrFocused() {
        return Vanilla.hot(this);
    }

    @Override public void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        if (!KitFrame.house(look)) { super.extractWidgetRenderState(ctx, mouseX, mouseY, delta); return; }
        int x = getX(), y = getY();
        boolean hot = active && isHoveredOrFocused();
        // House: the trough sunken, a fill up to the thumb, the thumb raised.
        House.sunken(ctx, x, y, width, height);
        int handle = 8; // thumb width
        // The thumb travels width - 8. For example, width 100 and value 0.5 put it 46 px in.
        int hx = x + (int) Math.round(value * (width - handle));
        // The fill stays 1 px inside the trough and is skipped while the thumb sits at the left
        // end.
        if (active && hx > x + 1) ctx.fill(x + 1, y + 1, hx, y + height - 1, House.sliderFill());
        if (!active) House.sunken(ctx, hx, y, handle, height);
        else House.raised(ctx, hx, y, handle, height, hot ? House.accent() : House.FACE_HI);
        Font font = Minecraft.getInstance().font;
        String shown = Text.trim(font, getMessage().getString(), width - 8);
        ctx.text(font, shown, x + (width - font.width(shown)) / 2,
            y + (height - 8) / 2, active ? House.TEXT_STRONG : House.TEXT_OFF, House.SHADOW);
    }
}
