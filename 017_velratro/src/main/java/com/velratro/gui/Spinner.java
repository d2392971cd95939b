package com.velratro.gui;

import net.minecraft.class_332;

/** Reusable loading components. */
public final class Spinner {
    private static float ease(float v)   {
        return v * v * (3 - 2 * v);
    }

    /** Indeterminate wave orb with trailing beads and a faint tracked orbit. */
    public static void orbit(class_332 g, float cx, float cy, float radius, int accent, float s) {
        float time = Gfx.seconds(), angle = time * 3.4f + 0.9f * (float)Math.sin(time * 1.7f);
        int beads = 14;
        for (int i = 0; i < beads; i++) {
            float t = (float)i / beads;
            double a = angle - i * 0.30;
            float sz = (7.0f - 4.6f * t) * s;
            float fade = (float)Math.pow(1.0f - t, 1.6);
            float x = cx + (float)Math.cos(a) * radius * s - sz / 2;
            float y = cy + (float)Math.sin(a) * radius * s - sz / 2;
            if (i < 3) Gfx.glow(g, x - 3 * s, y - 3 * s, sz + 6 * s, sz + 6 * s, (sz + 6 * s) / 2, accent, 0.35f * fade);
            Gfx.box(g, x, y, sz, sz, sz / 2, Gfx.a(accent, fade), Gfx.a(accent, fade));
        }
        float rr = radius * s;
        for (int i = 0; i < 40; i++) { // faint orbit guide drawn as dots
            double ga = i / 40.0 * 2 * Math.PI;
            Gfx.fillRect(g, cx + (float)Math.cos(ga) * rr - .5f, cy + (float)Math.sin(ga) * rr - .5f, 1, 1, Gfx.a(accent, 0.10f));
        }
    }

    /** Slow "thinking" pulse: a softly breathing halo behind any placeholder. */
    public static void breathe(class_332 g, float x, float y, float size, int color) {
        float p = 0.5f + 0.5f * (float)Math.sin(Gfx.seconds() * 1.8f);
        float s = size * (1.05f + 0.18f * p);
        Gfx.glow(g, x - s / 2, y - s / 2, s, s, s / 2, color, 0.12f + 0.22f * p);
    }

    /** Shimmering light sweep for text/button placeholders. */
    public static void shimmer(class_332 g, float x, float y, float w, float h, int color) {
        Gfx.rrect(g, x, y, w, h, h / 2, Gfx.a(color, 0.14f));
        float progress = (Gfx.seconds() * 0.65f) % 1.0f;
        float band = w * 0.38f, sx = x - band + (w + band) * ease(progress);
        Gfx.scissor(g, x, y, w, h); // stacked, narrowing bands brighten toward the sweep's core
        for (int i = 0; i < 8; i++) {
            float f = i / 8.0f, px = sx + band * 0.5f * f * 0.6f, bw = band * (1.0f - f * 0.6f);
            Gfx.rrect(g, px, y, bw, h, h / 2, Gfx.a(color, 0.12f + 0.10f * f));
        }
        g.method_44380();
    }

    /** Progress bar with the clamped fill and a sliding highlight over it. */
    public static void bar(class_332 g, float x, float y, float w, float h, float fill, int accent) {
        Gfx.rrect(g, x, y, w, h, h / 2, Gfx.a(accent, 0.14f));
        float target = Math.max(h, w * Math.min(1, fill));
        Gfx.rrect(g, x, y, target, h, h / 2, accent);
        float progress = (Gfx.seconds() * 0.9f) % 1.4f - 0.2f, px = x + progress * target;
        Gfx.scissor(g, x, y, target, h);
        Gfx.rrect(g, px, y, target * 0.25f, h, h / 2, 0x55FFFFFF);
        g.method_44380();
    }

    /** Returns 0 to 3 dots, cycling with time. */
    public static String dots() {
        return ".".repeat((int)(Gfx.seconds() * 2.2f) % 4);
    }

    private Spinner() {}
}
