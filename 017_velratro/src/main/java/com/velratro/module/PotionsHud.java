/*
 * Draws a panel listing the effects that `mc.field_1724.method_6026()` returns, one row each, with
 * an optional marker, the name with a Roman-numeral level, and a right-aligned timer. `draw` first
 * gathers four parallel lists (text, colour, blink flag, icon) that share one index per row. It
 * then sizes the panel from the widest name and timer, and paints each row. In preview with
 * nothing active it shows two sample rows instead; otherwise an empty list collapses the panel to
 * zero size.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

/**
 * Active potion effects with their level, remaining time and a coloured potion
 * icon in a row. Near expiry it blinks between its own colour and a chosen highlight.
 */
public final class PotionsHud extends HudModule {

    public PotionsHud() {
        super("potions", "Potions", "Список активных эффектов зелий с уровнем и оставшимся временем", "flask", 0.80, 0.12);
        // The array fixes the order the settings are added in; `finishSettings` runs only after
        // every `showIf` rule is attached.
        for (Setting s : new Setting[] {level, timer, marker, iconSize, textSize, rowGap, colorName, bar, blink, blinkAt, blinkColor, blinkCustom})
            settings.add(s);
        iconSize.showIf(() -> Draft.mode(marker) != 3); // no size for a hidden marker
        blink.showIf(() -> Draft.bool(timer));
        blinkAt.showIf(() -> Draft.bool(timer) && Draft.bool(blink));
        blinkColor.showIf(() -> Draft.bool(timer) && Draft.bool(blink));
        // The custom colour picker appears only when the blink colour mode is the entry one past
        // the palette names, the same test `draw` uses.
        blinkCustom.showIf(() -> Draft.bool(timer) && Draft.bool(blink)
                && Draft.mode(blinkColor) == Palette.NAMES.length);
        finishSettings();
    }

    public final Setting.Bool level = new Setting.Bool("level", "Уровень эффекта", true);
    public final Setting.Bool timer = new Setting.Bool("timer", "Оставшееся время", true);
    /** The mark before each effect: its own icon, a coloured dot or a square. */
    public final Setting.Mode marker =
            new Setting.Mode("marker", "Значок эффекта", 0, "Иконка эффекта", "Цветная точка", "Цветной квадрат", "Нет");
    public final Setting.Slider iconSize = new Setting.Slider("iconSize", "Размер значка", 6, 24, 1, 12);

    public final Setting.Bool colorName =
            new Setting.Bool("colorName", "Название цветом эффекта", false);
    /** A thin left accent bar in the effect's colour. */
    public final Setting.Bool bar =
            new Setting.Bool("bar", "Цветная полоска слева", false);

    // Blink near expiry.
    public final Setting.Bool blink = new Setting.Bool("blink", "Мигать перед окончанием", true);
    public final Setting.Slider blinkAt = new Setting.Slider("blinkAt", "Мигать за, сек", 3, 30, 1, 10);
    public final Setting.Mode blinkColor =
            new Setting.Mode("blinkColor", "Цвет мигания", 1, HudModule.withCustom(Palette.NAMES));
    public final Setting.Color blinkCustom =
            new Setting.Color("blinkCustom", "Свой цвет мигания", 0xFF3B3B);

    public final Setting.Slider rowGap =
            new Setting.Slider("rowGap", "Расстояние между строками", 0, 12, 1, 0);
    public final Setting.Slider textSize =
            new Setting.Slider("textSize", "Размер текста", 9, 18, 0.5, 11.5);

    /** Roman numerals for levels 1..10; higher levels fall back to digits. */
    private static String roman(int level) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Index 0 is the empty string, and any level of 11 or more prints as digits, so 12 gives
        // "12".
        return level < r.length ? r[level] : Integer.toString(level);
    }

    /** Remaining time of an effect: "m:ss", or infinity for an infinite one. */
    private static String time(class_1293 effect) {
        if (effect.method_48559()) return "∞";
        // Dividing by 20 gives whole seconds: 1250 becomes 62, formatted as "1:02".
        int seconds = effect.method_5584() / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void draw(class_332 context, float px, float py, boolean preview) {
        class_310 mc = class_310.method_1551();
        Gfx.beginGui();
        float k = k();
        float icon = (float) iconSize.value * k;
        float size = (float) textSize.value * k;
        // Row height is the larger of 1.55 times the text size and the marker plus 4, then the gap
        // is added. With k=1, text 11.5, marker 12 and gap 0, that is max(17.825, 16) = 17.825.
        float row = Math.max((float) textSize.value * 1.55f * k, icon + 4 * k) + (float) rowGap.value * k;
        float pad = 8 * k;

        // One row per active effect: name, then (when enabled) remaining time.
        List<String[]> rows = new ArrayList<>();
        List<Integer> rgb = new ArrayList<>();
        List<Boolean> blinking = new ArrayList<>();
        List<class_2960> icons = new ArrayList<>();
        if (mc.field_1724 != null) {
            for (class_1293 e : mc.field_1724.method_6026()) {
                String name = e.method_5579().comp_349().method_5560().getString();
                // A raw value of 0 adds no numeral, and 1 is shown as "II" because one is added
                // before conversion.
                if (level.value && e.method_5578() > 0)
                    name += " " + roman(e.method_5578() + 1);
                rows.add(new String[] {name, timer.value ? time(e) : ""});
                rgb.add(0xFF000000 | e.method_5579().comp_349().method_5556());
                // Infinite effects never blink. Others blink once the value drops below the
                // threshold in seconds times 20, e.g. under 200 for the default 10.
                blinking.add(blink.value && !e.method_48559()
                        && e.method_5584() < blinkAt.value * 20);
                icons.add(class_329.method_71644(e.method_5579()));
            }
        }
        // The second sample row takes the blink setting, so the blink styling can be seen while
        // configuring.
        if (rows.isEmpty() && preview) {
            rows.add(new String[] {"Скорость II", timer.value ? "3:00" : ""});
            rows.add(new String[] {"Сила", timer.value ? "1:20" : ""});
            rgb.add(0xFF7CAFC6);
            rgb.add(0xFF932423);
            blinking.add(false);
            blinking.add(blink.value);
            icons.add(class_329.method_71644(class_1294.field_5904));
            icons.add(class_329.method_71644(class_1294.field_5910));
        }
        // With no rows, width and height go to zero so the panel takes no space and nothing is
        // drawn.
        if (rows.isEmpty()) { w = 0; h = 0; return; }

        float nameW = 0, timeW = 0;
        for (String[] r : rows) {
            nameW = Math.max(nameW, Gfx.width(Gfx.Face.MEDIUM, r[0], size));
            timeW = Math.max(timeW, Gfx.width(Gfx.Face.MEDIUM, r[1], size));
        }
        // Marker width is 0 when hidden, the icon size plus 5 for the effect icon, and 10 for a
        // dot or square, all scaled by k.
        float markW = marker.index == 3 ? 0 : (marker.index == 0 ? icon + 5 * k : 10 * k);
        // Example with k=1, a 12 icon, names up to 60 wide and timers up to 25: 16 + 17 + 60 + 37
        // = 130.
        w = pad * 2 + markW + nameW + (timer.value ? 12 * k + timeW : 0);
        h = rows.size() * row + 6 * k;

        for (int i = 0; i < rows.size(); i++) {
            float cy = py + 3 * k + i * row + row / 2f;
            float x = px + pad;
            if (bar.value)
                Gfx.rrect(context, px + 2 * k, cy - row * 0.35f, 2.5f * k, row * 0.7f, 1.2f * k, rgb.get(i));
            if (marker.index == 0) {
                context.method_52706(class_10799.field_56883, icons.get(i),
                        Math.round(x), Math.round(cy - icon / 2), Math.round(icon), Math.round(icon));
                // Repeats the setup done at the top of `draw` after the texture call, before the
                // following `Gfx` drawing.
                Gfx.beginGui();
            } else if (marker.index == 1) {
                Gfx.rrect(context, x, cy - 3 * k, 6 * k, 6 * k, 3 * k, rgb.get(i));
            } else if (marker.index == 2) {
                Gfx.rrect(context, x, cy - 3 * k, 6 * k, 6 * k, 1.5f * k, rgb.get(i));
            }
            float nx = x + markW;
            int textColor = colorName.value ? rgb.get(i) : ink();
            // On blink frames the name follows the accent too, not just the timer.
            boolean on = blinking.get(i) && System.currentTimeMillis() / 300 % 2 == 0;
            int accent = blinkColor.index == Palette.NAMES.length
                    ? (0xFF000000 | blinkCustom.value)
                    : Palette.color(blinkColor.index, phase(), 255);
            if (on) textColor = accent;
            Gfx.text(context, Gfx.Face.MEDIUM, rows.get(i)[0], nx, cy, textColor, size);
            if (timer.value) {
                // The timer's left edge is the panel's right edge minus padding minus its own
                // width, so every timer ends on the same line.
                float tx = px + w - pad - Gfx.width(Gfx.Face.MEDIUM, rows.get(i)[1], size);
                Gfx.text(context, Gfx.Face.MEDIUM, rows.get(i)[1], tx, cy,
                        on ? accent : 0xFFB8BEC8, size);
            }
        }
    }
}
