/*
 * Draws a HUD circle for the stack the player is using and how far that use has gone. Each frame
 * `draw` takes the stack from `stack`, turns it into a 0..1 fraction with `progress`, and eases
 * that fraction into the `shown` field across frames. It then draws, each part behind its own
 * setting, a dark disc with glow, one of fifteen indicator styles from `indicator`, the item icon,
 * a four-part bar, and a ready or percent label. `tint` also reads `shown`, so the indicator
 * colours follow the eased value. Preview mode uses a fixed stack and a clock-driven fraction
 * instead of player state.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;
import com.google.gson.JsonObject;

import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** HUD circle showing the item currently in use together with its use or charge progress. */
public final class UseProgress extends HudModule {
    public final Setting.Slider size = new Setting.Slider("size", "Размер круга", 32, 120, 1, 58);
    public final Setting.Slider thickness = new Setting.Slider("thickness", "Толщина прогресса", 1, 8, 0.5, 3);
    public final Setting.Mode color = new Setting.Mode("progressColor", "Цвет прогресса", 3, Palette.NAMES);
    public final Setting.Mode ring = new Setting.Mode("ring", "Вид индикатора", 0,
            "Сплошное кольцо","Точки","Сегменты","Штрихи наружу","Квадрат","Ромб","Шестиугольник",
            "Двойное кольцо","Спираль","Полукруг","Полоса снизу","Вертикальная полоса","Столбики","Заливка круга","Орбита");
    public final Setting.Bool spin = new Setting.Bool("spin", "Вращение", false);
    public final Setting.Slider spinSpeed = new Setting.Slider("spinSpeed", "Скорость вращения, %", 10, 400, 10, 100);
    public final Setting.Bool track = new Setting.Bool("track", "Показывать незаполненную часть", true);
    public final Setting.Bool item = new Setting.Bool("item", "Показывать предмет", true);
    public final Setting.Bool stages = new Setting.Bool("stages", "Цвет по этапам: красный, жёлтый, синий, зелёный", true);
    public final Setting.Bool scaleBar = new Setting.Bool("scaleBar", "Шкала прогресса снизу", true);
    public final Setting.Bool readyText = new Setting.Bool("readyText", "Надпись «Готово»", true);
    public final Setting.Bool disc = new Setting.Bool("disc", "Тёмный круг и свечение", true);
    private float shown;
    /**
     * The colour for each stage, picked by `stageColor`. Index 3 also marks a finished use in the
     * bar and the label.
     */
    private static final int[] STAGE = {0xFFFF4B4B, 0xFFFFD23F, 0xFF4B8CFF, 0xFF45E07A};
    public final Setting.Bool percent = new Setting.Bool("percent", "Показывать проценты", true);
    public final Setting.Bool onlyCharged = new Setting.Bool("onlyCharged", "Только оружие с зарядкой", false);

    /**
     * Thresholds at one third, two thirds and 0.999, so p = 0.5 gives index 1 and p = 0.9995
     * counts as complete despite float error.
     */
    private static int stageColor(float p) {
        return STAGE[p >= 0.999f ? 3 : p >= 0.66f ? 2 : p >= 0.33f ? 1 : 0];
    }

    public UseProgress() {
        super("useprogress", "Use Progress", "Круг с предметом и прогрессом зарядки или использования", "circles",
                0.47, 0.62);
        // Settings are added in this list's order, not in the order the fields are declared.
        for (Setting s : new Setting[]{ring, size, thickness, stages, color, scaleBar, readyText, disc, track,
                spin, spinSpeed, item, percent, onlyCharged}) settings.add(s);
        size.icon(class_1802.field_8557);
        thickness.icon(class_1802.field_8675);
        color.icon(class_1802.field_28410);
        // Both predicates are lambdas, so they are checked each time they run rather than once
        // here.
        spinSpeed.showIf(() -> Draft.bool(spin));
        color.showIf(() -> !Draft.bool(stages));
        // Turns off the inherited `bg` setting before `finishSettings()` is called.
        bg.value = false;
        finishSettings();
    }

    /**
     * Leaves any stored JSON unchanged.
     */
    @Override public void migrate(JsonObject o) {
    }

    /**
     * Returns the class's empty constant instead of null. Outside preview a stack comes back only
     * while the player exists and `method_6115()` is true. With `onlyCharged` on, a stack whose
     * item is neither of the two tested classes also comes back as empty.
     */
    private class_1799 stack(boolean preview) {
        class_310 mc = class_310.method_1551();
        if (preview) return new class_1799(class_1802.field_8399);
        if (mc.field_1724 != null && mc.field_1724.method_6115()) {
            class_1799 active = mc.field_1724.method_6030();
            if (onlyCharged.value && !(active.method_7909() instanceof class_1753)
                    && !(active.method_7909() instanceof class_1764)) return class_1799.field_8037;
            return active;
        }
        return class_1799.field_8037;
    }

    /**
     * Divides the player's `method_6048()` by a duration that depends on the item class: a static
     * lookup, a fixed 20, or the stack's own value. For example a counter of 10 over a duration of
     * 20 gives 0.5, and a counter of 30 is clamped to 1.
     */
    private float progress(class_1799 stack, boolean preview) {
        if (preview) return 0.68f;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || stack.method_7960()) return 0;
        int duration;
        if (stack.method_7909() instanceof class_1764) duration = class_1764.method_7775(stack, mc.field_1724);
        else if (stack.method_7909() instanceof class_1753) duration = 20;
        else duration = stack.method_7935(mc.field_1724);
        // Fall back to elapsed + remaining use time for items without a sensible fixed duration
        if (duration <= 0 || duration > 72000) duration = Math.max(1, mc.field_1724.method_6014() + mc.field_1724.method_6048());
        // `Math.max(1, duration)` guards the division. The fallback sum gives, for example, 15 /
        // (5 + 15) = 0.75.
        return Math.max(0, Math.min(1, (float) mc.field_1724.method_6048() / Math.max(1, duration)));
    }

    /**
     * In play the widget hides whenever `stack` is empty, which includes stacks filtered out by
     * `onlyCharged`.
     */
    @Override protected boolean visible(boolean preview) { return preview || !stack(false).method_7960(); }

    @Override protected void draw(class_332 ctx, float x, float y, boolean preview) {
        class_1799 stack = stack(preview);
        float scale = k(), diameter = (float) size.value * scale, line = (float) thickness.value * scale;
        w = h = diameter;
        float cx = x + diameter / 2, cy = y + diameter / 2;
        // Leaves room for the stroke plus a 2*scale margin. With size 58, thickness 3 and scale 1
        // this gives 29 - 3 - 2 = 24.
        float radius = diameter / 2 - line - 2 * scale;
        float p = progress(stack, preview);
        // Over each 2200 ms cycle p runs from 0 to 1.1. Because `gp` is capped at 1, the last 200
        // ms show the complete state.
        if (preview) p = (System.currentTimeMillis() % 2200) / 2000f;
        float gp = Math.min(1, p);
        // A drop is applied at once, while a rise closes 35% of the gap each frame. From 0.4
        // toward 0.8 the next value is 0.54.
        shown = gp < shown ? gp : shown + (gp - shown) * 0.35f;
        // The eased value only approaches 1 and never reaches it, so it is snapped once it passes
        // 0.99.
        if (gp >= 1 && shown > 0.99f) shown = 1;
        Gfx.beginGui();
        if (disc.value) {
            // The glow uses the raw `gp`, while the indicator uses the eased `shown`. The glow
            // strength jumps from 0.55 to 1 when the use is complete.
            int tint = stages.value ? stageColor(gp) : Palette.color(color.index, phase(), 255);
            float outer = radius + line;
            Gfx.glow(ctx, cx - outer, cy - outer, outer * 2, outer * 2, outer, tint, gp >= 1 ? 1 : 0.55f);
            Gfx.rrect(ctx, cx - outer, cy - outer, outer * 2, outer * 2, outer, 0xB80B0D12);
        }
        // Receives `shown`, so the ring animates smoothly even when the real progress jumps.
        indicator(ctx, cx, cy, radius, line, shown);

        Gfx.beginGui();
        if (item.value && !stack.method_7960()) {
            // With diameter 58 and scale 1 this is min(28, 24.36). Scaling by s/16 makes a 16-unit
            // item draw span s, and the icon is raised 4*scale when the percent text sits below
            // it.
            float s = Math.min(28 * scale, diameter * 0.42f);
            ctx.method_51448().pushMatrix();
            ctx.method_51448().translate(cx - s / 2, cy - s / 2 - (percent.value ? 4 * scale : 0));
            ctx.method_51448().scale(s / 16, s / 16);
            ctx.method_51427(stack, 0, 0);
            ctx.method_51448().popMatrix();
        }
        if (scaleBar.value) {
            float width = diameter, barX = x, barY = y + diameter + 4 * scale;
            // Four parts share the width minus three 2*scale gaps, so a width of 58 gives 13 each.
            float segW = (width - 6 * scale) / 4;
            for (int i = 0; i < 4; i++) {
                // Each part fills its own quarter. At shown = 0.6 the parts get 1, 1, 0.4 and 0.
                float sx = barX + i * (segW + 2 * scale), fill = Math.max(0, Math.min(1, shown * 4 - i));
                // Once the use is complete every part takes the last stage colour. Before that,
                // part i keeps STAGE[i].
                int sc = gp >= 1 ? STAGE[3] : STAGE[i];
                Gfx.rrect(ctx, sx, barY, segW, 5 * scale, 2.5f * scale, Gfx.a(sc, 0.28f));
                // Fills under 0.05 are skipped. Fills above that are at least 2*scale wide so the
                // rounded ends hold their shape.
                if (fill > 0.05f) Gfx.rrect(ctx, sx, barY, Math.max(2 * scale, segW * fill), 5 * scale,
                        2.5f * scale, sc);
            }
            // Covers the 4*scale gap, the 5*scale bar and 2*scale spare below the circle.
            h = diameter + 11 * scale;
        }
        // The ready label takes the place of the percent. Both move 0.28 of the diameter below
        // centre when the icon is shown, and sit at centre otherwise.
        if (readyText.value && gp >= 1) {
            String text = "Готово";
            Gfx.text(ctx, Gfx.Face.BOLD, text, cx - Gfx.width(Gfx.Face.BOLD, text, 9 * scale) / 2,
                    cy + diameter * (item.value ? 0.28f : 0), STAGE[3], 9 * scale);
        } else if (percent.value) {
            // Uses `gp` rather than `shown`, so the number can lead the eased ring.
            String text = Math.round(gp * 100) + "%";
            Gfx.text(ctx, Gfx.Face.BOLD, text, cx - Gfx.width(Gfx.Face.BOLD, text, 9 * scale) / 2,
                    cy + diameter * (item.value ? 0.28f : 0), ink(), 9 * scale);
        }
    }

    /**
     * In stage mode the colour depends only on `shown`, and `offset` is ignored. Otherwise
     * `offset` shifts the palette phase only when `color.index` is 7 or higher.
     */
    private int tint(float offset) {
        return stages.value ? stageColor(shown) :
                Palette.color(color.index, phase() + offset * (color.index >= 7 ? 1 : 0), 255);
    }

    /**
     * A square of side r with corner radius r/2, centred on the point, so `r` acts as the
     * diameter.
     */
    private static void dot(class_332 ctx, float px, float py, float r, int c) {
        Gfx.rrect(ctx, px - r / 2, py - r / 2, r, r, r / 2, c);
    }

    /** Point on the outline of a regular polygon with unit circumradius, at fraction t of its perimeter. */
    private static float[] polygon(int sides, float t, float offset) {
        // Linear interpolation between two adjacent vertices. For sides 4 and t 0.3, s is 1.2, so
        // edge 1 is used with k 0.2. The modulo makes t = 1 wrap back to edge 0.
        float s = t * sides;
        int edge = ((int) s) % sides;
        float k = s - (int) s;
        double a0 = offset + Math.PI * 2 * edge / sides, a1 = offset + Math.PI * 2 * (edge + 1) / sides;
        return new float[]{(float) (Math.cos(a0) + (Math.cos(a1) - Math.cos(a0)) * k),
                (float) (Math.sin(a0) + (Math.sin(a1) - Math.sin(a0)) * k)};
    }

    private void indicator(class_332 ctx, float cx, float cy, float r, float line, float p) {
        // `empty` is the colour for unfilled track.
        int type = ring.index, empty = 0x503D4350;
        // The angle starts at -π/2, the top of a y-down screen. Spinning adds 0.25*spinSpeed/100
        // turns per second, so 100% gives one turn every 4 s.
        float rotation = (float) (-Math.PI / 2 + (spin.value ? (float) (System.nanoTime() / 1e9 * 0.25 * spinSpeed.value
                / 100 % 1) : 0) * Math.PI * 2);
        // Type 10 is a bar along the bottom edge. Type 11 runs along the right edge and fills
        // upward from y0 + full.
        if (type == 10 || type == 11) {
            boolean vertical = type == 11;
            float full = 2 * r, width = 2 * line;
            float x0 = vertical ? cx + r - width / 2 : cx - r;
            float y0 = vertical ? cy - r : cy + r - width / 2;
            if (track.value) Gfx.rrect(ctx, x0, y0, vertical ? width : full, vertical ? full : width, width / 2, empty);
            float fill = Math.max(width, full * p);
            Gfx.rrect(ctx, x0, vertical ? y0 + full - fill : y0, vertical ? width : fill,
                    vertical ? fill : width, width / 2, tint(0));
        } else if (type == 12) {
            // Ten columns grow from 0.3r to r tall. Column i is filled while i < p*10.
            int count = 10;
            float width = 2 * r / count;
            for (int i = 0; i < count; i++) {
                float h = r * .3f + r * .7f * i / (count - 1), f = i / (float) count;
                boolean filledSegment = i < p * count;
                if (filledSegment || track.value) Gfx.rrect(ctx, cx - r + i * width, cy + r - h,
                        width * .65f, h, width * .3f, filledSegment ? tint(f) : empty);
            }
        } else if (type == 13) {
            // One-pixel rows run from top to bottom, with half-widths from the circle equation. A
            // row is filled when yy > r - 2rp, so p = 0.5 fills the rows below centre.
            for (float yy = -r; yy < r; yy++) {
                float half = (float) Math.sqrt(Math.max(0, r * r - yy * yy));
                boolean filledSegment = yy > r - 2 * r * p;
                if (filledSegment || track.value) Gfx.fillRect(ctx, cx - half, cy + yy, half * 2, 1,
                        filledSegment ? Gfx.a(tint((yy + r) / (2 * r)), .65f) : empty);
            }
        } else if (type == 14) {
            // `track.value` is part of the loop condition, so the 48 faint dots are drawn only
            // when the track is on.
            for (int i = 0; i < 48 && track.value; i++) {
                double ang = Math.PI * 2 * i / 48;
                dot(ctx, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r, line / 2, empty);
            }
            // From 1 to 6 dots. At p = 0.5, Math.round(2.5) is 3, which gives 4 dots. They orbit
            // at 3 rad/s whether or not `spin` is set.
            int dots = 1 + Math.round(p * 5);
            for (int i = 0; i < dots; i++) {
                double ang = rotation + (System.nanoTime() / 1e9 * 3) + Math.PI * 2 * i / dots;
                dot(ctx, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r,
                        line * 2, tint((float) i / dots));
            }
        } else {
            // Type 1 uses 24 steps, types 2 and 3 use 36, and every other type reaching here uses
            // 120.
            int segments = type == 1 ? 24 : type == 2 || type == 3 ? 36 : 120;
            for (int i = 0; i < segments; i++) {
                float f = i / (float) segments;
                boolean filled = i < Math.round(p * segments);
                // Type 2 leaves out every fourth step, which splits the ring into groups of three.
                if ((!filled && !track.value) || (type == 2 && i % 4 == 3)) continue;
                int c = filled ? tint(f) : empty;
                float px, py, rr = r;
                if (type >= 4 && type <= 6) {
                    // For type 4 the vertices land at the four diagonals, giving an axis-aligned
                    // square. The 1.1 radius pushes its edge midpoints, which lie at about 0.71 of
                    // the radius, further out. Type 5 keeps a vertex at the rotation angle and
                    // type 6 uses six sides.
                    float[] pt = polygon(type == 6 ? 6 : 4, f, type == 4 ? rotation - (float) (Math.PI / 4) : rotation);
                    px = pt[0];
                    py = pt[1];
                    if (type == 4) rr = r * 1.1f;
                } else {
                    // Type 9 runs from π to 2π, the upper half on a y-down screen. Type 8 makes
                    // two turns while its radius grows from 0.65r to r.
                    double ang = type == 9 ? Math.PI + Math.PI * f : rotation + Math.PI * 2 * f * (type == 8 ? 2 : 1);
                    px = (float) Math.cos(ang);
                    py = (float) Math.sin(ang);
                    if (type == 8) rr = r * (.65f + .35f * f);
                }
                // Type 3 draws three dots per step, each stepping 0.7 line inward.
                if (type == 3)
                    for (int j = 0; j < 3; j++)
                        dot(ctx, cx + px * (rr - j * line * .7f), cy + py * (rr - j * line * .7f), line * .7f, c);
                else {
                    dot(ctx, cx + px * rr, cy + py * rr, type == 1 ? line * 1.4f : line, c);
                    // Type 7 adds a second ring two line widths inside, coloured with `Gfx.a(c,
                    // .6f)`.
                    if (type == 7) dot(ctx, cx + px * (rr - line * 2), cy + py * (rr - line * 2),
                            line * .6f, Gfx.a(c, .6f));
                }
            }
        }
    }
}
