package com.telrario.common.ui.settings;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxWidget;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.PackColours;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The range: two handles on one slider well.
 *
 * <p>Values are quantized by {@code step} and clamped to {@code min..max},
 * the handles stay ordered, and the change callback fires only when a move
 * actually changed a value.
 *
 * <p>A press grabs the nearer handle; on a tie it grabs the low handle only
 * when the press lies below it, so two handles at the same value can be
 * pulled apart again. {@link #held} keeps the grabbed handle for the drag.
 */
public class KitRangeSlider extends GfxWidget {
    private static final int HANDLE_W = 8;

    private final Look look;
    private final double min, max, step;
    private final BiFunction<Double, Double, Component> label;
    private final BiConsumer<Double, Double> onChange;

    private double lo, hi;
    /** Which handle the last press grabbed: 0 low, 1 high, -1 none. */
    private int held = -1;
    /** The vanilla wash over the selected span. */
    private static final int SPAN_VANILLA = 0x5563AAEC;

    public KitRangeSlider(Look look, int x, int y, int w, int h,
                          double min, double max, double step, double lo, double hi,
                          BiFunction<Double, Double, Component> label,
                          BiConsumer<Double, Double> onChange) {
        super(x, y, w, h, Component.empty());
        this.look = look;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.onChange = onChange;
        // Reversed bounds are swapped and both are snapped, so the stored pair starts on the grid
        // and ordered.
        this.lo = snap(Math.min(lo, hi));
        this.hi = snap(Math.max(lo, hi));
        setMessage(label.apply(this.lo, this.hi));
    }

    public double low() {
        return lo;
    }

    public double high() {
        return hi;
    }

    // ---- pure geometry ----------------------------------------------------

    private double snap(double v) {
        // Quantize from min, then round to three decimals to drop float drift, then clamp.
        // Example: min 0, step 0.25, v 0.6 gives 2.4 steps, which rounds to 2, giving 0.5. A step
        // of 0 or below skips quantizing.
        double s = step > 0 ? Math.round((v - min) / step) * step + min : v;
        return Math.max(min, Math.min(max, Math.round(s * 1000d) / 1000d));
    }

    private int handleX(double v) {
        // The track is width minus one handle, so the high end still fits. Example: width 100, min
        // 0, max 1, value 0.5 gives x + 46.
        return getX() + (int) Math.round((v - min) / (max - min) * (this.width - HANDLE_W));
    }

    private double valueAt(double mouseX) {
        // Inverse of handleX, offset by half a handle so a press on a handle's centre reads that
        // handle's value. Example: width 100, press at x + 50 gives (50 - 4) / 92 = 0.5.
        double frac = (mouseX - getX() - HANDLE_W / 2.0) / (this.width - HANDLE_W);
        return snap(min + frac * (max - min));
    }

    // ---- rendering --------------------------------------------------------

    @Override
    public boolean isHoveredOrFocused() {
        return Vanilla.hot(this);
    }

    @Override
    protected void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        boolean hot = active && isHoveredOrFocused();
        int x = getX();
        int y = getY();
        int loX = handleX(lo);
        int hiX = handleX(hi);
        Font font = Minecraft.getInstance().font;
        // The label is trimmed to one handle less than the width.
        String text = Text.trim(font, getMessage().getString(), this.width - HANDLE_W);
        int px = x + (this.width - font.width(text)) / 2;
        int py = y + (this.height - 8) / 2;

        if (KitFrame.house(look)) {
            // The well sunken into the panel, the fill between the handle
            // centres, the handles raised on top.
            House.sunken(ctx, x, y, this.width, this.height);
            // The span runs between handle centres and is drawn only while active. The vanilla
            // span below is drawn regardless.
            if (active) ctx.fill(loX + HANDLE_W / 2, y + 1, hiX + HANDLE_W / 2, y + this.height - 1,
                    House.sliderFill());
            for (int i = 0; i < 2; i++) {
                int handleLeft = i == 0 ? loX : hiX;
                // A held handle stays lit; with nothing held, hovering lights both.
                boolean lit = active && (held == i || (hot && held < 0));
                // Inactive handles are sunken rather than raised.
                if (!active) House.sunken(ctx, handleLeft, y, HANDLE_W, this.height);
                else House.raised(ctx, handleLeft, y, HANDLE_W, this.height,
                        lit ? House.accent() : House.FACE_HI);
            }
            ctx.text(font, text, px, py, active ? House.TEXT_STRONG : House.TEXT_OFF, House.SHADOW);
            return;
        }

        // The slider's own sprite, the selected span washed over it, and
        // handles that light like the House ones.
        GuiSprites.blit(ctx, hot ? Vanilla.SLIDER_HIGHLIGHTED : Vanilla.SLIDER,
                x, y, this.width, this.height);
        ctx.fill(loX + HANDLE_W / 2, y + 3, hiX + HANDLE_W / 2, y + this.height - 3,
                SPAN_VANILLA);
        GuiSprites.blit(ctx, (held == 0 || (hot && held < 0)) ? Vanilla.SLIDER_HANDLE_HIGHLIGHTED : Vanilla.SLIDER_HANDLE, loX, y, HANDLE_W, this.height);
        GuiSprites.blit(ctx, (held == 1 || (hot && held < 0)) ? Vanilla.SLIDER_HANDLE_HIGHLIGHTED : Vanilla.SLIDER_HANDLE, hiX, y, HANDLE_W, this.height);
        int ink = PackColours.ink(active ? 0xFFFFFFFF : 0xFFA0A0A0,
                hot ? PackColours.Surface.SLIDER_HIGHLIGHTED : PackColours.Surface.SLIDER);
        ctx.text(font, text, px, py, ink, Text.shadow(ink));
    }

    // ---- input ------------------------------------------------------------

    @Override
    public void onClick(Click event, boolean doubled) {
        double v = valueAt(event.x());
        double toLo = Math.abs(v - lo);
        double toHi = Math.abs(v - hi);
        // On a tie the low handle is taken only for a press below it (see the class doc).
        held = toLo < toHi || (toLo == toHi && v < lo) ? 0 : 1;
        // A press moves the grabbed handle at once, not only on drag.
        moveTo(v);
    }

    @Override
    protected void onDrag(Click event, double dx, double dy) {
        // held is set by the press; -1 means nothing is grabbed.
        if (held >= 0) moveTo(valueAt(event.x()));
    }

    @Override
    public void onRelease(Click event) {
        // Clearing held stops drags, and lets hover light both handles again.
        held = -1;
    }

    private void moveTo(double v) {
        double newLo = lo, newHi = hi;
        // v is already snapped. Clamping against the other handle keeps lo <= hi for every move.
        if (held == 0) newLo = Math.min(v, hi);
        else newHi = Math.max(v, lo);
        // No label update or callback when nothing moved. This happens on a drag within one step,
        // or when the handle is pinned against the other.
        if (newLo == lo && newHi == hi) return;
        lo = newLo;
        hi = newHi;
        // The label is refreshed before onChange, so the callback already sees the new message.
        setMessage(label.apply(lo, hi));
        onChange.accept(lo, hi);
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
