/*
 * Keeps one shared overlay whose visibility flips on each toggle call and which, while visible,
 * draws a column of text every render call. The lines are gathered fresh each time in a fixed
 * order: the profiler's single line, then the debug HUD's lines, then whatever the sort scheduler
 * appends to the same list.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v65.gui;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.smoothgl.debug.SmoothGLDebugHud;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent.SmoothGLTranslucentSortScheduler;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The v6.5 performance overlay: profiler, debug and translucent-sort lines drawn over the in-game
 * HUD while toggled on.
 */
public final class PerformanceHUD {

    private static final PerformanceHUD INSTANCE = new PerformanceHUD();

    private boolean visible;

    public static PerformanceHUD getInstance() {
        return INSTANCE;
    }

    public void toggle() {
        this.visible = !this.visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void render(class_332 context, float tickDelta) {
        // A hidden overlay returns before gathering any strings.
        if (!this.visible) return;
        List<String> lines = new ArrayList<>();
        lines.add(SmoothGLProfiler.getInstance().getDebugString());
        lines.addAll(SmoothGLDebugHud.getInstance().getDebugStrings());
        SmoothGLTranslucentSortScheduler.getInstance().addDebugStrings(lines);
        // Lines are drawn from the top-left at x = 2, in white with shadow, 10 pixels apart, so
        // the third line sits at y = 22.
        int y = 2;
        for (String line : lines) {
            context.method_51433(class_310.method_1551().field_1772, line, 2, y, 0xFFFFFF, true);
            y += 10;
        }
    }
}
