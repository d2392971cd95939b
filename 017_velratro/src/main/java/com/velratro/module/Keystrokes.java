/*
 * Draws a HUD block of movement keys laid out as one key above a row of three, with optional rows
 * below for two mouse buttons with per-second click counts, a space bar, and Shift/Ctrl. tick()
 * runs apart from drawing: on each press edge of a mouse button it queues a timestamp and drops
 * those older than a second, so each deque's size is the current CPS. draw() places every key
 * top-down and calls key() with a fixed index that picks that key's own slot in the animation map.
 * It then sets the block's width and height from the row it finished on.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import java.util.ArrayDeque;

import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_332;

/** Keystrokes: клавиши движения с подписями WASD или стрелками, анимированное нажатие,
 *  счётчик ЛКМ/ПКМ с CPS. */
public final class Keystrokes extends HudModule {

    public final Setting.Bool    mouse    = new Setting.Bool(   "mouse",    "Кнопки мыши и CPS", true);
    public final Setting.Bool    space    = new Setting.Bool(   "space",    "Пробел", true);
    public final Setting.Mode    pressed  = new Setting.Mode(   "pressed",  "Цвет нажатой клавиши", 3, Palette.NAMES);
    public final Setting.Mode    keyStyle = new Setting.Mode(   "keyStyle", "Вид клавиш", 0, HudStyle.PANELS);
    public final Setting.Mode    labels   = new Setting.Mode(   "labels",   "Подписи клавиш", 0, "WASD", "Стрелки", "Без подписей");
    // Анимация нажатия: переключаемый флажок + её вид.
    public final Setting.Bool    pressAnim  = new Setting.Bool("pressAnim",  "Анимация нажатия", true);
    public final Setting.Mode    pressStyle = new Setting.Mode("pressStyle", "Вид нажатия", 0,
            "Вдавливание", "Увеличение", "Свечение", "Волна", "Подъём");
    public final Setting.Bool    sneak    = new Setting.Bool(   "sneak",    "Клавиши Shift и Ctrl", false);
    public final Setting.Bool    cps      = new Setting.Bool(   "cps",      "Показывать CPS", true);
    public final Setting.Slider  keySize  = new Setting.Slider( "keySize",  "Размер клавиши", 22, 44, 1, 30);
    public final Setting.Slider  keyGap   = new Setting.Slider( "keyGap",   "Расстояние между клавишами", 0, 10, 1, 4);
    public final Setting.Slider  keyRound = new Setting.Slider( "keyRound", "Скругление клавиш", 0, 16, 1, 6);
    public final Setting.Slider  keyOpacity = new Setting.Slider("keyOpacity","Прозрачность клавиш, %", 0, 100, 5, 55);

    /** Время нажатий для счёта CPS. */
    private final ArrayDeque<Long> lClicks = new ArrayDeque<>();
    private final ArrayDeque<Long> rClicks = new ArrayDeque<>();
    /**
     * Button state from the previous tick, so a held button adds only one timestamp instead of one
     * per tick.
     */
    private boolean lWas, rWas;
    /** Анимация нажатия: плавная «глубина» на клавишу (-> 1 при нажатии) и
     *  время прошлого кадра — своё на каждую клавишу, чтобы анимировались независимо. */
    private final java.util.Map<Integer, float[]> anim = new java.util.HashMap<>();

    /**
     * Also reports neon in use when the draft value of keyStyle is mode index 5.
     */
    @Override protected boolean neonUsed() { return super.neonUsed() || Draft.mode(keyStyle) == 5; }

    public Keystrokes() {
        super("keystrokes", "Keystrokes",
                "Показывает на экране нажатые клавиши движения, прыжок и кнопки мыши со счётчиком CPS",
                "keys", 0.012, 0.400);
        // Settings are registered in the order of this array, not in the order the fields are
        // declared.
        for (Setting s : new Setting[]{keyStyle, keySize, keyGap, keyRound, keyOpacity, labels, pressed,
                pressAnim, pressStyle, mouse, cps, space, sneak}) settings.add(s);
        // Each dependent option shows only while the draft value of its parent flag is on.
        pressStyle.showIf(() -> Draft.bool(pressAnim));
        cps.showIf(() -> Draft.bool(mouse));
        finishSettings();
    }

    /** Фиксируем нажатия мыши для CPS независимо от отрисовки, чтобы счёт не терялся. */
    @Override public void tick() {
        class_310 mc = class_310.method_1551();
        // With no field_1729 the tick returns early, so no clicks are recorded and old timestamps
        // are not pruned until it is back.
        if (mc.field_1729 == null) return;
        boolean l = mc.field_1729.method_1608();
        boolean r = mc.field_1729.method_1609();
        // The same now stamps new clicks and drives the pruning below, which drops entries more
        // than 1000 ms old. A click at 5000 stays counted until now passes 6000.
        long now = System.currentTimeMillis();
        // Only a press edge (down now, up last tick) is counted as a click.
        if (l && !lWas) lClicks.add(now);
        if (r && !rWas) rClicks.add(now);
        lWas = l;
        rWas = r;
        while (!lClicks.isEmpty() && now - lClicks.peek() > 1000) lClicks.poll();
        while (!rClicks.isEmpty() && now - rClicks.peek() > 1000) rClicks.poll();
    }

    /**
     * idx keys the per-key animation state, so reusing an index would make two keys share one
     * depth. sub, when not null, adds a second, smaller text line.
     */
    private void key(class_332 c, int idx, float x, float y, float w, float h, String label, boolean on, String sub) {
        float k = k();
        float r = (float) keyRound.value * k;

        // Плавная «глубина нажатия» 0..1 (анимацию отключают — тогда сразу 0/1).
        float[] st = anim.computeIfAbsent(idx, i -> new float[] {0f, 0f});
        long nowNs = System.nanoTime();
        // dt is the seconds since this key was last drawn, capped at 0.1. On the first draw st[1]
        // is 0, so the cap keeps the huge gap from mattering.
        float dt = Math.min(0.1f, (float) (nowNs / 1e9 - st[1]));
        st[1] = (float) (nowNs / 1e9);
        float target = on ? 1f : 0f;
        // Eases depth toward 0 or 1 by the factor min(1, max(0.02, dt)·18). At dt = 0.016 the
        // factor is 0.288, so a fresh press goes from 0 to 0.288 in one frame. At dt = 0.1 the
        // factor is clamped to 1 and depth jumps straight to the target.
        st[0] += (target - st[0]) * Math.min(1f, Math.max(0.02f, dt) * 18f);
        // With animation off the smoothed state is still updated, but the drawn depth is exactly 0
        // or 1.
        float depth = pressAnim.value ? st[0] : (on ? 1f : 0f);

        // The opacity percent becomes the alpha byte on a fixed dark RGB. At 55% that is
        // round(140.25) = 140 in the top byte.
        int baseCol = (int) Math.round(2.55 * keyOpacity.value) << 24 | 0x101010;
        int col = Palette.color(pressed.index, phase(), 255);

        // Геометрия «вдавливания»: при нажатии клавиша смещается/меняет размер.
        float shrink = 0f, dy = 0f;
        if (pressAnim.value) {
            switch (pressStyle.index) {
                // A negative shrink moves the origin inward and narrows the key. With k = 1 and
                // depth = 1, x moves by +2 and the width drops by 4.
                case 0 -> shrink = -2f * k * depth;        // вдавливание — уменьшение
                case 1 -> shrink = 2f * k * depth;         // увеличение
                case 4 -> dy = -3f * k * depth;            // подъём — вверх
                default -> { }
            }
        }
        float gx = x - shrink, gy = y - shrink + dy, gw = w + shrink * 2f, gh = h + shrink * 2f;

        // Свечение под клавишей во время нажатия (стиль «Свечение»).
        if (pressAnim.value && pressStyle.index == 2 && depth > 0.05f)
            com.velratro.gui.Gfx.glow(c, gx, gy, gw, gh, r, col, depth);

        // Blends from the idle fill toward the pressed colour at 65% alpha, in proportion to
        // depth.
        int fill = com.velratro.gui.Gfx.lerp(baseCol, com.velratro.gui.Gfx.a(col, 0.65f), depth);
        // Offsetting the phase by idx·0.07 keeps the keys' animated panel effects out of step with
        // each other.
        HudStyle.panel(c, keyStyle.index, gx, gy, gw, gh, r, fill, accent.index, phase() + idx * 0.07);

        // «Волна» — расходящееся кольцо наружу, пока клавиша под пальцем.
        if (pressAnim.value && pressStyle.index == 3 && on) {
            long now = System.currentTimeMillis();
            // The ring repeats every 450 ms. At now % 450 = 225, wave = 0.5, so the ring sits
            // 2.5·k outside the key at half the colour's alpha.
            float wave = (now % 450L) / 450f;                 // 0..1 за цикл
            float wr = 5f * k * wave;                          // кольцо растёт наружу
            com.velratro.gui.Gfx.box(c, gx - wr, gy - wr, gw + wr * 2f, gh + wr * 2f, r + wr, 0,
                    com.velratro.gui.Gfx.a(col, 1f - wave));
        }

        float f = 12.5f * k;
        int ink = ink();
        if (sub == null) {
            float tw = com.velratro.gui.Gfx.width(com.velratro.gui.Gfx.Face.BOLD, label, f);
            com.velratro.gui.Gfx.text(c, com.velratro.gui.Gfx.Face.BOLD, label, gx + (gw - tw) / 2f, gy + gh / 2f, ink, f);
        } else {            // две строки: буква и счётчик CPS
            float tw = com.velratro.gui.Gfx.width(com.velratro.gui.Gfx.Face.BOLD, label, f);
            com.velratro.gui.Gfx.text(c, com.velratro.gui.Gfx.Face.BOLD, label, gx + (gw - tw) / 2f, gy + gh / 2f - 5f * k, ink, f);
            float f2 = 9f * k;
            float tw2 = com.velratro.gui.Gfx.width(com.velratro.gui.Gfx.Face.MEDIUM, sub, f2);
            com.velratro.gui.Gfx.text(c, com.velratro.gui.Gfx.Face.MEDIUM, sub, gx + (gw - tw2) / 2f, gy + gh / 2f + 8f * k, com.velratro.gui.Gfx.a(ink, 0.8f), f2);
        }
    }

    @Override
    protected void draw(class_332 c, float x, float y, boolean preview) {
        class_310 mc = class_310.method_1551();
        com.velratro.gui.Gfx.beginGui();
        float k = k();
        float sz = (float) keySize.value * k;
        float gap = (float) keyGap.value * k;
        class_315 go = mc.field_1690;
        String[] l = labels.index == 0 ? new String[]{"W", "A", "S", "D"}
                   : labels.index == 1 ? new String[]{"↑", "←", "↓", "→"}
                   : new String[]{"", "", "", ""};

        // In preview, demo flips every 700 ms and drives only the top key, so the press animation
        // can be seen without input.
        boolean demo = preview && (System.currentTimeMillis() / 700L) % 2 == 0;

        // Ряд WASD: верх по центру, ниже A S D.
        key(c, 0, x + sz + gap, y, sz, sz, l[0], go.field_1894.method_1434() || demo, null);
        key(c, 1, x, y + sz + gap, sz, sz, l[1], go.field_1913.method_1434(), null);
        key(c, 2, x + sz + gap, y + sz + gap, sz, sz, l[2], go.field_1881.method_1434(), null);
        key(c, 3, x + (sz + gap) * 2, y + sz + gap, sz, sz, l[3], go.field_1849.method_1434(), null);

        // cy tracks the top of the next row; the optional rows below each push it down by their
        // height plus the gap.
        float cy = y + (sz + gap) * 2;
        // The full row is three keys plus two gaps. At size 30 and gap 4 that is 98.
        float rowW = sz * 3 + gap * 2;

        // Кнопки мыши со счётчиком CPS.
        if (mouse.value) {
            // Two half-width keys and one gap fill the row exactly: (98 − 4) / 2 = 47.
            float half = (rowW - gap) / 2f;
            key(c, 4, x, cy, half, sz, "ЛКМ", mc.field_1729.method_1608(), cps.value ? lClicks.size() + " CPS" : null);
            key(c, 5, x + half + gap, cy, half, sz, "ПКМ", mc.field_1729.method_1609(), cps.value ? rClicks.size() + " CPS" : null);
            cy += sz + gap;
        }
        if (space.value) {
            // The space bar is 0.73 of a key tall. At size 30 that is 21.9.
            key(c, 6, x, cy, rowW, sz * 0.73f, "ПРОБЕЛ", go.field_1903.method_1434(), null);
            cy += sz * 0.73f + gap;
        }
        if (sneak.value) {
            float half = (rowW - gap) / 2f;
            key(c, 7, x, cy, half, sz * 0.73f, "SHIFT", go.field_1832.method_1434(), null);
            key(c, 8, x + half + gap, cy, half, sz * 0.73f, "CTRL", go.field_1867.method_1434(), null);
            cy += sz * 0.73f + gap;
        }

        // The height drops the gap added after the last row. With defaults (mouse and space on, k
        // = 1), cy ends at y + 127.9 and h = 123.9.
        w = rowW;
        h = cy - y - gap;
    }
}
