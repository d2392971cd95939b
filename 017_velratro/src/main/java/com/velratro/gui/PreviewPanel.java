/*
 * Tracks which module the preview shows, which of its visible Mode settings is in focus, and when
 * the current animation run began. Any change of module or focus calls replay, which restarts the
 * clock and clears the shared PState. drawGeneric delegates to Previews.draw when a focused mode
 * exists. Otherwise it draws a backdrop card with the module icon and at most three visible toggle
 * or slider rows.
 */
package com.velratro.gui;

import com.velratro.config.Draft;
import com.velratro.module.Fullbright;
import com.velratro.module.Setting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;

/** Module-local configuration-panel preview runtime and generic fallback renderer. */
final class PreviewPanel {
    /**
     * started is the nanoTime origin for elapsed() and for the time passed to Previews.draw.
     */
    private com.velratro.module.Module owner; private Setting.Mode focus; private long started = System.nanoTime();
    private final Previews.PState state = new Previews.PState();

    /**
     * The same module is a no-op, so calling this every frame does not restart the animation.
     */
    void select(com.velratro.module.Module next) { if (owner != next) { owner = next; focus = null; replay(); } }

    Setting.Mode focus(com.velratro.module.Module module) {
        select(module);
        // A focus that is still visible is kept. Otherwise the first visible Mode in settings
        // order is chosen, or null if there is none.
        if (focus != null && focus.visible.getAsBoolean()) return focus;
        focus = null;
        if (module != null) for (Setting setting : module.settings)
            if (setting instanceof Setting.Mode mode && mode.visible.getAsBoolean()) { focus = mode; break; }
        return focus;
    }

    /**
     * Always replays, even when the same mode is chosen again.
     */
    void focus(Setting.Mode mode) { focus = mode; replay(); }
    void nextFocus() {
        if (owner == null) return;
        List<Setting.Mode> modes = new ArrayList<>();
        for (Setting setting : owner.settings)
            if (setting instanceof Setting.Mode mode && mode.visible.getAsBoolean()) modes.add(mode);
        // indexOf gives -1 when the current focus is no longer listed, so the next step lands on
        // the first mode. With three modes and focus at index 2, it wraps to 0.
        if (modes.isEmpty()) return; int index = modes.indexOf(focus);
        focus(modes.get((index + 1) % modes.size()));
    }

    void replay() {
        started = System.nanoTime(); state.reset();
        // Fullbright keeps its own preview state, which must restart together with this one.
        if (owner instanceof Fullbright fullbright) fullbright.replayPreview();
    }

    float elapsed() { return (System.nanoTime() - started) / 1_000_000_000f; }

    void drawGeneric(class_332 g, Theme t, com.velratro.module.Module owner, float x, float y, float w, float h) {
        Setting.Mode focus = focus(owner);
        // The time argument is seconds since started, the same value as elapsed().
        if (focus != null) { Draft.preview(owner.settings, () -> Previews.draw(g, focus, owner, Draft.mode(focus), x, y, w, h,
            (System.nanoTime() - started) / 1e9f, state, t)); return; }
        Gfx.scene(g, VisualModulePreviews.scene(), x, y, w, h, 10, .5f); Gfx.rrect(g, x+8, y+6, w-16, 108, 10, Gfx.a(t.panel|0xFF000000,.82f));
        Gfx.image(g, owner.icon, x+24, y+24, 30, t.text); int row=0;
        for (Setting setting : owner.settings) {
            // continue, not break, so rows stop at three. Only Bool and Slider settings increase
            // row.
            if (!setting.visible.getAsBoolean() || row == 3) continue;
            if (setting instanceof Setting.Bool || setting instanceof Setting.Slider) {
                // Rows are 31 px apart, starting 18 px below the top.
                float yy = y + 18 + row*31; Gfx.text(g,Gfx.Face.MEDIUM,setting.name,x+70,yy,t.text,11);
                if (setting instanceof Setting.Bool bool) { boolean on = Draft.bool(bool);
                    Gfx.rrect(g,x+w-53,yy-8,32,17,9,on ? t.toggleOn : t.track);
                    // The knob sits at w-37 when on and w-51 when off, inside the 32 px track.
                    Gfx.rrect(g,x+w-(on?37:51),yy-6,13,13,7,t.knobOn); }
                else { Setting.Slider slider = (Setting.Slider) setting; float fraction=(float)slider.fraction(Draft.slider(slider));
                    // The fill is 105 px scaled by the slider fraction, but at least 1 px.
                    Gfx.rrect(g,x+w-128,yy-3,105,6,3,t.track); Gfx.rrect(g,x+w-128,yy-3,Math.max(1,105*fraction),6,3,t.toggleOn); }
                row++;
            }
        }
    }
}
