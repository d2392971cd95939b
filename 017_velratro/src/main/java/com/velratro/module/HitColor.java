/*
 * Recolors and animates the hurt-overlay flash and queues hit effects on struck living entities.
 * Each tick, detectHits compares the ids of currently hurt entities against the previous tick's
 * set in hurting, so a burst or 3D effect starts only when an entity enters the hurt state;
 * applyOverlay then fills the overlay image with the ARGB from target. emit redraws the overlay,
 * drops bursts older than effectTime and draws the rest. The static attacked hook stamps ids the
 * client player hit, which onlyMine reads through mine.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.mixin.OverlayTextureAccessor;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2396;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_4608;

import org.lwjgl.glfw.GLFW;

/**
 * Recolors and animates the hurt-overlay flash by filling the overlay texture,
 * and draws effects when entities are hit.
 */
public final class HitColor extends Module {

    /**
     * Set by the constructor; every static helper returns false or does nothing while it is null.
     */
    public static HitColor INSTANCE;

    /**
     * Returned by target while the module is inactive, and the starting value of applied.
     */
    private static final int VANILLA = 0xB2FF0000;

    /**
     * The position in this array is the anim.index that rgbAt and powerAt switch on; indices 6 and
     * 12 also use the second color.
     */
    public static final String[] ANIMS = {"Ровный цвет", "Пульс", "Мигание", "Стробоскоп",
            "Угасание", "Радуга", "Два цвета", "Переливание", "Пламя", "Холод",
            "Электричество", "Сердцебиение", "Белая вспышка", "Смена оттенков", "Дыхание"};
    /**
     * Eight fixed names, then Palette.NAMES from index 7 on, so "Свой" sits at CUSTOM (7); rgbAt
     * passes indices below 7 to Palette directly and shifts higher ones down by one, e.g. COLORS
     * index 8 reads Palette index 7.
     */
    private static final String[] COLORS = Stream.concat(
            Arrays.stream(new String[]{"Белый", "Красный", "Зелёный", "Синий", "Жёлтый",
                    "Фиолетовый", "Голубой", "Свой"}),
            Arrays.stream(Palette.NAMES, 7, Palette.NAMES.length)).toArray(String[]::new);

    /** Base tint for the whole hit animation. */
    public final Setting.Mode color = new Setting.Mode("color", "Цвет", 3, COLORS);
    /**
     * Read only when color.index equals CUSTOM; migrate can fill it from older red/green/blue
     * keys.
     */
    public final Setting.Color own = new Setting.Color("own", "Свой цвет", 0xFF50FF);
    /**
     * powerAt scales the envelope by this as a percentage, and a value of 100 makes fullColor
     * true.
     */
    public final Setting.Slider opacity = new Setting.Slider("opacity", "Сила вспышки, %", 0, 100, 5, 70);
    public final Setting.Bool armor = new Setting.Bool("armor", "Окрашивать броню", false);
    public final Setting.Mode anim = new Setting.Mode("anim", "Анимация вспышки", 0, ANIMS);
    public final Setting.Slider animSpeed = new Setting.Slider("animSpeed", "Скорость анимации, %", 25, 400, 5, 100);
    public final Setting.Mode second = new Setting.Mode("second", "Второй цвет", 0, Palette.NAMES);
    /**
     * Index 0 is the "Нет" entry added by names3d; any other index n selects FxEffects.HIT entry n
     * - 1.
     */
    public final Setting.Mode fx3d = new Setting.Mode("fx3d", "3D-анимация урона", 1, names3d());

    /**
     * Index 0 disables screen bursts, which also hides the effect sliders.
     */
    public final Setting.Mode effect = new Setting.Mode("effect", "Эффект при ударе", 0, Shapes.HIT);
    public final Setting.Mode effectColor = new Setting.Mode("effectColor", "Цвет эффекта", 7, Palette.NAMES);
    public final Setting.Slider effectSize = new Setting.Slider("effectSize", "Размер эффекта", 0.4, 2.5, 0.1, 1.0);
    public final Setting.Slider effectTime = new Setting.Slider("effectTime", "Длительность эффекта, сек", 0.2, 2.0, 0.1, 0.7);
    public final Setting.Slider effectWidth = new Setting.Slider("effectWidth", "Толщина эффекта", 1.0, 6.0, 0.5, 2.0);
    public final Setting.Bool effectSelf = new Setting.Bool("effectSelf", "Эффект при уроне по вам", false);
    public final Setting.Bool effectOthers = new Setting.Bool("effectOthers", "Эффект на других существах", true);
    public final Setting.Bool hideVanillaParticles = new Setting.Bool("hideVanillaParticles", "Скрыть частицы удара Minecraft", false);
    /** Show effects only from the client player's own hits. */
    public final Setting.Bool onlyMine = new Setting.Bool("onlyMine", "Эффект только от моих ударов", false);

    /**
     * Shifts FxEffects.HIT one place right so index 0 can mean no 3D effect.
     */
    private static String[] names3d() {
        String[] out = new String[FxEffects.HIT.length + 1];
        out[0] = "Нет";
        System.arraycopy(FxEffects.HIT, 0, out, 1, FxEffects.HIT.length);
        return out;
    }

    private static final int CUSTOM = 7;
    /**
     * Entity id to System.nanoTime of the client player's last hit on it.
     */
    private final Map<Integer, Long> attacked = new HashMap<>();

    public static boolean fullColor() {
        return INSTANCE != null && INSTANCE.isActive() && INSTANCE.opacity.value >= 100.0;
    }

    public static boolean hidesParticle(class_2396<?> particle) {
        return INSTANCE != null && INSTANCE.isActive() && INSTANCE.hideVanillaParticles.value
                && (particle == class_2398.field_11205 || particle == class_2398.field_11208
                || particle == class_2398.field_11227 || particle == class_2398.field_11209);
    }

    /**
     * Non-entity hits are ignored; once the map holds more than 64 ids it is emptied whole instead
     * of evicting old entries, so it never exceeds 65.
     */
    public static void attacked(class_239 hit) {
        if (INSTANCE == null || !(hit instanceof class_3966 ehr)) {
            return;
        }
        if (INSTANCE.attacked.size() > 64) {
            INSTANCE.attacked.clear();
        }
        INSTANCE.attacked.put(ehr.method_17782().method_5628(), System.nanoTime());
    }

    /**
     * True only if this id was hit by the client player less than 1.5 seconds ago.
     */
    private boolean mine(int id) {
        Long t = attacked.get(id);
        return t != null && System.nanoTime() - t < 1_500_000_000L;
    }

    /**
     * The array order is the display order; Section entries only group the settings that follow.
     */
    public HitColor() {
        super("hitcolor", "Hit Color", "Цвет и анимация вспышки урона, эффекты при ударе", "drop");
        INSTANCE = this;
        keybind.key = GLFW.GLFW_KEY_UNKNOWN;
        for (Setting s : new Setting[]{
                new Setting.Section("ЦВЕТ ВСПЫШКИ"), color, own, opacity, armor,
                new Setting.Section("АНИМАЦИЯ"), anim, animSpeed, second,
                new Setting.Section("ЭФФЕКТ ПРИ УДАРЕ"), hideVanillaParticles,
                fx3d, effect, effectColor, effectSize, effectTime, effectWidth, onlyMine, effectOthers, effectSelf}) {
            settings.add(s);
        }
        // Visibility rules read the Draft value, so they follow the mode being edited rather than
        // the saved one.
        own.showIf(() -> Draft.mode(color) == CUSTOM);
        animSpeed.showIf(() -> Draft.mode(anim) != 0);
        // Only the "Два цвета" (6) and "Белая вспышка" (12) animations read the second color.
        second.showIf(() -> Draft.mode(anim) == 6 || Draft.mode(anim) == 12);
        for (Setting s : new Setting[]{effectColor, effectSize, effectTime, effectWidth}) {
            s.showIf(() -> Draft.mode(effect) != 0);
        }
        // These filters apply to both bursts and 3D effects, so they stay visible when either is
        // on.
        for (Setting s : new Setting[]{onlyMine, effectOthers, effectSelf}) {
            s.showIf(() -> Draft.mode(effect) != 0 || Draft.mode(fx3d) != 0);
        }
        finishSettings();
    }

    /** Flash RGB at the given time for the selected animation. */
    public int rgbAt(double time) {
        // Speed is a percentage: at 200, one real second counts as two animation seconds.
        double t = time * animSpeed.value / 100.0;
        // Palette colors are requested with alpha 0 and masked to RGB; palette modes drift with t
        // * 0.4.
        int base = color.index == CUSTOM ? own.value : Palette.color(color.index < CUSTOM ? color.index : color.index - 1, t * 0.4, 0) & 0xFFFFFF;
        return switch (anim.index) {
            case 5 -> WorldVisuals.hue((float) (t * 0.7), 255) & 0xFFFFFF;
            // Switches color every quarter of scaled time: int(t * 4) is 0 for t in [0, 0.25),
            // giving base, then 1, giving the second color.
            case 6 -> (int) (t * 4) % 2 == 0 ? base : Palette.color(second.index, t, 0) & 0xFFFFFF;
            case 7 -> Palette.mix(base, 0xFFFFFF, 0.5 + 0.5 * Math.sin(t * 5));
            case 8 -> Palette.color(11, t * 1.7 + Math.sin(t * 23) * 0.1, 0) & 0xFFFFFF;
            case 9 -> Palette.color(10, t, 0) & 0xFFFFFF;
            case 10 -> (Math.sin(t * 41) * Math.sin(t * 17) > 0.2) ? 0xFFFFFF : base;
            // (t * 2.5) % 1.5 repeats every 0.6 scaled seconds and is clamped at 1, so the blend
            // factor holds at 1 for the last third of each cycle.
            case 12 -> Palette.mix(0xFFFFFF, base, Math.min(1.0, (t * 2.5) % 1.5));
            // Steps the hue by 0.17 every 0.2 scaled seconds instead of sweeping it smoothly.
            case 13 -> WorldVisuals.hue((float) (Math.floor(t * 5) * 0.17), 255) & 0xFFFFFF;
            default -> base;
        };
    }

    /** Brightness envelope 0..1; opacity stays as the peak strength. */
    public float powerAt(double time) {
        double t = time * animSpeed.value / 100.0;
        double env = switch (anim.index) {
            case 1 -> 0.55 + 0.45 * Math.sin(t * 8);
            case 2 -> (int) (t * 6) % 2 == 0 ? 1.0 : 0.15;
            case 3 -> (int) (t * 14) % 2 == 0 ? 1.0 : 0.0;
            // Sawtooth running twice per scaled second: at t = 0.25, (0.5 % 1) * 0.85 gives 1 -
            // 0.425 = 0.575.
            case 4 -> 1.0 - ((t * 2) % 1.0) * 0.85;
            case 10 -> 0.6 + 0.4 * Math.abs(Math.sin(t * 29));
            case 11 -> {
                // Rhythmic double pulse
                double phase = (t * 1.4) % 1.0;
                // Two Gaussian bumps per cycle, at phase 0.1 and 0.35, with a cycle of 1/1.4
                // scaled seconds; the max keeps them from adding.
                double pulse = Math.max(Math.exp(-Math.pow((phase - 0.1) * 14, 2)), Math.exp(-Math.pow((phase - 0.35) * 14, 2)));
                yield 0.2 + 0.8 * pulse;
            }
            case 14 -> 0.5 + 0.5 * Math.sin(t * 2.5);
            default -> 1.0;
        };
        // Opacity 70 with envelope 0.5 gives 0.35.
        return (float) (opacity.value / 100.0 * env);
    }

    /** Desired overlay ARGB right now; the vanilla color when disabled. */
    private int target() {
        if (!isActive()) {
            return VANILLA;
        }
        double time = System.nanoTime() / 1e9;
        // Power is stored inverted in alpha: power 0.35 gives round(255 * 0.65) = 166.
        int alpha = Math.round(255 * (1f - powerAt(time)));
        return (alpha << 24) | rgbAt(time);
    }

    @Override
    public void migrate(JsonObject s) {
        // Runs only when the saved JSON lacks own but holds all three older channel keys, packing
        // them as red << 16 | green << 8 | blue.
        if (!s.has("own") && s.has("red") && s.has("green") && s.has("blue")) {
            own.value = s.get("red").getAsInt() << 16 | s.get("green").getAsInt() << 8 | s.get("blue").getAsInt();
        }
    }

    public static boolean armorEnabled() {
        return INSTANCE != null && INSTANCE.isActive() && INSTANCE.armor.value;
    }

    /** Draws one hit burst at a world position. */
    public void drawEffect(Shapes.Draw draw, class_243 hitPoint, double age, double time) {
        // The color callback offsets the palette by time * 0.3, so colors shift while a burst
        // plays.
        Shapes.hit(draw, effect.index, hitPoint, effectSize.value, age,
                p -> Palette.color(effectColor.index, time * 0.3 + p, 255), (float) effectWidth.value);
    }

    /**
     * Expired bursts are removed before drawing, so every age passed on is below 1; the visibility
     * check widens the effect size by 1 as a margin.
     */
    void emit(class_310 mc, float tickDelta) {
        applyOverlay(mc);
        long now = System.nanoTime();
        bursts.removeIf(b -> (now - b.start) / 1e9 >= effectTime.value);
        for (Burst b : bursts) {
            if (WorldVisuals.visible(b.pos, effectSize.value + 1.0)) {
                drawEffect(Shapes.WORLD, b.pos, (now - b.start) / 1e9 / effectTime.value, now / 1e9);
            }
        }
    }

    /** Spawns a test burst on the given box. */
    void previewHit(class_238 box) {
        // Preview bursts are capped at four so repeated previews cannot fill the list.
        if (effect.index != 0 && bursts.size() < 4) {
            bursts.add(new Burst(box.method_1005(), System.nanoTime()));
        }
        if (fx3d.index != 0) {
            FxEffects.damage(box, fx3d.index - 1);
        }
    }

    /**
     * Filled by detectHits and previewHit, trimmed and drawn by emit.
     */
    private final List<Burst> bursts = new ArrayList<>();
    /**
     * Ids hurt on the previous tick; an entity must leave this set before another hit on it can
     * start an effect.
     */
    private final Set<Integer> hurting = new HashSet<>();

    /** Starts effects for living entities whose hurt time has just become positive;
     *  the burst point is the center of their bounding box. */
    private void detectHits(class_310 mc) {
        // Without world, player, activity or any effect, both sets are emptied so no stale burst
        // survives until the next start; the && binds before the ||.
        if (mc.field_1687 == null || mc.field_1724 == null || !isActive()
                || effect.index == 0 && fx3d.index == 0) {
            hurting.clear();
            bursts.clear();
            return;
        }
        Set<Integer> now = new HashSet<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            // The client player needs effectSelf; other entities need effectOthers, must pass
            // seen, and under onlyMine must have been hit by the player within 1.5 seconds.
            if (!(e instanceof class_1309 living) || living.field_6235 <= 0
                    || (e == mc.field_1724 ? !effectSelf.value
                    : !effectOthers.value || !WorldVisuals.seen(living)
                    || onlyMine.value && !mine(e.method_5628()))) {
                continue;
            }
            now.add(e.method_5628());
            // At 24 bursts the entity is still recorded in now, so that hit starts neither a burst
            // nor a 3D effect.
            if (!hurting.contains(e.method_5628()) && bursts.size() < 24) {
                if (effect.index != 0) {
                    bursts.add(new Burst(e.method_5829().method_1005(), System.nanoTime()));
                }
                if (fx3d.index != 0) {
                    FxEffects.damage(e.method_5829(), fx3d.index - 1);
                }
            }
        }
        // Replacing rather than merging lets an entity that stopped being hurt trigger again on
        // its next hit.
        hurting.clear();
        hurting.addAll(now);
    }

    private record Burst(class_243 pos, long start) {
    }

    @Override
    public void tick() {
        class_310 mc = class_310.method_1551();
        // Hits are detected before the overlay is written on each tick.
        detectHits(mc);
        applyOverlay(mc);
    }

    /**
     * Cache of the last color written and the overlay it went to, used to skip redundant writes.
     */
    private int applied = VANILLA;
    private class_4608 appliedTo;

    /** Writes the animated color straight into the overlay texture whenever it changed. */
    private void applyOverlay(class_310 mc) {
        if (mc.field_1773 == null) {
            return;
        }
        class_4608 overlay = mc.field_1773.method_22975();
        int want = target();
        // A new overlay object forces a rewrite even when the color is unchanged.
        if (overlay == null || want == applied && overlay == appliedTo) {
            return;
        }
        class_1043 texture = ((OverlayTextureAccessor) overlay).velratro$texture();
        class_1011 image = texture == null ? null : texture.method_4525();
        if (image == null) {
            return;
        }
        // Writes the same ARGB into every pixel of the 16 by 8 region.
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 16; u++) {
                image.method_61941(u, v, want);
            }
        }
        texture.method_4524();
        // Recorded only after a full write, so an early return leaves the next call to retry.
        applied = want;
        appliedTo = overlay;
    }
}
