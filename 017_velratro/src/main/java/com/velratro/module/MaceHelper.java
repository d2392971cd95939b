/*
 * Shows a HUD readout of a charge value, taken from the player or, in preview, from a looping
 * ramp. The value picks a colour stage and drives a bar, a percentage label and a fall-distance
 * line. The HUD is drawn only while the main-hand stack is item field_49814. The constructor
 * stores the instance in a static field, so the static tints() can answer for other code whether a
 * given stack should be coloured.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Mace Helper: показывает заряд булавы цветом и шкалой. */
public final class MaceHelper extends HudModule {

    /**
     * Holds the last constructed instance; tints() returns false while it is null.
     */
    public static MaceHelper INSTANCE;

    public final Setting.Bool   tint  = new Setting.Bool("tint", "Красить саму булаву", true);
    public final Setting.Slider tintPower = new Setting.Slider("tintPower", "Сила цвета на булаве, %", 20, 100, 5, 70);
    public final Setting.Bool   bar   = new Setting.Bool("bar", "Шкала заряда", true);
    public final Setting.Bool   percent   = new Setting.Bool("percent", "Проценты", true);
    public final Setting.Bool   fall  = new Setting.Bool("fall", "Высота падения для удара сверху", true);
    public final Setting.Slider length  = new Setting.Slider("length", "Длина шкалы", 40, 160, 5, 80);

    public MaceHelper() {
        super("macehelper", "Mace Helper", "Показывает, насколько заряжена булава, цветом и шкалой",
                "target", 0.450, 0.580);
        INSTANCE = this;
        // The background is turned off by default for this module.
        bg.value = false;
        for (Setting s : new Setting[]{tint, tintPower, bar, length, percent,
                fall}) settings.add(s);
        tintPower.showIf(() -> Draft.bool(tint));
        length.showIf(() -> Draft.bool(bar));
        finishSettings();
    }

    /** Миграция настроек не нужна. */
    @Override public void migrate(com.google.gson.JsonObject o) { }

    /** Доля заряда 0..1 по кулдауну атаки игрока. */
    public static float charge() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 1;
        // Clamped to 0..1; with no player the charge counts as full.
        return Math.max(0, Math.min(1, mc.field_1724.method_7261(0))); 
    }

    /** Ступень заряда 0..3 для выбора цвета. */
    public static int stage(float c) {
        // Checking 0.999 rather than 1 lets a float just under 1 count as full. For example, 0.5
        // falls through to stage 1.
        if (c >= 0.999f) return 3;
        if (c >= 0.66f) return 2;
        if (c >= 0.33f) return 1;
        return 0;
    }

    /**
     * Indexed by stage(), from 0 (lowest charge) to 3 (full).
     */
    public static final int[] COLORS = {0xFF4B4B, 0xFFD23F, 0x4B8CFF, 0x45E07A};

    /**
     * Every condition must hold. The main-hand check compares by reference, so an equal stack that
     * is a different object does not qualify.
     */
    public static boolean tints(class_1799 stack) {
        class_310 mc = class_310.method_1551();
        return INSTANCE != null && INSTANCE.isActive() && INSTANCE.tint.value
                && mc.field_1724 != null
                && stack.method_31574(class_1802.field_49814)
                && stack == mc.field_1724.method_6047();
    }

    @Override protected boolean visible(boolean preview) {
        class_310 mc = class_310.method_1551();
        return preview || (mc.field_1724 != null
                && mc.field_1724.method_6047().method_31574(class_1802.field_49814));
    }

    @Override
    protected void draw(class_332 c, float x, float y, boolean preview) {
        class_310 mc = class_310.method_1551();
        float k = k();
        // The preview ramp runs 0 to about 1.33 over each 2400 ms. The cap below holds it full for
        // the last 600 ms of every cycle.
        float f = preview ? (System.currentTimeMillis() % 2400) / 1800f : charge();
        f = Math.min(1f, f);
        int col = 0xFF000000 | COLORS[stage(f)];

        com.velratro.gui.Gfx.beginGui();
        float bw = (float) length.value * k;
        float cy = y + 2 * k;
        // The width is the bar length even when the bar is hidden, so the text rows centre on the
        // same span.
        w = bw;
        if (bar.value) {   // трек + цветная заливка
            com.velratro.gui.Gfx.rrect(c, x, cy, bw, 6 * k, 3 * k, 0x90000000);
            // The fill is at least 6·k wide, the same as its height, so a small charge still draws
            // a complete rounded shape.
            if (f > 0.02f)
                com.velratro.gui.Gfx.rrect(c, x, cy, Math.max(6 * k, bw * f), 6 * k, 3 * k, col);
            cy += 10 * k;
        }
        if (percent.value) {   // заряд текстом
            // The text shows "Заряжена" only at f ≥ 1; otherwise it shows a rounded percent, e.g.
            // 0.456 → "46%".
            String pct = f >= 1f ? "Заряжена" : Math.round(f * 100) + "%";
            float fp = 10f * k;
            float tw = com.velratro.gui.Gfx.width(com.velratro.gui.Gfx.Face.BOLD, pct, fp);
            com.velratro.gui.Gfx.text(c, com.velratro.gui.Gfx.Face.BOLD, pct, x + (bw - tw) / 2f, cy + 5 * k, col, fp);
            cy += 12 * k;
        }
        if (fall.value) {   // высота падения, начиная с полутора блоков
            // The preview uses a fixed 7.0 so the line, which appears only from 1.5, is visible.
            double drop = preview ? 7.0 : (mc.field_1724 == null ? 0.0 : mc.field_1724.field_6017);
            if (drop >= 1.5) {
                // Locale.ROOT keeps the decimal point fixed regardless of the system locale.
                String txt = "Падение " + String.format(java.util.Locale.ROOT, "%.1f", drop) + " м";
                float fp = 9f * k;
                float tw = com.velratro.gui.Gfx.width(com.velratro.gui.Gfx.Face.MEDIUM, txt, fp);
                com.velratro.gui.Gfx.text(c, com.velratro.gui.Gfx.Face.MEDIUM, txt, x + (bw - tw) / 2f, cy + 4 * k, ink(), fp);
                cy += 11 * k;
            }
        }
        // With every row turned off, the height falls back to 8·k instead of a tiny value.
        h = Math.max(8 * k, cy - y);
    }
}
