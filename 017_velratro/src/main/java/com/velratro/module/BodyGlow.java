/*
 * Draws a pulsing, color-cycling glow behind players as rings of triangles passed to
 * class_12180.method_75547, and only when theme is at index 0. emit filters players by the self
 * and others toggles, FreeLook.firstPerson, WorldVisuals checks, method_7325 and a method_1025
 * limit of 1600, and stops after 12 glows. For each player that passes, it hands a torso point to
 * glow. glow builds a horizontal basis facing away from the camera and draws nine nested
 * elliptical rings around it. Ring alpha falls from a brightness cap near the center toward the
 * outer rings.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** Soft colored glow hugging a person's body. */
public final class BodyGlow extends Module {
    public static BodyGlow INSTANCE;

    public final Setting.Mode color = new Setting.Mode("color", "Цвет", 7, Palette.NAMES);
    public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 60, 200, 5, 100);
    public final Setting.Slider alpha = new Setting.Slider("alpha", "Яркость, %", 10, 100, 5, 60);
    public final Setting.Bool pulse = new Setting.Bool("pulse", "Пульсация", true);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
    public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
    public final Setting.Bool others = new Setting.Bool("others", "Показывать на других игроках", false);
    /**
     * The default of 3 means emit draws nothing until theme is set to 0, and index 0 also reveals
     * color, pulse and colorAnim.
     */
    public final Setting.Mode theme = new Setting.Mode("theme", "Материал", 3, FxEffects.GLOW);

    public BodyGlow() {
        super("bodyglow", "Body Glow", "Мягкое свечение вокруг игрока", "sparkles");
        INSTANCE = this;
        keybind.key = -1;

        settings.add(new Setting.Section("ВИД"));
        settings.add(this.theme);
        settings.add(this.color);
        settings.add(this.size);
        settings.add(this.alpha);
        settings.add(this.pulse);
        settings.add(this.colorAnim);
        settings.add(new Setting.Section("КОМУ ПОКАЗЫВАТЬ"));
        settings.add(this.self);
        settings.add(this.others);

        // These three only affect the index-0 drawing, so they are hidden for every other theme.
        for (Setting setting : new Setting[] { this.color, this.pulse, this.colorAnim }) {
            setting.showIf(() -> Draft.mode(this.theme) == 0);
        }
        finishSettings();
    }

    /**
     * client.field_1687 is read without a null check, so this must only be called while a world is
     * loaded.
     */
    void emit(class_310 client, class_243 cam, float delta) {
        if (this.theme.index > 0) return; // only the first theme is drawn here
        int drawn = 0;
        for (class_1657 player : client.field_1687.method_18456()) {
            boolean local = player == client.field_1724;
            // The local player is skipped when self is off or FreeLook.firstPerson is true; other
            // players are skipped when others is off or WorldVisuals.seen fails.
            if (local ? !this.self.value || FreeLook.firstPerson(client) : !this.others.value
                    || !WorldVisuals.seen(player)) continue;
            if (player.method_7325()) continue;
            // The torso point is raised 52% of method_17682: a height of 1.8 gives 0.936.
            class_243 torso = player.method_30950(delta).method_1031(0.0D, player.method_17682() * 0.52D, 0.0D);
            if (torso.method_1025(cam) > 1600.0D || !WorldVisuals.visible(torso, 2.0D)) continue;
            // The counter is pre-incremented, so the thirteenth passing player ends the loop and
            // at most 12 glows are drawn per call.
            if (++drawn > 12) break;
            // The radius is height divided by 1.8, which gives 1.0 for a player 1.8 tall.
            this.glow(torso, cam, player.method_17682() / 1.8);
        }
    }

    private void glow(class_243 center, class_243 cam, double radius) {
        class_243 diff = center.method_1020(cam);
        class_243 away = new class_243(diff.field_1352, 0.0D, diff.field_1350).method_1029();
        class_243 side = new class_243(-away.field_1350, 0.0D, away.field_1352); // flat horizontal axis
        class_243 up = new class_243(0.0D, 1.0D, 0.0D);
        class_243 origin = center.method_1019(away.method_1021(0.4D)); // pushed behind the body, away from the camera
        // Seconds from System.nanoTime drive both the pulse and the color shift.
        double t = System.nanoTime() / 1.0E9D;
        double size = radius * this.size.value / 100.0D;
        // The pulse scales size by 1 ± 0.07 at 3 rad/s, a period of about 2.1 seconds.
        if (this.pulse.value) size *= 1.0D + 0.07D * Math.sin(t * 3.0D);
        // The palette's alpha is masked off so each ring can add its own.
        int rgb = Palette.color(this.color.index, this.colorAnim.value ? t * 0.25D : 0.0D, 255) & 0x00FFFFFF;
        int rings = 9;
        int steps = 28;
        // The alpha percent times 0.9 is rounded with a floor of 1: the default 60 gives 54, and
        // 100 gives 90.
        int peak = (int) Math.max(1L, Math.round(this.alpha.value * 0.9D)); // user's brightness cap
        for (int ring = 0; ring < rings; ring++) {
            // Ring 0 spans 0.28 by 0.72 of size and ring 8 spans 0.84 by 1.36; inner is the
            // horizontal half-width and outer the vertical one.
            double inner = size * (0.28D + ring * 0.07D);
            double outer = size * (0.72D + ring * 0.08D);
            // Nested rings push outward — a rounded shell with a bright core.
            class_243 shift = away.method_1021(ring * 0.002D);
            // Alpha falls linearly with ring number: with a peak of 54, ring 0 gets 54 and ring 8
            // gets 54 × 1/9 = 6.
            int a = Math.max(1, peak * (rings - ring) / rings);
            int argb = a << 24 | rgb;
            class_243 o = origin.method_1019(shift);
            class_243 prev = o.method_1019(side.method_1021(inner));
            // s runs up to steps, so the last angle is 2π and the ring closes on the point where
            // prev started.
            for (int s = 1; s <= steps; s++) {
                double ang = Math.PI * 2.0D * s / steps;
                class_243 cur = o.method_1019(side.method_1021(Math.cos(ang) * inner))
                        .method_1019(up.method_1021(Math.sin(ang) * outer));
                // drawn with both windings
                class_12180.method_75547(o, prev, cur, o, class_12179.method_75539(argb));
                class_12180.method_75547(o, cur, prev, o, class_12179.method_75539(argb));
                prev = cur;
            }
        }
    }
}
