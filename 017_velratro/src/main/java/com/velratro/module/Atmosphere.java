/*
 * Groups four display modules, each a singleton whose constructor stores itself in a static
 * INSTANCE and registers its settings before calling finishSettings. SelfNametag and World expose
 * static hooks that hand back the caller's own value, false or -1 whenever the module is absent or
 * inactive, so callers can query them at any time. Particles and KillEffect draw through
 * Shapes.WORLD from emit. KillEffect also collects hit targets in attacked, turns their deaths
 * into timed bursts or 3D effects in tick, and fades those bursts out in emit.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_5250;

/** Graphical modules that decorate the local player, weather, particles and kill marks. */
public final class Atmosphere {
    public static final class SelfNametag extends Module {
        public static SelfNametag INSTANCE;
        public final Setting.Mode color = new Setting.Mode("color", "Цвет ника", 0, Palette.NAMES);
        public final Setting.Bool health = new Setting.Bool("health", "Здоровье после ника", false);
        public final Setting.Bool badge = new Setting.Bool("badge", "Значок velratro перед ником", true);
        public final Setting.Bool bold = new Setting.Bool("bold", "Жирный ник", false);
        public final Setting.Bool hideSneak = new Setting.Bool("hideSneak", "Скрывать при приседе", false);

        public SelfNametag() {
            super("selfnametag", "Self Nametag",
                    "Показывает ваш ник над головой в виде от третьего лица", "user");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{color, health, badge, bold, hideSneak}) {
                settings.add(setting);
            }
            finishSettings();
        }

        /**
         * True only for the local player entity, and false while that player sneaks if hideSneak
         * is on.
         */
        public static boolean shows(Object entity) {
            class_310 client = class_310.method_1551();
            return INSTANCE != null && INSTANCE.isActive() && entity == client.field_1724
                    && (!INSTANCE.hideSneak.value || !client.field_1724.method_5715());
        }

        /**
         * Returns the original text for any other entity or when the module is off. Otherwise it
         * restyles a copy: palette index 0 keeps the existing colour, any other index takes the
         * palette colour with its alpha bits masked off, and bold is applied on top. Health is
         * appended as a rounded number with a heart, and the badge wraps everything last.
         */
        public static class_2561 decorate(Object entity, class_2561 original) {
            SelfNametag module = INSTANCE;
            class_310 client = class_310.method_1551();
            if (module == null || !module.isActive() || entity != client.field_1724) return original;
            class_5250 text = original.method_27661().method_27694(style -> {
                class_2583 result = module.color.index == 0 ? style
                        : style.method_36139(Palette.color(module.color.index, 0.1, 255) & 0xFFFFFF);
                return module.bold.value ? result.method_10982(true) : result;
            });
            if (module.health.value) {
                text = class_2561.method_43473().method_10852(text).method_10852(
                        class_2561.method_43470(" " + Math.round(client.field_1724.method_6032()) + " ❤")
                                .method_27692(class_124.field_1061));
            }
            return module.badge.value ? Activity.badge(text) : text;
        }
    }

    public static final class World extends Module {
        public static World INSTANCE;
        public final Setting.Bool time = new Setting.Bool("time", "Своё время суток", true);
        public final Setting.Slider hour = new Setting.Slider("hour", "Час суток", 0, 23, 1, 12);
        public final Setting.Mode weather = new Setting.Mode("weather", "Погода на экране",
                0, "Как на сервере", "Ясно", "Дождь", "Гроза");
        public final Setting.Mode sky = new Setting.Mode("sky", "Небо", 0,
                "Как в игре", "Северное сияние", "Туманность", "Закат");

        public World() {
            super("worldcustomizer", "World Customizer",
                    "Своё время суток, погода и небо только на вашем экране", "sun");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{time, hour, weather, sky}) {
                settings.add(setting);
            }
            // The visibility test reads the draft value of time, so hour hides as soon as time is
            // switched off in the editor.
            hour.showIf(() -> Draft.bool(time));
            finishSettings();
        }

        /**
         * Returns -1 as the "leave the real time" marker. Otherwise the hour is shifted by 18 and
         * scaled by 1000: hour 12 gives (30 % 24) * 1000 = 6000, hour 6 gives 0, and hour 0 gives
         * 18000.
         */
        public static long dayTime() {
            return INSTANCE == null || !INSTANCE.isActive() || !INSTANCE.time.value
                    ? -1 : (long) ((INSTANCE.hour.value + 18) % 24) * 1000;
        }

        /**
         * Maps sky modes 1 to 3 onto theme numbers 20 to 22, for example Туманность at index 2
         * gives 21. Index 0 or an inactive module gives -1.
         */
        public static int skyTheme() {
            return INSTANCE == null || !INSTANCE.isActive() || INSTANCE.sky.index == 0
                    ? -1 : 20 + INSTANCE.sky.index - 1;
        }

        /**
         * Mode 0 passes the real rain level through, Ясно (index 1) forces 0, and both Дождь and
         * Гроза force 1.
         */
        public static float rain(float real) {
            return INSTANCE == null || !INSTANCE.isActive() || INSTANCE.weather.index == 0
                    ? real : INSTANCE.weather.index == 1 ? 0 : 1;
        }

        /**
         * Only Гроза (index 3) forces thunder to 1. Ясно and Дождь force 0, and mode 0 keeps the
         * real value.
         */
        public static float thunder(float real) {
            return INSTANCE == null || !INSTANCE.isActive() || INSTANCE.weather.index == 0
                    ? real : INSTANCE.weather.index == 3 ? 1 : 0;
        }
    }

    /** Drifting particles drawn around the player. */
    public static final class Particles extends Module {
        public static Particles INSTANCE;
        public final Setting.Mode style = new Setting.Mode("style", "Вид", 5, "Светлячки", "Снежинки",
                "Звёзды", "Сердца", "Искры", "Пепел и угли", "Метеоры", "Магический туман", "Лепестки сакуры", "Светлячки 3D");
        public final Setting.Mode color = new Setting.Mode("color", "Цвет", 0, Palette.NAMES);
        public final Setting.Slider count = new Setting.Slider("count", "Количество", 10, 150, 10, 50);
        public final Setting.Slider radius = new Setting.Slider("radius", "Радиус вокруг вас", 4, 24, 1, 10);
        public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 40, 300, 10, 100);
        public final Setting.Slider speed = new Setting.Slider("speed", "Скорость, %", 0, 300, 10, 100);

        public Particles() {
            super("worldparticles", "World Particles", "Парящие частицы вокруг вас", "sparkles");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{style, color, count, radius, size, speed}) {
                settings.add(setting);
            }
            // These three settings only matter for styles 0 to 4, because emit draws nothing for
            // index 5 or above, which includes the default Пепел и угли.
            for (Setting setting : new Setting[]{color, size, speed}) {
                setting.showIf(() -> Draft.mode(style) < 5);
            }
            finishSettings();
        }

        void emit(class_310 client) {
            // No particles are drawn without a player or for styles from index 5 upward.
            if (client.field_1724 == null || style.index >= 5) return;
            // Speed scales the clock, so 0 % freezes all motion and 200 % runs it twice as fast.
            double time = System.nanoTime() / 1e9 * speed.value / 100;
            double range = radius.value;
            // Size 100 % gives a shape scale of 0.07 blocks.
            double scale = size.value / 100 * 0.07;
            class_243 origin = client.field_1724.method_73189();
            for (int i = 0; i < (int) count.value; i++) {
                // Each particle has a fixed base coordinate i * 7.31 modulo 2 * range plus a small
                // sine wobble. Subtracting the player's position and wrapping into [-range, range)
                // picks the copy of that point on a 2 * range grid nearest the player. As a result
                // particles stay put in the world as the player walks, and ones that fall behind
                // reappear on the far side.
                double x = wrap(i * 7.31 % (2 * range) + Math.sin(time * 0.3 + i) - origin.field_1352, range);
                double z = wrap(i * 13.77 % (2 * range) + Math.cos(time * 0.27 + i * 2) - origin.field_1350, range);
                // Snowflakes (index 1) get an ever-growing offset, so their height wraps and they
                // fall continuously. Every other style only bobs by up to 0.6 blocks.
                double rising = style.index == 1 ? time * 0.7 : Math.sin(time * 0.4 + i) * 0.6;
                // The wrapped term lies in [-3, 3), so with the +0.3 and +3 the particle sits
                // between 0.3 and 6.3 blocks above the player's feet.
                double y = origin.field_1351 + 0.3 + wrap(i * 3.11 % 6 - rising, 3) + 3;
                class_243 position = new class_243(origin.field_1352 + x, y, origin.field_1350 + z);
                if (WorldVisuals.visible(position, 1)) {
                    shape(position, scale, Palette.color(color.index, 0.07 * i + time * 0.1, 220), time + i);
                }
            }
        }

        /** Wraps a delta into the range [-radius, radius). */
        private static double wrap(double delta, double radius) {
            // Java's % keeps the sign of the dividend, so adding period and taking % again moves
            // negative inputs into [0, period) before the shift. For example radius 10 and delta
            // -25: -25 % 20 = -5, +20 = 15, 15 % 20 = 15, minus 10 gives 5.
            double period = 2 * radius;
            return (delta % period + period) % period - radius;
        }

        private void shape(class_243 point, double scale, int color, double seed) {
            Shapes.Draw draw = Shapes.WORLD;
            // Style 0 is a short vertical stroke. Styles 1 and 2 are crossing arms, three for
            // snowflakes and two for stars, rotated by the seed. Style 3 traces a four-segment
            // heart outline. Within the drawn styles only 4 reaches default, a stroke three times
            // as tall.
            switch (style.index) {
                case 0 -> draw.line(point, point.method_1031(0, scale, 0), color, 4);
                case 1, 2 -> {
                    int arms = style.index == 1 ? 3 : 2;
                    for (int arm = 0; arm < arms; arm++) {
                        double angle = seed * 0.5 + Math.PI * arm / arms;
                        class_243 offset = new class_243(Math.cos(angle) * scale, Math.sin(angle) * scale, 0);
                        draw.line(point.method_1020(offset), point.method_1019(offset), color, 2);
                    }
                }
                case 3 -> {
                    draw.line(point, point.method_1031(-scale, scale, 0), color, 2);
                    draw.line(point.method_1031(-scale, scale, 0), point.method_1031(0, scale * 0.6, 0), color, 2);
                    draw.line(point.method_1031(0, scale * 0.6, 0), point.method_1031(scale, scale, 0), color, 2);
                    draw.line(point.method_1031(scale, scale, 0), point, color, 2);
                }
                default -> draw.line(point, point.method_1031(0, scale * 3, 0), color, 1.5f);
            }
        }
    }

    /** Plays an effect where a tracked opponent died. */
    public static final class KillEffect extends Module {
        public static KillEffect INSTANCE;
        public final Setting.Mode effect = new Setting.Mode("effect", "Эффект", 2, Shapes.HIT);
        public final Setting.Mode color = new Setting.Mode("color", "Цвет", 14, Palette.NAMES);
        public final Setting.Slider size = new Setting.Slider("size", "Размер", 0.5, 4.0, 0.1, 1.8);
        public final Setting.Slider time = new Setting.Slider("time", "Длительность, сек", 0.5, 3.0, 0.1, 1.2);
        public final Setting.Mode fx = new Setting.Mode("fx", "3D-эффект", 1, FxEffects.KILL);
        /**
         * targets and hitAt are keyed by entity id and track who was hit and when. bursts maps a
         * death centre to its System.nanoTime start, and these entries live until emit expires
         * them.
         */
        private final Map<Integer, class_1309> targets = new HashMap<>();
        private final Map<class_243, Long> bursts = new HashMap<>();
        private final Map<Integer, Long> hitAt = new HashMap<>();

        public KillEffect() {
            super("killeffect", "Kill Effect", "Эффект там, где погибла ваша цель", "sparkles");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting setting : new Setting[]{new Setting.Section("3D-ЭФФЕКТ"), fx,
                    new Setting.Section("ОБЫЧНЫЙ ЭФФЕКТ"), effect, color, size, time}) {
                settings.add(setting);
            }
            for (Setting setting : new Setting[]{effect, color, size, time}) {
                setting.showIf(() -> Draft.mode(fx) == 0);
            }
            finishSettings();
        }

        /**
         * Records a target only when the hit result is an entity hit on a class_1309. A repeated
         * hit on the same id refreshes its time.
         */
        public static void attacked(class_239 hit) {
            if (INSTANCE != null && INSTANCE.isActive()
                    && hit instanceof class_3966 target
                    && target.method_17782() instanceof class_1309 living) {
                INSTANCE.targets.put(living.method_5628(), living);
                INSTANCE.hitAt.put(living.method_5628(), System.currentTimeMillis());
            }
        }

        @Override
        public void tick() {
            // With no world loaded, all tracking and pending bursts are discarded.
            if (class_310.method_1551().field_1687 == null) {
                targets.clear();
                hitAt.clear();
                bursts.clear();
                return;
            }
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<Integer, class_1309>> iterator = targets.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, class_1309> entry = iterator.next();
                class_1309 target = entry.getValue();
                // A dead target triggers an effect only if WorldVisuals.seen accepts it. A
                // non-zero fx mode hands the bounding box to FxEffects, otherwise a flat burst
                // starts at the box centre. The target is dropped either way so it fires only
                // once.
                if (target.method_29504()) {
                    if (WorldVisuals.seen(target)) {
                        if (fx.index > 0) FxEffects.kill(target.method_5829(), fx.index);
                        else bursts.put(target.method_5829().method_1005(), System.nanoTime());
                    }
                    hitAt.remove(entry.getKey());
                    iterator.remove();
                } else if (target.method_31481() || now - hitAt.getOrDefault(entry.getKey(), 0L) > 8000) {
                    hitAt.remove(entry.getKey());
                    iterator.remove();
                }
            }
        }

        /**
         * Starts a burst at an arbitrary position, going through the same fade path as a real
         * kill.
         */
        void previewBurst(class_243 position) {
            bursts.put(position, System.nanoTime());
        }

        void emit() {
            long now = System.nanoTime();
            // Expired bursts are removed before drawing, so every drawn progress value lies in [0,
            // 1).
            bursts.values().removeIf(start -> (now - start) / 1e9 >= time.value);
            bursts.forEach((center, start) -> {
                // Progress is elapsed seconds over the duration, for example 0.6 s into a 1.2 s
                // effect gives 0.5. The colour phase also drifts with time.
                double progress = (now - start) / 1e9 / time.value;
                Shapes.hit(Shapes.WORLD, effect.index, center, size.value, progress,
                        p -> Palette.color(color.index, p + now / 3e9, 255), 3);
            });
        }
    }

    private Atmosphere() {
    }
}
