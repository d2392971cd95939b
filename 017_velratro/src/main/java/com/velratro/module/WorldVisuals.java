/*
 * Runs one in-world 3D drawing pass per frame and supplies small shared helpers, and defines three
 * modules: a hat drawn above players, circles spawned when players jump, and a highlight on the
 * targeted block. emit must run first in each frame, because it stores the frustum and camera
 * position that visible, detail and over read. It then calls each module's own emit in a fixed
 * order. detail sets the shared Shapes.quality for each drawn object, and emit resets it to 1
 * after the pass. JumpCircles finds jumps in tick() and keeps them in a list that its emit later
 * ages and draws, while BlockOverlay eases its drawn box toward the current target between frames.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.LivePreview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_2350;

/**
 * Мировые 3D-визуалы: шапка над головой, круги от прыжков, подсветка блока
 * и общий проход отрисовки в мире.
 */
public final class WorldVisuals {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private WorldVisuals() {}

    /** Фрустум и позиция камеры текущего кадра; читают все перки. */
    private static net.minecraft.class_4604 frustum;
    /**
     * Starts at the constant field_1353 until the first emit replaces it, and detail and over
     * measure their distances from it.
     */
    private static net.minecraft.class_243 camera = net.minecraft.class_243.field_1353;

    /** Видим ли центр перка в кадре (рисовать заведомо невидимое бессмысленно). */
    static boolean visible(net.minecraft.class_243 pos, double radius) {
        // A null frustum, as before the first pass, makes every point count as visible. Otherwise
        // a zero-size box at pos is grown by radius on every side and tested against the frustum,
        // so radius should cover the whole drawn shape.
        return frustum == null || frustum.method_23093(
                new net.minecraft.class_238(pos, pos).method_1014(radius));
    }

    /**
     * Качество фигур по расстоянию до камеры: ближе 12 блоков — полное,
     * ближе 28 — 0.6, дальше — 0.4.
     */
    static void detail(net.minecraft.class_243 pos) {
        // d is a squared distance, so the thresholds 144 and 784 below are 12² and 28². For
        // example, an object 20 blocks away gives d = 400, which selects quality 0.6.
        double d = pos.method_1025(camera);
        Shapes.quality = d < 144 ? 1 : d < 784 ? 0.6 : 0.4;
    }

    public static void emit(net.minecraft.class_4604 frustum, double camX, double camY,
                            double camZ, float tickDelta) {
        // Frame state is stored before the world check, so the helpers always see this frame's
        // frustum and camera even when nothing is drawn.
        WorldVisuals.frustum = frustum;
        camera = new net.minecraft.class_243(camX, camY, camZ);
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // With no world or no local player, the pass ends here and Shapes.quality is left as it
        // was.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        // ChinaHat is called without an isActive check because its emit also draws hats for peers
        // that have cosmetics while the module itself is off.
        if (ChinaHat.INSTANCE != null) ChinaHat.INSTANCE.emit(mc, tickDelta);
        if (JumpCircles.INSTANCE != null && JumpCircles.INSTANCE.isActive())  JumpCircles.INSTANCE.emit();
        if (com.velratro.module.Trails.INSTANCE != null && com.velratro.module.Trails.INSTANCE.isActive())  com.velratro.module.Trails.INSTANCE.emit(mc);
        if (Atmosphere.Particles.INSTANCE != null && Atmosphere.Particles.INSTANCE.isActive()) Atmosphere.Particles.INSTANCE.emit(mc);
        if (Atmosphere.KillEffect.INSTANCE != null && Atmosphere.KillEffect.INSTANCE.isActive()) Atmosphere.KillEffect.INSTANCE.emit();
        if (com.velratro.module.ItemHelper.INSTANCE != null && com.velratro.module.ItemHelper.INSTANCE.isActive())
            com.velratro.module.ItemHelper.INSTANCE.emit(mc);
        if (BlockOverlay.INSTANCE != null && BlockOverlay.INSTANCE.isActive())BlockOverlay.INSTANCE.emit(mc);

        if (HitColor.INSTANCE != null) HitColor.INSTANCE.emit(mc, tickDelta);
        if (HitboxCustomizer.INSTANCE != null) HitboxCustomizer.INSTANCE.emit(mc, tickDelta);
        if (HitRange.INSTANCE != null && HitRange.INSTANCE.isActive()) HitRange.INSTANCE.emit(mc, tickDelta);
        if (BodyGlow.INSTANCE != null && BodyGlow.INSTANCE.isActive()) BodyGlow.INSTANCE.emit(mc, camera, tickDelta);
        if (ArrowNametag.INSTANCE != null && ArrowNametag.INSTANCE.isActive()) ArrowNametag.INSTANCE.emit(mc, tickDelta);
        if (Extras.FtRegions.INSTANCE != null && Extras.FtRegions.INSTANCE.isActive())
            Extras.FtRegions.INSTANCE.emit(mc);
        // These three calls are unconditional, so any enabled check is left to the callees.
        FxEffects.phraseText(mc, tickDelta);
        Activity.emit3d(mc);
        EventMarks.emit(mc);
        if (Trajectory.INSTANCE != null && Trajectory.INSTANCE.isActive())Trajectory.INSTANCE.emit(mc, tickDelta);
        // сброс качества после прохода
        Shapes.quality = 1;
    }

    /** Радужный цвет ARGB по фазе h (0..1) и альфе a. */
    public static int hue(float h, int a) {
        // Wraps any phase into [0,1), including negative ones: -0.25 becomes (-0.75 + 1) % 1 =
        // 0.75.
        h = (h % 1 + 1) % 1;
        // Each channel is a clamped piecewise-linear ramp over 6h. At h = 0: red = |0-3|-1 = 2
        // clamps to 1, so 255, green = 2-|0-2| = 0, and blue = 2-4 clamps to 0, giving pure red.
        // At h = 1/3, 6h = 2 gives red 0, green 255 and blue 0. a is shifted into the top byte
        // without masking, so it should be 0..255.
        return a << 24
                | (int) (Math.max(0, Math.min(1, Math.abs(h * 6 - 3) - 1)) * 255) << 16
                | (int) (Math.max(0, Math.min(1, 2 - Math.abs(h * 6 - 2))) * 255) << 8
                | (int) (Math.max(0, Math.min(1, 2 - Math.abs(h * 6 - 4))) * 255);
    }

    /** Замкнутое кольцо из segments рёбер — общий помощник для перков. */
    static void ring(net.minecraft.class_243 center, double radius, int color, float width, int segments) {
        // The loop runs to i == segments, so the last point repeats the first and closes the ring
        // with exactly segments edges. All points share center.field_1351, so the ring lies flat
        // at that height.
        net.minecraft.class_243 prev = null;
        for (int i = 0; i <= segments; i++) {
            double a = i * (Math.PI * 2 / segments);
            net.minecraft.class_243 p = new net.minecraft.class_243(
                    center.field_1352 + Math.cos(a) * radius, center.field_1351,
                    center.field_1350 + Math.sin(a) * radius);
            if (prev != null) class_12180.method_75546(prev, p, color, width);
            prev = p;
        }
    }

    /** Видимый игрок — всегда; невидимый — только если на нём что-то надето. */
    public static boolean seen(net.minecraft.class_1309 player) {
        // A player for which method_5767 is false is always reported as seen.
        if (!player.method_5767()) return true;
        // Only these five equipment slots are checked, and the first slot whose stack is not
        // method_7960 makes the player count as seen.
        net.minecraft.class_1304[] slots = {
                net.minecraft.class_1304.field_6169, net.minecraft.class_1304.field_6174,
                net.minecraft.class_1304.field_6172, net.minecraft.class_1304.field_6166,
                net.minecraft.class_1304.field_48824};
        for (var s : slots) {
            if (!player.method_6118(s).method_7960()) return true;
        }
        return false;
    }

    /**
     * Draws a configurable hat above the local player, other players, or peers that have the
     * cosmetic via PeerCosmetics.
     */
    public static final class ChinaHat extends Module {
        /**
         * Set by the constructor and read by WorldVisuals.emit and LivePreview callers, so only
         * the most recently constructed instance is drawn.
         */
        public static ChinaHat INSTANCE;

        public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
        public final Setting.Bool others = new Setting.Bool("others", "Показывать на других игроках", false);
        public final Setting.Bool rotate = new Setting.Bool("rotate", "Вращение", true);
        public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);

        public final Setting.Mode style = new Setting.Mode("style", "Вид шапки", 0, Shapes.HAT);
        public final Setting.Mode color = new Setting.Mode("color", "Цвет", 7, Palette.NAMES);

        public final Setting.Slider radius = new Setting.Slider("radius", "Размер шляпы", 0.3, 0.9, 0.05, 0.55);
        public final Setting.Slider height = new Setting.Slider("height", "Высота шляпы", 0.15, 0.8, 0.05, 0.35);
        public final Setting.Slider width = new Setting.Slider("width", "Толщина линий", 1, 5, 0.5, 2);
        public final Setting.Slider rays = new Setting.Slider("rays", "Количество лучей", 6, 36, 2, 18);
        public final Setting.Slider alpha = new Setting.Slider("alpha", "Прозрачность, %", 20, 100, 5, 90);
        public final Setting.Slider fill = new Setting.Slider("fill", "Заливка шапки, %", 0, 80, 5, 0);
        public final Setting.Slider offset = new Setting.Slider("offset", "Подъём над головой", -0.3, 1, 0.05, 0);
        public final Setting.Slider spin = new Setting.Slider("spin", "Скорость вращения, %", 0, 400, 10, 100);
        public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 0, 400, 10, 100);
        public final Setting.Bool bob = new Setting.Bool("bob", "Покачивание вверх-вниз", false);
        public final Setting.Bool followHead = new Setting.Bool("followHead", "Поворачивать вместе с головой", false);
        public final Setting.Bool firstPerson = new Setting.Bool("firstPerson", "Показывать от первого лица", false);

        public ChinaHat() {
            super("chinahat", "China Hat",
                    "Шапка над головой игрока: 15 видов, расцветки и анимации", "hat");
            INSTANCE = this;
            keybind.key = -1;
            // The array order is the order shown in the menu, and Section entries act as headers
            // for the settings that follow them.
            for (Setting s : new Setting[]{new Setting.Section("ВИД"), style, color, radius, height,
                    width, rays, alpha, fill, offset, new Setting.Section("АНИМАЦИЯ"), rotate,
                    spin, colorAnim, colorSpeed, bob, new Setting.Section("КОМУ ПОКАЗЫВАТЬ"), self, firstPerson, others, followHead}) settings.add(s);
            // Visibility reads the Draft value of rotate rather than rotate.value, so it follows
            // what Draft currently holds for that toggle.
            spin.showIf(() -> Draft.bool(rotate));

            colorSpeed.showIf(() -> Draft.bool(colorAnim));
            firstPerson.showIf(() -> Draft.bool(self));
            // Called after every settings.add and showIf, so finishSettings sees the complete
            // list.
            finishSettings();
        }

        /** @param time секунды; rotPhase — доп. фаза вращения (для «следовать за головой»). */
        public void draw(Shapes.Draw d, net.minecraft.class_243 feet, double time, double rotPhase) {
            // Converts the percent slider to a 0..255 alpha: 100% gives 255 and 20% gives 51.
            int alphaI = (int) Math.round(2.55 * alpha.value);
            // At 100% speed the colour phase moves 0.25 palette units per second, and 200% doubles
            // that. With colour animation off, the phase stays at 0.
            double colorT = time * 0.25 * (colorAnim.value ? colorSpeed.value : 0) / 100;
            // Bobbing adds a sine of amplitude 0.05 blocks at 3 radians per second on top of the
            // fixed offset.
            double bobbing = offset.value + (bob.value ? Math.sin(time * 3) * 0.05 : 0);
            // The rotation phase is seconds × spin% / 100 plus rotPhase, so 100% spin turns one
            // radian per second. The Paint lambda adds each ray's own offset t to the shared
            // colour phase.
            Shapes.hat(d, style.index, feet.method_1031(0, bobbing, 0), radius.value,
                    height.value, (int) rays.value,
                    time * (rotate.value ? spin.value : 0) / 100 + rotPhase,
                    t -> Palette.color(color.index, colorT + t, alphaI),
                    (float) width.value, (int) Math.round(2.55 * fill.value));
        }

        /** Рисует шапки подходящим игрокам; чужие косметики — через PeerCosmetics. */
        void emit(net.minecraft.class_310 mc, float tickDelta) {
            // Every player in the world is considered, including the local one.
            for (var p : mc.field_1687.method_18456()) {
                boolean mine = p == mc.field_1724;
                String nick = p.method_5477().getString();
                // Peers that have this cosmetic bypass isActive and the self/others toggles, and
                // are gated only by seen(). continue keeps them from being drawn a second time
                // below.
                if (!mine && PeerCosmetics.has(nick, this)) {
                    if (WorldVisuals.seen(p)) PeerCosmetics.draw(nick, this, () -> over(p, tickDelta));
                    continue;
                }
                // The local player is skipped when self is off, or when FreeLook reports first
                // person and firstPerson is off. Other players need others on and must pass
                // seen().
                if (!isActive() || (mine ? !self.value
                        || FreeLook.firstPerson(mc) && !firstPerson.value
                        : !others.value || !WorldVisuals.seen(p))) continue;
                over(p, tickDelta);
            }
        }

        /** Чужие шапки дальше 48 блоков или вне кадра не рисуются. */
        private void over(net.minecraft.class_1657 p, float tickDelta) {
            // The position comes from method_30950 with tickDelta, so it is interpolated between
            // ticks.
            net.minecraft.class_243 feet = p.method_30950(tickDelta);
            // The local player's hat skips the distance and frustum culling below.
            if (p != net.minecraft.class_310.method_1551().field_1724) {
                // 48 * 48 is compared with a squared distance. The frustum test uses a radius-2
                // volume centred 2 blocks above the feet, roughly covering body and hat.
                if (feet.method_1025(WorldVisuals.camera) > 48 * 48
                        || !WorldVisuals.visible(feet.method_1031(0, 2, 0), 2)) return;
            }
            WorldVisuals.detail(feet);
            // followHead converts the yaw from method_5705 to radians and adds it to the spin
            // phase, so the hat turns with the head.
            double phase = followHead.value ? Math.toRadians(p.method_5705(tickDelta)) : 0;
            // The base is lifted by method_17682 plus 0.02. Time comes from System.nanoTime in
            // seconds, so animation speed does not depend on tick rate.
            draw(Shapes.WORLD, new net.minecraft.class_243(feet.field_1352,
                    feet.field_1351 + p.method_17682() + 0.02, feet.field_1350), System.nanoTime() / 1e9, phase);
        }
    }

    /* === JumpCircles === */

    public static final class JumpCircles extends Module {
        /**
         * Spawns a fading, expanding ground animation, or a FxEffects burst, where tracked players
         * jump or land.
         */
        public static JumpCircles INSTANCE;

        public final Setting.Mode style = new Setting.Mode("style", "Анимация", 0, Shapes.JUMP);
        public final Setting.Mode color = new Setting.Mode("color", "Цвет", 7, Palette.NAMES);
        public final Setting.Slider maxRadius = new Setting.Slider("maxRadius", "Размер круга", 0.8, 4, 0.2, 2);
        public final Setting.Slider duration = new Setting.Slider("duration", "Время жизни, сек", 0.3, 2, 0.1, 0.9);
        public final Setting.Slider width = new Setting.Slider("width", "Толщина линий", 1, 5, 0.5, 2);
        public final Setting.Bool double_ = new Setting.Bool("double", "Второй круг внутри", true);
        public final Setting.Slider alpha = new Setting.Slider("alpha", "Прозрачность, %", 20, 100, 5, 90);
        public final Setting.Slider spin = new Setting.Slider("spin", "Скорость вращения, %", 0, 400, 10, 100);
        public final Setting.Slider rise = new Setting.Slider("rise", "Подъём вверх", 0, 2, 0.1, 0);
        public final Setting.Slider segments = new Setting.Slider("segments", "Гладкость", 12, 64, 4, 40);
        public final Setting.Mode growth = new Setting.Mode("growth", "Разлёт", 0, "Замедляясь", "Равномерно", "Ускоряясь", "Пружина");
        public final Setting.Bool onLand = new Setting.Bool("onLand", "Круг при приземлении", false);
        public final Setting.Bool others = new Setting.Bool("others", "Круги от прыжков других игроков", false);
        public final Setting.Bool self = new Setting.Bool("self", "Круги от моих прыжков", true);
        public final Setting.Bool rotate = new Setting.Bool("rotate", "Вращение", true);
        public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
        public final Setting.Mode fx = new Setting.Mode("fx", "3D-эффект", 1, FxEffects.JUMP);
        public final Setting.Bool fxParticles = new Setting.Bool("fxParticles", "Частицы вокруг", true);
        public final Setting.Slider fxAmount = new Setting.Slider("fxAmount", "Количество частиц, %", 10, 200, 10, 100);

        /**
         * start is a System.nanoTime stamp, and emit compares it with the current nanoTime to age
         * the circle.
         */
        private record Circle(net.minecraft.class_243 pos, long start) {}

        /**
         * Capped at 12 entries in tick(), and expired entries are pruned in emit.
         */
        private final List<Circle> circles = new ArrayList<>();
        private boolean wasGround = true;
        /** Состояние on-ground у игроков — прыжок ловим по смене состояния. */
        private final Map<Integer, Boolean> ground = new HashMap<>();

        public JumpCircles() {
            super("jumpcircles", "Jump Circles",
                    "Анимации на земле от прыжка: 15 видов", "circles");
            INSTANCE = this;
            keybind.key = -1;
            for (Setting s : new Setting[]{
                    new Setting.Section("3D-ЭФФЕКТ"), fx, fxParticles, fxAmount,
                    new Setting.Section("ВИД"), style, color, maxRadius, duration, width, double_, alpha,
                    new Setting.Section("АНИМАЦИЯ"), growth, rotate, spin, colorAnim, rise, segments,
                    new Setting.Section("УПРАВЛЕНИЕ"), self, others, onLand}) {
                settings.add(s);
            }
            // When a 3D effect is chosen (fx > 0), the particle options appear and the circle-only
            // options listed below are hidden, because the effect replaces the circle.
            fxParticles.showIf(() -> Draft.mode(fx) > 0);
            fxAmount.showIf(() -> Draft.mode(fx) > 0 && Draft.bool(fxParticles));

            spin.showIf(() -> Draft.bool(rotate) && Draft.mode(fx) == 0);
            double_.showIf(() -> Draft.mode(style) == 0 && Draft.mode(fx) == 0);
            for (Setting s : new Setting[]{style, color, maxRadius, duration, width, alpha, growth,
                    rotate, colorAnim, rise, segments}) s.showIf(() -> Draft.mode(fx) == 0);
            finishSettings();
        }

        @Override
        public void tick() {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // Clearing on inactivity or a missing world means stale ground states cannot produce a
            // false landing after reactivation.
            if (mc.field_1724 == null || mc.field_1687 == null || !isActive()) {
                ground.clear();
                return;
            }
            // Instead of evicting single entries, the whole map is dropped above 200 entries.
            // Every player then counts as on ground again for one tick.
            if (ground.size() > 200) ground.clear();
            for (var p : mc.field_1687.method_18456()) {
                boolean mine = p == mc.field_1724;
                // Untracked players also skip the ground.put below, so their state is refreshed
                // only while they are tracked.
                if (!(mine ? self.value : others.value && WorldVisuals.seen(p))) continue;
                boolean onGround = p.method_24828();
                boolean prev = ground.getOrDefault(p.method_5628(), true);
                // прыжок — отрыв от земли с подъёмом, приземление — касание земли
                boolean jump = prev && !onGround && p.method_23318() > p.field_5971;
                // Landing is detected only when onLand is enabled. It is the off-to-on transition.
                boolean land = !prev && onGround && onLand.value;
                if (jump || land) {
                    // A jump places the effect at field_5971, the lower height, while a landing
                    // uses the current height.
                    if (fx.index > 0) {
                        // 3D-эффект вместо круга
                        FxEffects.jump(new net.minecraft.class_243(p.method_23317(),
                                jump ? p.field_5971 : p.method_23318(), p.method_23321()), fx.index);
                    } else {
                        // The 0.03 lift keeps the circle just above the ground surface it spawns
                        // on.
                        circles.add(new Circle(new net.minecraft.class_243(p.method_23317(),
                                jump ? p.field_5971 + 0.03 : p.method_23318() + 0.03,
                                p.method_23321()), System.nanoTime()));
                        // Removes the oldest circle, so at most 12 remain.
                        if (circles.size() > 12) circles.remove(0);
                    }
                }
                ground.put(p.method_5628(), onGround);
            }
        }

        /** Превью: один круг в заданной точке. */
        void previewCircle(net.minecraft.class_243 pos, long start) {
            // Replaces all live circles with a single one at the given point and start time.
            circles.clear();
            circles.add(new Circle(pos, start));
        }

        /**
         * @param t нормированное время 0..1 (старение круга)
         * @param time секунды — вращение и перелив
         */
        public void draw(Shapes.Draw d, net.minecraft.class_243 origin, double t, double time) {
            // Alpha fades as (1-t) × min(1, 1.6(1-t)). The fade is linear until t = 0.375 and
            // steeper after. For example, 100% alpha at t = 0.5 gives 255 × 0.5 × 0.8 = 102.
            int alphaI = (int) Math.round(2.55 * alpha.value * (1 - t) * Math.min(1, (1 - t) * 1.6));
            // Maps age t to radius fraction. The default eases out: t = 0.5 gives 1 - 0.125 =
            // 0.875. The spring case overshoots: at t = 0.3, cos(3) ≈ -0.99 and exp(-1.2) ≈ 0.30,
            // so the fraction is about 1.30 before it settles toward 1.
            double curve = switch (growth.index) {
                case 1 -> t;
                case 2 -> t * t;
                case 3 -> 1 - Math.cos(t * 10) * Math.exp(-t * 4);
                default -> 1 - Math.pow(1 - t, 3);
            };
            double radius = maxRadius.value * curve;
            // When colour animation is on, the colour phase moves 0.3 palette units per second,
            // plus the per-segment offset s.
            Shapes.Paint paint = (double s) -> Palette.color(color.index,
                    (colorAnim.value ? time * 0.3 : 0) + s, alphaI);
            double phase = rotate.value ? time * spin.value / 100 : 0;

            Shapes.jump(d, style.index, origin, radius, t, phase, rise.value, paint,
                    (float) width.value, (int) segments.value);
            // The inner copy at 0.65 of the radius is drawn only for style 0, sharing the same
            // phase and paint.
            if (style.index == 0 && double_.value)
                Shapes.jump(d, 0, origin, radius * 0.65, t, phase, rise.value, paint,
                        (float) width.value, (int) segments.value);
        }

        /** Мир: WORLD-проход. */
        void emit() {
            // Circles older than duration seconds are removed before drawing, so t below stays
            // within 0..1.
            long now = System.nanoTime();
            circles.removeIf(c -> (now - c.start) / 1e9 > duration.value);
            for (Circle c : circles) {
                // The culling radius adds 2 to maxRadius to cover rise and line width.
                if (!WorldVisuals.visible(c.pos, maxRadius.value + 2)) continue;
                WorldVisuals.detail(c.pos);
                // t is age divided by duration. For example, 0.45 s into a 0.9 s life gives t =
                // 0.5. The absolute time in seconds drives spin and colour.
                draw(Shapes.WORLD, c.pos, (now - c.start) / 1e9 / duration.value, now / 1e9);
            }
        }
    }

    /* === BlockOverlay === */

    public static final class BlockOverlay extends Module {
        /**
         * Highlights the block the player targets, with fill, outline and an optional 3D-fill box
         * exposed through fxBox.
         */
        public static BlockOverlay INSTANCE;
        public final Setting.Bool fill = new Setting.Bool("fill", "Заливка блока", true);
        public final Setting.Bool hideVanilla = new Setting.Bool("hideVanilla", "Скрыть стандартную обводку", true);
        public final Setting.Mode color = new Setting.Mode("color", "Цвет", 3, Palette.NAMES);
        public final Setting.Mode fillStyle = new Setting.Mode("fillStyle", "Тип заливки", 0, Shapes.BLOCK_FILL);
        public final Setting.Mode lineStyle = new Setting.Mode("lineStyle", "Тип обводки", 0, Shapes.BLOCK_LINE);
        public final Setting.Bool outline = new Setting.Bool("outline", "Обводка блока", true);
        public final Setting.Slider width = new Setting.Slider("width", "Толщина линий", 1, 6, 0.5, 2);
        public final Setting.Slider fillAlpha = new Setting.Slider("fillAlpha", "Прозрачность заливки, %", 5, 60, 5, 20);
        public final Setting.Slider lineAlpha = new Setting.Slider("lineAlpha", "Прозрачность обводки, %", 20, 100, 5, 100);
        public final Setting.Slider expand = new Setting.Slider("expand", "Отступ от блока", 0, 0.2, 0.01, 0);
        public final Setting.Slider speed = new Setting.Slider("speed", "Скорость анимации, %", 0, 400, 10, 100);
        public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 0, 400, 10, 100);
        public final Setting.Bool smooth = new Setting.Bool("smooth", "Плавно перетекать между блоками", false);
        public final Setting.Bool onTop = new Setting.Bool("onTop", "Показывать поверх стен", true);
        public final Setting.Bool fullBlock = new Setting.Bool("fullBlock", "Показывать весь блок", false);
        public final Setting.Bool animate = new Setting.Bool("animate", "Анимация", true);
        public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
        public final Setting.Mode fx = new Setting.Mode("fx", "3D-заливка", 1, FxEffects.BLOCK);

        public final Setting.Slider fxAlpha =
                new Setting.Slider("fxAlpha", "Яркость 3D-заливки, %", 20, 100, 5, 85);
        /**
         * The index of each label equals the mode number handled in sideShown.
         */
        public static final String[] SIDES = {"Все стороны", "Та, на которую смотрю",
                "Только верх", "Только низ", "Все бока", "Север", "Юг", "Запад", "Восток"};
        public final Setting.Mode side = new Setting.Mode("side",
                "Какие стороны заливать", 0, SIDES);
        public final Setting.Bool fxParticles = new Setting.Bool("fxParticles", "Частицы над блоком", true);
        public final Setting.Slider fxAmount = new Setting.Slider("fxAmount", "Количество частиц, %", 10, 200, 10, 100);
        /** Грань, на которую смотрим, — для режима «Та, на которую смотрю». */
        private class_2350 looked = class_2350.field_11036;

        /** Показывается ли грань в выбранном режиме сторон. */
        public boolean sideShown(int mode, class_2350 s) {
            // Mode 1 compares against looked, which emit updates from the current hit. Mode 4
            // accepts faces whose axis passes method_10179. Unknown modes show every face.
            return switch (mode) {
                case 0 -> true;
                case 1 -> s == looked;
                case 2 -> s == class_2350.field_11036;
                case 3 -> s == class_2350.field_11033;
                case 4 -> s.method_10166().method_10179();
                case 5 -> s == class_2350.field_11043;   // север
                case 6 -> s == class_2350.field_11035;   // юг
                case 7 -> s == class_2350.field_11039;  // запад
                case 8 -> s == class_2350.field_11034;   // восток
                default -> true;
            };
        }

        /** Бокс для 3D-заливки, если она включена; иначе null. */
        public net.minecraft.class_238 fxBox;

        /** Бокс, который рисуем; при плавности тянется к цели. */
        private net.minecraft.class_238 current;
        /** Грань бокса, в плоскости которой лежат все точки, или null. */
        private static class_2350 face(net.minecraft.class_238 b, net.minecraft.class_243... pts) {
            // Returns the first direction in values() order whose plane (the box's max coordinate
            // on its axis for field_11056, else the min) lies within 0.03 of every point. Points
            // on a shared edge match two faces, so the first match wins.
            for (var s : class_2350.values()) {
                double plane = s.method_10171() == class_2350.class_2352.field_11056
                        ? b.method_990(s.method_10166()) : b.method_1001(s.method_10166());
                boolean on = true;
                for (var pt : pts) on &= Math.abs(pt.method_18043(s.method_10166()) - plane) < 0.03;
                if (on) return s;
            }
            return null;
        }

        /**
         * Time of the previous emit. It starts at 0, so the first smoothing step is clamped to 0.1
         * s.
         */
        private long lastNs;

        public BlockOverlay() {
            super("blockoverlay", "Block Overlay",
                    "Подсветка блока, на который вы смотрите: 15 заливок и 15 обводок", "block");
            INSTANCE = this;
            keybind.key = -1;
            // fxAlpha is hidden unless a 3D fill is selected.
            fxAlpha.showIf(() -> Draft.mode(fx) > 0);
            for (Setting s : new Setting[]{
                    new Setting.Section("3D-ЗАЛИВКА"), fx, fxAlpha, fxParticles, fxAmount, side, fullBlock,
                    new Setting.Section("ЗАЛИВКА"), fill, fillStyle, fillAlpha,
                    new Setting.Section("ОБВОДКА"), outline, lineStyle, width, lineAlpha,
                    new Setting.Section("ВИД И АНИМАЦИЯ"), color, colorAnim, colorSpeed, animate, speed, expand,
                    new Setting.Section("УПРАВЛЕНИЕ"), smooth, onTop, hideVanilla}) {
                settings.add(s);
            }
            fxParticles.showIf(() -> Draft.mode(fx) > 0);
            fxAmount.showIf(() -> Draft.mode(fx) > 0 && Draft.bool(fxParticles));
            // side stays visible when either the 3D fill or the plain fill is used, since both
            // pass through the side filter.
            side.showIf(() -> Draft.mode(fx) > 0 || Draft.bool(fill));
            fill.showIf(() -> Draft.mode(fx) == 0);
            for (Setting s : new Setting[]{fillStyle, fillAlpha})
                s.showIf(() -> Draft.bool(fill) && Draft.mode(fx) == 0);
            for (Setting s : new Setting[]{lineStyle, width, lineAlpha})
                s.showIf(() -> Draft.bool(outline));
            // These options matter only while something is drawn, which needs fill or outline on.
            for (Setting s : new Setting[]{color, colorAnim, animate, expand, smooth, onTop})
                s.showIf(() -> Draft.bool(fill) || Draft.bool(outline));
            colorSpeed.showIf(() -> (Draft.bool(fill) || Draft.bool(outline)) && Draft.bool(colorAnim));
            speed.showIf(() -> (Draft.bool(fill) || Draft.bool(outline)) && Draft.bool(animate));
            finishSettings();
        }

        /** Заменяет ли оверлей ванильную обводку блока. */
        public static boolean replacesVanilla() {
            // Returns false when no instance exists or the module is inactive, whatever
            // hideVanilla says.
            return INSTANCE != null && INSTANCE.isActive() && INSTANCE.hideVanilla.value;
        }

        public void draw(Shapes.Draw d, net.minecraft.class_238 box, double time) {
            // Colour and animation phases follow the same percent scaling as ChinaHat: 100% speed
            // gives 0.25 colour units per second and 1 animation unit per second.
            double colorT = time * 0.25 * (colorAnim.value ? colorSpeed.value : 0) / 100;
            double animT = time * (animate.value ? speed.value : 0) / 100;
            // Grows the box by at least 0.003 on every side, so the overlay sits just outside the
            // block surfaces. face() tests points against this grown box.
            final var grown = box.method_1014(0.003 + expand.value);
            // Фильтр сторон: примитив рисуется, если его грань выбрана в режиме сторон.
            Shapes.Draw real = fullBlock.value && side.index == 0 ? d : new Shapes.Draw() {
                @Override public void line(net.minecraft.class_243 a, net.minecraft.class_243 b, int color, float width) {
                    class_2350 s = face(grown, a, b);
                    if (side.index == 0 || s == null || sideShown(side.index, s))
                        d.line(a, b, color, width);
                }

                @Override public void quad(net.minecraft.class_243 a, net.minecraft.class_243 b,
                                           net.minecraft.class_243 c, net.minecraft.class_243 d4, int argb) {
                    class_2350 s = face(grown, a, b, c, d4);
                    if (side.index == 0 || s != null && sideShown(side.index, s))
                        d.quad(a, b, c, d4, argb);
                }
            };
            // The plain fill is drawn only when no 3D fill is selected, since the 3D fill uses
            // fxBox instead.
            if (fill.value && fx.index == 0) {   // заливка уезжает в 3D-заливку
                // The paint returns opaque colours, and the fill alpha is passed to blockFill
                // separately.
                Shapes.blockFill(real, fillStyle.index, grown, t -> Palette.color(color.index,
                        colorT + t, 255), (int) Math.round(2.55 * fillAlpha.value), animT);
            }
            if (outline.value)
                Shapes.blockLine(d, lineStyle.index, grown, t -> Palette.color(color.index,
                        colorT + t, (int) Math.round(2.55 * lineAlpha.value)),
                        (float) width.value, animT);
        }

        void emit(net.minecraft.class_310 mc) {
            // Reset each frame, so fxBox is non-null only while a block is targeted and a 3D fill
            // mode is selected.
            fxBox = null;
            // While LivePreview is capturing, PreviewStage.block stands in for the live hit.
            // Anything other than a class_3965 of type field_1332 clears current, so the next
            // target snaps instead of easing.
            if (!((LivePreview.capturing()
                    ? PreviewStage.block : mc.field_1765) instanceof net.minecraft.class_3965 hit)
                    || hit.method_17783() != net.minecraft.class_239.class_240.field_1332) {
                current = null;
                return;
            }
            var pos = hit.method_17777();
            looked = hit.method_17780();
            var world = mc.field_1687;
            var bs = world.method_8320(pos);
            // Returns without touching current when method_26215 holds, so fxBox stays null and
            // nothing is drawn.
            if (bs.method_26215()) return;

            // Весь блок — единичный куб, иначе — контур формы блока.
            net.minecraft.class_238 target;
            // fullBlock uses the whole unit cube at pos. Otherwise method_1107 on the block's
            // shape is moved to pos with method_996, and an empty shape (method_1110) draws
            // nothing.
            if (fullBlock.value) {
                target = new net.minecraft.class_238(pos.method_10263(), pos.method_10264(),
                        pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1,
                        pos.method_10260() + 1);
            } else {
                var shape = bs.method_26218(world, pos);
                if (shape.method_1110()) return;
                target = shape.method_1107().method_996(pos);
            }

            // Шаг плавности — по реальному времени, не больше 0.1 с.
            long now = System.nanoTime();
            // The clamp keeps a long pause, or the first frame with lastNs = 0, from jumping the
            // box straight to its target.
            double step = Math.min(0.1, (now - lastNs) / 1e9);
            lastNs = now;
            // Easing applies only when the old and new centres are within 4 blocks, since the
            // squared distance is under 16. A farther target replaces the box at once.
            if (smooth.value && current != null && current.method_1005()
                    .method_1025(target.method_1005()) < 16) {
                // Экспоненциальное сближение (~55 мс); далёкая цель — сразу прыжок.
                double k = 1 - Math.exp(-18 * step);
                current = new net.minecraft.class_238(
                        current.field_1323 + (target.field_1323 - current.field_1323) * k,
                        current.field_1322 + (target.field_1322 - current.field_1322) * k,
                        current.field_1321 + (target.field_1321 - current.field_1321) * k,
                        current.field_1320 + (target.field_1320 - current.field_1320) * k,
                        current.field_1325 + (target.field_1325 - current.field_1325) * k,
                        current.field_1324 + (target.field_1324 - current.field_1324) * k);
            } else {
                current = target;
            }
            // fxBox receives the smoothed box, so the 3D fill follows the same easing as the
            // outline.
            if (fx.index > 0) fxBox = current;
            // When onTop is on, each line and quad is sent straight to class_12180 and followed by
            // method_75533. Otherwise Shapes.WORLD draws as it does for the other modules.
            draw(!onTop.value ? Shapes.WORLD : new Shapes.Draw() {
                @Override
                public void line(net.minecraft.class_243 a, net.minecraft.class_243 b, int argb,
                                 float width) {
                    class_12180.method_75546(a, b, argb, width).method_75533();
                }

                @Override
                public void quad(net.minecraft.class_243 a, net.minecraft.class_243 b,
                                 net.minecraft.class_243 c, net.minecraft.class_243 e, int argb) {
                    class_12180.method_75547(a, b, c, e, class_12179.method_75539(argb)).method_75533();
                }
            }, current, now / 1e9);
        }

    }
}
