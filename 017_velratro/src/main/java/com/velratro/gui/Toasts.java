package com.velratro.gui;

import com.velratro.config.GuiSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;

/** On-screen notices: stacked at the top right, each shown for a few seconds. */
public final class Toasts {
    public enum Kind { SUCCESS, INFO, ERROR }

    private record Toast(String text, Kind kind, long shown) {}

    private static final long LIFE = 3_000_000_000L;
    private static final int MAX = 4;
    private static final List<Toast> SHOWN = new ArrayList<>();

    private Toasts() {}

    public static void show(String text) { show(text, Kind.INFO); }

    /** Adds a notice unless notices are off; plays the notice sound when it is on. */
    public static void show(String text, Kind kind) {
        if (!GuiSettings.toasts.value || text == null || text.isEmpty()) return;
        synchronized (SHOWN) {
            SHOWN.add(new Toast(text, kind, System.nanoTime()));
            while (SHOWN.size() > MAX) SHOWN.remove(0);
        }
        if (GuiSettings.toastSound.value && GuiSettings.toastVolume.value > 0) {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.method_1483() != null)
                mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, 1.0F,
                        (float) (GuiSettings.toastVolume.value / 100.0)));
        }
    }

    public static void render(class_332 g) {
        List<Toast> list;
        long now = System.nanoTime();
        synchronized (SHOWN) {
            SHOWN.removeIf(t -> now - t.shown >= LIFE);
            if (SHOWN.isEmpty()) return;
            list = new ArrayList<>(SHOWN);
        }
        Theme th = Theme.current();
        float saved = Gfx.getAlpha();
        Gfx.beginGui();
        float y = 8;
        for (int i = list.size() - 1; i >= 0; i--) {
            Toast t = list.get(i);
            float age = (now - t.shown) / 1e9f;
            float a = Anim.clamp01(Math.min(age / 0.2f, (LIFE / 1e9f - age) / 0.3f));
            float tw = Gfx.width(Gfx.Face.BOLD, t.text, 9) + 28;
            float x = g.method_51421() - tw - 8 + (1 - a) * 16;
            int edge = switch (t.kind) {
                case SUCCESS -> 0xFF4CC46A;
                case ERROR -> 0xFFE05050;
                case INFO -> th.borderHi;
            };
            Gfx.setAlpha(saved * a);
            Gfx.box(g, x, y, tw, 24, 7, (th.panel & 0x00FFFFFF) | 0xF4000000, edge);
            Gfx.text(g, Gfx.Face.BOLD, t.text, x + 14, y + 12, th.text, 9);
            y += 28;
        }
        Gfx.setAlpha(saved);
    }
}
