package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.settings.KitValueSlider;
import com.telrario.common.ui.settings.Look;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.network.chat.Component;

/** The kit slider in the Minecraft look, whose number can also be set from code. */
public class KitSlider extends KitValueSlider {
    private final double min;
    private final double max;

    public KitSlider(int x, int y, int w, int h, double min, double max, double step, double value,
                     DoubleFunction<Component> label, DoubleConsumer onChange) {
        super(Look.MINECRAFT, x, y, w, h, min, max, step, value, label, onChange);
        this.min = min;
        this.max = max;
    }

    /** Moves the handle to {@code v}, clamped into the range, and refreshes the label. */
    public void setNumber(double v) {
        setValue(max == min ? 0 : (Math.max(min, Math.min(max, v)) - min) / (max - min));
    }
}
