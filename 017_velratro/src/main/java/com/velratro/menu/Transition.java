/*
 * Darkens the screen briefly after a screen change. mark records when a change starts, and render,
 * called every frame, draws a fading black overlay until the timed fade ends. startedAt is the
 * shared state: zero means no fade, and both cancel and a finished fade reset it.
 */
package com.velratro.menu;

import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.BlScreen;
import com.velratro.gui.Gfx;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3928;
import net.minecraft.class_408;
import net.minecraft.class_412;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_465;

public final class Transition {

    private Transition() {
    }

    private static long startedAt = 0;

    public static void mark(class_437 from, class_437 to) {
        // Null targets, switches to the same screen, targets of the listed types and quiet
        // MenuBase screens start no fade.
        if (to == null || to == from) return;
        if (to instanceof class_408) return;
        if (to instanceof class_465) return;
        if (to instanceof BlScreen) return;
        if (to instanceof MenuBase mb && mb.quiet) return;
        startedAt = System.nanoTime();
    }

    public static void cancel() {
        startedAt = 0;
    }

    public static void render(class_332 g) {
        class_437 cur = class_310.method_1551().field_1755;
        // Independently of the fade, LoadingArt.fadeOut runs when custom menus are on and the
        // current screen is none of the four excluded types.
        if (MenuState.useCustom()
                && !(cur instanceof BlLoadingScreen)
                && !(cur instanceof class_412)
                && !(cur instanceof class_3928)
                && !(cur instanceof class_435)) {
            LoadingArt.fadeOut(g);
        }
        if (!GuiSettings.animations.value || startedAt == 0) return;

        // The duration is 0.32 s divided by animSpeed/100, with that divisor floored at 0.25. A
        // speed of 100 gives 0.32 s, 200 gives 0.16 s, and anything below 25 gives 1.28 s.
        float secs = 0.32f / Math.max(0.25f, (float) GuiSettings.animSpeed.value / 100f);
        float k = (System.nanoTime() - startedAt) / 1_000_000_000f / secs;
        if (k >= 1f) {
            startedAt = 0;
            return;
        }
        g.method_71048();
        Gfx.beginGui();
        Gfx.setAlpha(1f);
        // The overlay alpha starts at 0.92 and eases out to zero.
        float a = 1f - Anim.easeOut(k);
        int c = Gfx.a(0xFF000000, 0.92f * a);
        Gfx.fillRect(g, 0, 0, g.method_51421(), g.method_51443(), c);
    }
}
