/*
 * Predicts and draws the flight of the projectile held in either hand. emit() picks a kind from
 * the first hand, then the second, and scales bow speed by how long it has been drawn. It steps
 * the flight with that kind's drag and gravity until the path meets a block, then draws each
 * segment and a landing marker. Each call also stores the end point, the kind and the time in
 * public fields for the impact camera. Settings are registered in display order under three
 * sections.
 */
package com.velratro.module;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/** Predicted flight path of the projectile in hand, with a marker where it lands. */
public final class Trajectory extends Module {
    /**
     * Set by the constructor; the instance built last wins.
     */
    public static Trajectory INSTANCE;

    /** Projectile kinds: launch speed, gravity and drag per tick, and whether the impact camera follows it. */
    public enum Kind {
        /**
         * path() adds these speeds to the position once per tick; e.g. a pearl starts at 1.5 along
         * the look and gains 0.03 downward speed each tick.
         */
        ARROW(3.0, 0.05, 0.99, true), TRIDENT(2.5, 0.05, 0.99, true), PEARL(1.5, 0.03, 0.99, true),
        POTION(0.5, 0.05, 0.99, false), EXP(0.7, 0.07, 0.99, false);

        final double speed, gravity, drag;
        final boolean camera;

        Kind(double speed, double gravity, double drag, boolean camera) {
            this.speed = speed; this.gravity = gravity; this.drag = drag; this.camera = camera;
        }
    }

    public final Setting.Mode color = new Setting.Mode("color", "Цвет линии", 0, Palette.NAMES);
    public final Setting.Mode lineStyle = new Setting.Mode("lineStyle", "Стиль линии", 0, Shapes.LINE);
    public final Setting.Slider width = new Setting.Slider("width", "Толщина линии", 1.0, 6.0, 0.5, 2.0);
    public final Setting.Slider opacity = new Setting.Slider("opacity", "Прозрачность линии, %", 10.0, 100.0, 5.0, 85.0);
    public final Setting.Bool fade = new Setting.Bool("fade", "Затухание к концу", true);
    public final Setting.Bool animate = new Setting.Bool("animate", "Анимация линии", true);
    public final Setting.Slider animSpeed = new Setting.Slider("animSpeed", "Скорость анимации, %", 10.0, 300.0, 10.0, 100.0);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", false);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 10.0, 300.0, 10.0, 100.0);
    public final Setting.Bool marker = new Setting.Bool("marker", "Метка попадания", true);
    public final Setting.Mode markerStyle = new Setting.Mode("markerStyle", "Вид метки", 0, Shapes.MARKER);
    /**
     * Index 0 means the line colour; every other index points into Palette.NAMES shifted by one.
     */
    public final Setting.Mode markerColor = new Setting.Mode("markerColor", "Цвет метки", 0, markerColors());
    public final Setting.Slider markerOpacity = new Setting.Slider("markerOpacity", "Прозрачность метки, %", 10.0, 100.0, 5.0, 90.0);
    public final Setting.Slider markerSize = new Setting.Slider("markerSize", "Размер метки, %", 40.0, 250.0, 10.0, 100.0);
    public final Setting.Slider markerWidth = new Setting.Slider("markerWidth", "Толщина метки", 1.0, 6.0, 0.5, 2.0);
    public final Setting.Slider cameraFps = new Setting.Slider("cameraFps", "Камера: кадров в секунду", 5.0, 60.0, 5.0, 20.0);
    public final Setting.Slider cameraWidth = new Setting.Slider("cameraWidth", "Камера: ширина", 80.0, 320.0, 10.0, 160.0);
    public final Setting.Slider cameraHeight = new Setting.Slider("cameraHeight", "Камера: высота", 60.0, 240.0, 10.0, 100.0);
    public final Setting.Slider cameraDistance = new Setting.Slider("cameraDistance", "Камера: расстояние", 1.0, 12.0, 0.5, 4.0);
    public final Setting.Slider cameraAngle = new Setting.Slider("cameraAngle", "Камера: угол сверху", 0.0, 89.0, 1.0, 35.0);

    /** Where the last prediction ends, its kind and when it was made (nanoTime), for ImpactCamera. */
    public class_243 cameraEnd;
    public Kind cameraKind;
    public long cameraFrame;

    public Trajectory() {
        super("trajectory", "Trajectory", "Траектория полёта снаряда в руке и место попадания", "target");
        INSTANCE = this;
        // No key is bound by default.
        keybind.key = GLFW.GLFW_KEY_UNKNOWN;
        // Array order is display order; each Section entry heads the settings that follow it.
        for (Setting setting : new Setting[]{
                new Setting.Section("ЛИНИЯ"), color, lineStyle, width, opacity, fade, animate, animSpeed, colorAnim, colorSpeed,
                new Setting.Section("МЕТКА"), marker, markerStyle, markerColor, markerOpacity, markerSize, markerWidth,
                new Setting.Section("КАМЕРА ПОПАДАНИЯ"), cameraFps, cameraWidth, cameraHeight, cameraDistance, cameraAngle
        }) settings.add(setting);
        finishSettings();
    }

    private static String[] markerColors() {
        // One slot longer than the palette, for the leading line-colour entry.
        String[] out = new String[Palette.NAMES.length + 1];
        out[0] = "Как линия";
        System.arraycopy(Palette.NAMES, 0, out, 1, Palette.NAMES.length);
        return out;
    }

    public boolean cameraFor(Kind kind) { return kind != null && kind.camera; }

    /** The kind thrown or shot by this stack, or null. A bow counts only while it is drawn. */
    static Kind kindOf(class_1799 stack, boolean using) {
        if (stack == null || stack.method_7960()) return null;
        // The two items tested against using count only while their hand is in use; the others
        // count whenever they are held.
        if (stack.method_31574(class_1802.field_8102)) return using ? Kind.ARROW : null;
        if (stack.method_31574(class_1802.field_8399)) return Kind.ARROW;
        if (stack.method_31574(class_1802.field_8547)) return using ? Kind.TRIDENT : null;
        if (stack.method_31574(class_1802.field_8634)) return Kind.PEARL;
        if (stack.method_31574(class_1802.field_8436)) return Kind.POTION;
        if (stack.method_31574(class_1802.field_8287)) return Kind.EXP;
        return null;
    }

    /**
     * Steps the projectile tick by tick from start with velocity vel until it enters a non-air
     * block or falls below the world; returns the points, the last one being the impact.
     */
    static List<class_243> path(class_310 mc, class_243 start, class_243 vel, Kind kind) {
        List<class_243> out = new ArrayList<>();
        class_243 pos = start;
        out.add(pos);
        // At most 200 steps, stopping once y reaches -80 or below, so the list never holds more
        // than 201 points.
        for (int tick = 0; tick < 200 && pos.field_1351 > -80; tick++) {
            // The position moves first and drag and gravity apply after, so the first step uses
            // the launch velocity unchanged.
            class_243 next = pos.method_1019(vel);
            // e.g. an arrow launched level at 3.0 has 2.97 horizontal and -0.05 vertical speed
            // after one tick.
            vel = vel.method_1021(kind.drag).method_1031(0, -kind.gravity, 0);
            // Only the block holding the next point is tested, and it is kept as the last point;
            // with no world loaded, only the tick and height limits end the path.
            if (mc.field_1687 != null && !mc.field_1687.method_8320(class_2338.method_49638(next)).method_26215()) {
                out.add(next);
                break;
            }
            out.add(next);
            pos = next;
        }
        return out;
    }

    void emit(class_310 mc, float tickDelta) {
        class_746 player = mc.field_1724;
        if (player == null) return;
        boolean using = player.method_6115();
        class_1799 held = player.method_6047();
        // The use flag counts for a stack only when the active hand is the hand that holds it.
        Kind kind = kindOf(held, using && player.method_6058() == class_1268.field_5808);
        if (kind == null) {
            held = player.method_6079();
            kind = kindOf(held, using && player.method_6058() == class_1268.field_5810);
        }
        if (kind == null) return;
        double speed = kind.speed;
        // Only the bow scales its speed; the other ARROW item launches at the full 3.0.
        if (kind == Kind.ARROW && held.method_31574(class_1802.field_8102)) {
            // bow pull: (t^2 + 2t) / 3 over 20 ticks, capped at 1
            float t = player.method_6048() / 20f;
            // e.g. 10 ticks drawn: t = 0.5, (0.25 + 1) / 3 ≈ 0.417, speed ≈ 1.25; the factor caps
            // at 1 from 20 ticks.
            speed *= Math.min(1f, (t * t + t * 2) / 3f);
            // Two ticks of draw give 0.21 and draw nothing; three ticks give about 0.32 and draw a
            // path.
            if (speed < 0.3) return;
        }
        class_243 eye = player.method_5836(tickDelta);
        class_243 look = player.method_5828(tickDelta);
        // The path starts 0.3 blocks ahead of the eye, with the look vector times speed as its
        // velocity.
        List<class_243> pts = path(mc, eye.method_1019(look.method_1021(0.3)), look.method_1021(speed), kind);
        // path() always includes the start, so the list is never empty; its last point is the
        // impact, or the step limit when nothing was hit.
        cameraEnd = pts.get(pts.size() - 1);
        cameraKind = kind;
        cameraFrame = System.nanoTime();
        double sec = System.nanoTime() / 1e9;
        // The flow phase grows with time at animSpeed percent, and stays 0 while the animation is
        // off.
        double flow = sec * (animate.value ? animSpeed.value : 0.0) / 100;
        // At 100% the colour phase drifts 0.3 per second; with colour animation off it stays 0.
        double drift = sec * 0.3 * (colorAnim.value ? colorSpeed.value : 0.0) / 100;
        // e.g. 85% opacity gives round(216.75) = 217.
        int op = (int) Math.round(255 * opacity.value / 100);
        for (int i = 1; i < pts.size(); i++) {
            int c = Palette.color(color.index, drift - i * 0.02,
                    fade.value ? (int) (op * Math.max(0.15, 1.0 - i / 45.0)) : op);
            Shapes.trail(Shapes.WORLD, lineStyle.index, pts.get(i - 1), pts.get(i), i, c, (float) width.value, flow);
        }
        if (!marker.value) return;
        int markerAlpha = (int) Math.round(255 * markerOpacity.value / 100);
        // Index 0 reuses the line colour at drift 0; other indices minus one select the palette
        // entry.
        int mcol = markerColor.index == 0 ? Palette.color(color.index, drift, markerAlpha)
                : Palette.color(markerColor.index - 1, drift, markerAlpha);
        // Drawn 0.05 above the impact point, with the world x, z and y axes as its three
        // directions and its size percent turned into a factor.
        Shapes.marker(Shapes.WORLD, markerStyle.index, cameraEnd.method_1031(0, 0.05, 0), new class_243(1, 0, 0),
                new class_243(0, 0, 1), new class_243(0, 1, 0), markerSize.value / 100.0, mcol, (float) markerWidth.value, flow);
    }
}
