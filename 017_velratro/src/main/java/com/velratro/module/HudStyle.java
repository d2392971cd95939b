/*
 * Draws the decorative panel shapes that HUD elements put behind their content, chosen by an index
 * into PANELS. panel() is the entry point. It clamps the corner radius, derives two border colors
 * from the accent palette at phase and phase+0.33, and hands the shape to Gfx primitives. A few
 * styles use the private helpers: shaded() for the gradient and blend() to tint the body. back()
 * builds ARGB backdrop fills from the BACK table. The static neon field is shared by every caller
 * and sets how many glow passes the neon-frame style draws.
 */
package com.velratro.module;

import com.velratro.gui.Gfx;

import net.minecraft.class_332;

/** Rendering of the common panel shapes for HUD elements. */
public final class HudStyle {
    /**
     * Display labels for the panel styles; the position of each label is the style index that
     * panel() switches on, and indices past the last case fall through to the cut-corner default.
     */
    public static final String[] PANELS = {"Тёмная плашка", "Пилюля", "Прямоугольник", "Стекло", "Рамка",
        "Неоновая рамка", "Градиент", "Линия сверху", "Линия слева", "Подчёркивание", "Уголки",
        "Двойная рамка", "Тень", "Переливающаяся рамка", "Срезанный блок"};

    /**
     * Labels for the backdrop colors, kept in the same order as BACK so a chosen label index can
     * be passed straight to back().
     */
    public static final String[] BACK_NAMES = {"Чёрный", "Графит", "Синий", "Фиолетовый", "Зелёный", "Красный", "Белый"};
    // Alpha-free backdrop colors (RGB).
    private static final int[] BACK = {0x0B0B0F, 0x2A2D34, 0x13224A, 0x2B1650, 0x10301F, 0x3A1218, 0xF2F3F6};

    /** Glow strength for neon frames. */
    public static float neon = 1f;

    /**
     * Builds a vertical gradient from color t at the top to color b at the bottom, as 0.5-tall
     * horizontal strips. Each strip is inset by the circle equation so the top and bottom corners
     * come out rounded. Example with r = 4: the first strip has d = 0.25, so inset = 4 - sqrt(16 -
     * 3.75²) ≈ 2.61; any strip whose distance to the nearer edge is at least r is not inset.
     */
    private static void shaded(class_332 c, float x, float y, float w, float h, float r, int t, int b) {
        float step = 0.5f;
        for (float cy = 0; cy < h; cy += step) {
            float d = Math.min(cy + step / 2f, h - cy - step / 2f);
            float inset = d < r ? r - (float) Math.sqrt(Math.max(0f, r * r - (r - d) * (r - d))) : 0f;
            Gfx.fillRect(c, x + inset, y + cy, w - 2 * inset, Math.min(step, h - cy), Gfx.lerp(t, b, cy / h));
        }
    }

    /** Backdrop color with the module's own alpha. */
    public static int back(int idx, int alpha) {
        // Clamps alpha to 0..255 and the index to the table, so back(9, 300) yields 0xFF000000 |
        // BACK[6].
        return (Math.max(0, Math.min(255, alpha)) << 24)
            | BACK[Math.max(0, Math.min(BACK.length - 1, idx))];
    }

    /** Mixes the color channels of {@code base} toward {@code from}, keeping the alpha of {@code base}. */
    private static int blend(int base, int from, float t) {
        return (base & 0xFF000000) | Palette.mix(base & 0xFFFFFF, from & 0xFFFFFF, t);
    }

    /** Draws a panel of the given style. {@code body} is the fill, {@code accent}+{@code phase} the border color source. */
    public static void panel(class_332 c, int style, float x, float y, float w, float h,
                             float radius, int body, int accent, double phase) {
        // Panels 1 unit or smaller in either direction draw nothing.
        if (w <= 1 || h <= 1) return;
        int c1 = Palette.color(accent, phase, 255);
        int c2 = Palette.color(accent, phase + 0.33, 255);
        // The radius is capped at half the smaller side so opposite corners cannot overlap; a 20×6
        // panel with radius 8 uses r = 3.
        float r = Math.min(radius, Math.min(w, h) / 2f);
        switch (style) {
            case 0 -> Gfx.rrect(c, x, y, w, h, r, body);
            case 1 -> Gfx.rrect(c, x, y, w, h, h / 2f, body);
            case 2 -> Gfx.fillRect(c, x, y, w, h, body);
            case 3 -> {
                Gfx.box(c, x, y, w, h, r, Gfx.a(body, 0.55f), 0x55FFFFFF);
                Gfx.sheen(c, x, y, w, h, r, 0x30FFFFFF);
            }
            case 4 -> Gfx.box(c, x, y, w, h, r, body, c1);
            case 5 -> {
                // One glow pass per unit of neon strength.
                float grow = neon;
                // Runs one pass per remaining unit of strength. With neon = 2.3 the passes get
                // strengths 1, 1 and 0.3; with neon ≤ 0.05 no glow is drawn, and the border alpha
                // then falls back toward 0.4.
                for (; grow > 0.05f; grow -= 1f) {
                    Gfx.glow(c, x, y, w, h, r, c1, Math.min(1f, grow));
                }
                Gfx.box(c, x, y, w, h, r, body, Gfx.a(c1, Math.min(1f, 0.4f + neon * 0.6f)));
            }
            case 6 -> shaded(c, x, y, w, h, r, blend(body, c1, 0.55f), blend(body, c2, 0.2f));
            case 7 -> {
                Gfx.rrect(c, x, y, w, h, r, body);
                Gfx.rrect(c, x + r, y, w - 2 * r, 2, 1, c1);
            }
            case 8 -> {
                Gfx.rrect(c, x, y, w, h, r, body);
                Gfx.rrect(c, x + 1, y + r * 0.6f, 2.5f, h - r * 1.2f, 1.2f, c1);
            }
            case 9 -> Gfx.rrect(c, x + 2, y + h - 2, w - 4, 2, 1, c1);
            case 10 -> {
                Gfx.rrect(c, x, y, w, h, r, Gfx.a(body, 0.6f));
                float len = Math.min(8f, Math.min(w, h) / 3f);
                for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
                    Gfx.fillRect(c, i == 0 ? x : x + w - len, j == 0 ? y : y + h - 1.5f, len, 1.5f, c1);
                    Gfx.fillRect(c, i == 0 ? x : x + w - 1.5f, j == 0 ? y : y + h - len, 1.5f, len, c1);
                }
            }
            case 11 -> {
                Gfx.box(c, x, y, w, h, r, body, c1);
                // Second frame inset by 2.5 on each side, passed a fill of 0 and an outline of c2
                // at 60% alpha.
                Gfx.box(c, x + 2.5f, y + 2.5f, w - 5, h - 5, Math.max(0, r - 2.5f), 0, Gfx.a(c2, 0.6f));
            }
            case 12 -> {
                Gfx.rrect(c, x + 3, y + 3, w, h, r, 0x66000000);
                Gfx.rrect(c, x, y, w, h, r, body);
            }
            case 13 -> {
                // Border segments colored along the palette, shifting with the phase.
                Gfx.rrect(c, x, y, w, h, r, body);
                // Walks the perimeter clockwise in 5-unit steps: top edge left to right, right
                // edge downward, bottom edge right to left, left edge upward. The color phase
                // advances by pr/per, so the palette cycles once around the frame. Example: w =
                // 20, h = 10 gives per = 60, and pr = 25 lands on the right edge 5 units down.
                float per = 2 * (w + h);
                float step = 5f;
                for (float pr = 0; pr < per; pr += step) {
                    int cc = Palette.color(accent, phase + pr / per, 255);
                    float seg = Math.min(step, per - pr);
                    if (pr < w) Gfx.fillRect(c, x + pr, y, Math.min(seg, w - pr), 1.5f, cc);
                    else if (pr < w + h) Gfx.fillRect(c, x + w - 1.5f, y + pr - w, 1.5f, Math.min(seg, w + h - pr), cc);
                    else if (pr < 2 * w + h) Gfx.fillRect(c, x + w - (pr - w - h) - seg, y + h - 1.5f, seg, 1.5f, cc);
                    else Gfx.fillRect(c, x, y + h - (pr - 2 * w - h) - seg, 1.5f, seg, cc);
                }
            }
            default -> {
                // Flat panel with all four corners cut off and an accent line along the bottom.
                float cut = Math.min(6f, Math.min(w, h) / 4f);
                // The three body rectangles form a cross that leaves a cut × cut square empty at
                // each corner; cut is capped at 6 and at a quarter of the smaller side.
                Gfx.fillRect(c, x + cut, y, w - 2 * cut, h, body);
                Gfx.fillRect(c, x, y + cut, cut, h - 2 * cut, body);
                Gfx.fillRect(c, x + w - cut, y + cut, cut, h - 2 * cut, body);
                Gfx.fillRect(c, x + cut, y + h - 2, w - 2 * cut, 2, c1);
            }
        }
    }

    private HudStyle() {}
}
