/*
 * Draws a flat ring at the local player's feet that fades from the idle colour to the near colour
 * while an enabled living target is within reach, plus optional fixed three-block rings around
 * other nearby players. emit runs each frame: it picks the radius, asks reachable for a target,
 * moves the shared mix value toward the result and passes the colours to circle, which builds the
 * ring from line and quad calls.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;
import com.google.gson.JsonObject;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

public final class HitRange extends Module {
    public static HitRange INSTANCE;

    public final Setting.Bool auto = new Setting.Bool("auto", "Дальность как в игре", true);
    public final Setting.Slider radius = new Setting.Slider("radius", "Свой радиус, блоков", 1.0, 6.0, 0.1, 3.0);
    public final Setting.Color idle = new Setting.Color("idle", "Цвет, когда целей нет", 0xFF4040);
    public final Setting.Color near = new Setting.Color("near", "Цвет, когда достаёте", 0x40FF60);
    public final Setting.Slider width = new Setting.Slider("width", "Толщина линии", 1.0, 6.0, 0.5, 2.5);
    public final Setting.Slider alpha = new Setting.Slider("alpha", "Прозрачность, %", 20.0, 100.0, 5.0, 90.0);
    public final Setting.Slider fill = new Setting.Slider("fill", "Заливка круга, %", 0.0, 60.0, 5.0, 10.0);
    public final Setting.Bool smooth = new Setting.Bool("smooth", "Плавная смена цвета", true);
    public final Setting.Bool players = new Setting.Bool("players", "Реагировать на игроков", true);
    public final Setting.Bool mobs = new Setting.Bool("mobs", "Реагировать на мобов", false);
    public final Setting.Mode who = new Setting.Mode("who", "Чьи круги показывать", 0,
            "Только мой", "Только других", "Мой и других");

    /**
     * Blend factor from 0 (idle colour) to 1 (near colour), carried across frames so the colour
     * can fade.
     */
    private float mix;
    /**
     * Timestamp of the previous emit; at zero the first frame's elapsed time is huge, so its step
     * hits the 0.8 cap.
     */
    private long lastNs;

    public HitRange() {
        super("hitrange", "Hit Range", "Круг дальности удара: меняет цвет, когда цель на расстоянии удара", "circles");
        INSTANCE = this;
        keybind.key = GLFW.GLFW_KEY_UNKNOWN;
        for (Setting setting : new Setting[]{
                new Setting.Section("КОМУ"), who,
                new Setting.Section("РАЗМЕР"), auto, radius,
                new Setting.Section("ВИД"), idle, near, width, alpha, fill, smooth,
                new Setting.Section("НА КОГО РЕАГИРОВАТЬ"), players, mobs
        }) settings.add(setting);
        // The fixed radius only matters when auto is off.
        radius.showIf(() -> !Draft.bool(auto));
        finishSettings();
    }

    @Override
    public void migrate(JsonObject in) {
        // Only runs for saved data with no who key but a legacy otherCircles flag; true maps to
        // index 2, both circles, and false keeps the default of 0.
        if (in.has("who") || !in.has("otherCircles")) return;
        if (in.get("otherCircles").getAsBoolean()) who.index = 2;
    }

    private boolean reachable(class_310 mc, double range, float partial) {
        class_243 eye = mc.field_1724.method_5836(partial);
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity == mc.field_1724 || entity instanceof class_1531) continue;
            if (!(entity instanceof class_1309 living) || !living.method_5805() || living.method_7325()) continue;
            if (entity instanceof class_1657 ? !players.value : !mobs.value) continue;
            if (!WorldVisuals.seen(living)) continue;
            // method_49271 is compared with the squared range, so its result is a squared
            // distance, e.g. range 3 gives a threshold of 9.
            if (entity.method_5829().method_49271(eye) > range * range) continue;
            // A target in range only counts when method_6057 also passes, so one failing target
            // does not stop the search.
            if (mc.field_1724.method_6057(entity)) return true;
        }
        return false;
    }

    void emit(class_310 mc, float partial) {
        double range = auto.value ? mc.field_1724.method_55755() : radius.value;
        long now = System.nanoTime();
        // Elapsed time is capped at 0.1 s and scaled by 8, e.g. 60 fps gives about 0.133 per
        // frame, so a full fade takes about 8 frames.
        float step = Math.min(0.1f, (now - lastNs) / 1_000_000_000f) * 8f;
        lastNs = now;
        float target = reachable(mc, range, partial) ? 1f : 0f;
        // Moves mix toward the target by at most step; with smoothing off it jumps straight there.
        mix = smooth.value ? mix + Math.max(-step, Math.min(step, target - mix)) : target;
        int base = Gfx.lerp(0xFF000000 | idle.value, 0xFF000000 | near.value, mix) & 0xFFFFFF;
        // Percent becomes an alpha byte, e.g. 90 % gives round(229.5) = 230 in the top byte.
        int edge = (int) Math.round(2.55 * alpha.value) << 24 | base;
        int fillColor = (int) Math.round(2.55 * fill.value) << 24 | base;

        if (who.index != 1) circle(mc.field_1724.method_30950(partial).method_1031(0, 0.02, 0), range, edge, fillColor);
        if (who.index != 0) {
            for (class_1657 other : mc.field_1687.method_18456()) {
                if (other == mc.field_1724 || other.method_7325() || !WorldVisuals.seen(other)) continue;
                // Skips players 24 blocks or farther away, using the squared distance 576.
                if (other.method_5858(mc.field_1724) >= 24 * 24) continue;
                // Other players get a fixed 3-block ring in the idle colour at 70 % of the set
                // alpha, with fill colour 0.
                circle(other.method_30950(partial).method_1031(0, 0.02, 0), 3.0, (int) Math.round(2.55 * alpha.value * 0.7) << 24 | idle.value & 0xFFFFFF, 0);
            }
        }
    }

    private void circle(class_243 center, double radius, int color, int fillColor) {
        // With 64 segments each step is 2π/64; at i = 64 the angle reaches 2π, so the last point
        // lands back on the start and the ring closes.
        int segments = 64;
        class_243 last = center.method_1031(radius, 0, 0);
        for (int i = 1; i <= segments; i++) {
            double angle = i * Math.PI * 2.0 / segments;
            class_243 next = center.method_1031(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            class_12180.method_75546(last, next, color, (float) width.value);
            if (fill.value > 0) {
                // both windings so the fill is visible from either side
                class_12180.method_75547(center, last, next, center, class_12179.method_75539(fillColor));
                // The center is passed twice, so each quad call draws the wedge as a triangle.
                class_12180.method_75547(center, next, last, center, class_12179.method_75539(fillColor));
            }
            last = next;
        }
    }
}
