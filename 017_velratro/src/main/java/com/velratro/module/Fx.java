/*
 * Builds world-space effect geometry on the CPU each frame, with vertices relative to the camera,
 * and sends it through one shared buffer source SRC using render types cached per theme, mode,
 * blend and depth setting. Effects live in timed lists: particles, ground decals, lightning bolts
 * and glow flashes. Helpers such as ribbon, halo, quad, billboard and box instead emit vertices at
 * once. render() stores pose, cam, left and up, which v and billboard read, so the helpers draw
 * with whatever camera state render last set. It then draws the sky, runs FxEffects.frame, draws
 * decals, bolts and glows, steps and draws particles, and flushes SRC in a finally.
 */
package com.velratro.module;

import com.velratro.mixin.RenderTypeInvoker;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 3D-визуалы эффектов в мире.
 *
 * Геометрия строится на процессоре относительно камеры (billboard'ы,
 * наземные диски, боксы).
 * Тип рендера — собственный шейдер core/fx с define'ами THEME (палитра)
 * и MODE (форма). Каждая комбинация (тема, форма, additive/translucent,
 * поверх всего) — свой пайплайн; создаётся лениво и кешируется.
 */
public final class Fx
{
    /**
     * Indices 0–12 line up with the constants LAVA..FIRE and with the rows of COLORS.
     */
    public static final String[] THEMES = {"Лава", "Пламя Края", "Душа", "Лёд", "Электро",
                "Пустота", "Природа", "Золото", "Вода", "Неон", "Призма", "Звёзды", "Огонь"};

    /**
     * AURORA, NEBULA and SUNSET (20–22) have no row in THEMES or COLORS. themed() indexes COLORS
     * by theme, so it needs 0–12, while type() only passes the theme on as a shader define.
     */
    public static final int LAVA = 0, ENDER = 1, SOUL = 2, ICE = 3, ELEC = 4, VOID = 5, NATURE = 6,
        GOLD = 7, WATER = 8, NEON = 9, PRISM = 10, STAR = 11, FIRE = 12, AURORA = 20, NEBULA = 21, SUNSET = 22;

    /** Палитра тем: по два цвета RGB на тему. */
    public static final int[][] COLORS = {
                {0xFF5A0A, 0xFFC24A}, {0xA040FF, 0xE0A0FF}, {0x30E0FF, 0xB0FFFF}, {0x9FE2FF, 0xFFFFFF},
                {0x60B0FF, 0xE8F4FF}, {0x8A2BE2, 0xFF70FF}, {0x5FD03A, 0xD8FF70}, {0xFFC030, 0xFFF0A0},
                {0x3A9BFF, 0xBFE8FF}, {0xFF40C0, 0x40E0FF}, {0xFF60A0, 0x60D0FF}, {0xBFD0FF, 0xFFE6A0},
                {0xFF6A14, 0xFFD070}};

    /**
     * Modes go into the shader define MODE and the TYPES key as mode * 2. They must stay below 16
     * so that they do not overlap the top flag at 32.
     */
    public static final int SURFACE = 0, RING = 1, SOFT = 2, POOL = 3, RIBBON = 4, WING = 5, SKY = 6,
        GLOW = 7, FLAT = 8;

    static final Random R = new Random();

    /**
     * Uniform value in [a, b): for example, rnd(-1, 1) gives anything from -1 up to just under 1.
     */
    static double rnd(double a, double b)
    {
        return a + R.nextDouble() * (b - a);
    }

    /**
     * Each key is built only once, so every combination gets exactly one pipeline and render type
     * for the whole session.
     */
    private static final Map<Integer, class_1921> TYPES = new HashMap<>();

    /**
     * Keeps depth testing, so the effect is hidden behind world geometry.
     */
    public static class_1921 type(int theme, int mode, boolean add)
    {
        return type(theme, mode, add, false);
    }

    public static class_1921 type(int theme, int mode, boolean add, boolean top)
    {
        // Key = theme * 64 + top * 32 + mode * 2 + add. For example, theme 2, mode RING (1),
        // additive, not on top gives 128 + 0 + 2 + 1 = 131.
        return TYPES.computeIfAbsent(theme * 64 + (top ? 32 : 0) + mode * 2 + (add ? 1 : 0), ignored -> {
                // The name holds every key part, so each pipeline location and render type name is
                // distinct.
                String name = "fx_" + theme + "_" + mode + (add ? "a" : "t") + (top ? "_top" : "");

                class_2960 loc = class_2960.method_60655("velratro", "core/fx");
                // Culling is off so billboards, discs and ribbons show from both sides. Depth
                // writes are off so overlapping translucent effects do not hide each other. Each
                // vertex from v carries a position, a two-float coordinate and a packed int color,
                // and the vertex format passed here has to match that.
                RenderPipeline.Builder builder = RenderPipeline.builder()
                            .withLocation(class_2960.method_60655("velratro", "pipeline/" + name))
                            .withVertexShader(loc).withFragmentShader(loc)
                            .withUniform("DynamicTransforms", class_10789.field_60031)
                            .withUniform("Projection", class_10789.field_60031)
                            .withUniform("Globals", class_10789.field_60031)
                            .withShaderDefine("THEME", theme)
                            .withShaderDefine("MODE", mode)
                            .withCull(false).withDepthWrite(false)
                            .withBlend(add ? BlendFunction.ADDITIVE : BlendFunction.TRANSLUCENT)
                            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382);

                // With no depth test, the effect is drawn over walls and terrain.
                if(top)
                    builder.withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST);

                RenderPipeline pipe = builder.build();

                return RenderTypeInvoker.velratro$create("velratro_" + name,
                                        class_12247.method_75927(pipe).method_75937().method_75938());
            });
    }

    /**
     * Subtracts cam while still in double and only then casts to float, so coordinates far from
     * the origin keep their precision near the camera. Each vertex is transformed by pose, which
     * render sets.
     */
    private static void v(class_4588 q, double wx, double wy, double wz, float u, float w, int c)
    {
        q.method_22918(pose, (float) (wx - cam.field_1352), (float) (wy - cam.field_1351), (float) (wz - cam.field_1350)).method_22913(u, w).method_39415(c);
    }

    /**
     * Corners get coordinates (0,0), (1,0), (1,1), (0,1) in call order, so the shader sees a unit
     * square whatever the world shape.
     */
    public static void quad(class_1921 type, class_243 aa, class_243 bb, class_243 cc, class_243 dd, int color)
    {
        class_4588 q = SRC.method_73477(type);
        v(q, aa.field_1352, aa.field_1351, aa.field_1350, 0, 0, color);
        v(q, bb.field_1352, bb.field_1351, bb.field_1350, 1, 0, color);
        v(q, cc.field_1352, cc.field_1351, cc.field_1350, 1, 1, color);
        v(q, dd.field_1352, dd.field_1351, dd.field_1350, 0, 1, color);
    }

    /**
     * Flat square of side 2 * radius at the center's height. The round shape comes from the
     * shader's MODE.
     */
    public static void ground(class_1921 type, class_243 center, double radius, int color)
    {
        quad(type, center.method_1031(-radius, 0, -radius), center.method_1031(radius, 0, -radius),
            center.method_1031(radius, 0, radius), center.method_1031(-radius, 0, radius), color);
    }

    /**
     * size is the half-width along the camera's left and up vectors. For example, size 0.1 gives a
     * 0.2-wide square that always faces the view.
     */
    public static void billboard(class_1921 type, double x, double y, double z, double size, int color)
    {
        class_4588 q = SRC.method_73477(type);
        float sx = left.x * (float) size, sy = left.y * (float) size, sz = left.z * (float) size;
        float ux = up.x * (float) size, uy = up.y * (float) size, uz = up.z * (float) size;
        v(q, x + sx + ux, y + sy + uy, z + sz + uz, 0, 0, color);
        v(q, x - sx + ux, y - sy + uy, z - sz + uz, 1, 0, color);
        v(q, x - sx - ux, y - sy - uy, z - sz - uz, 1, 1, color);
        v(q, x + sx - ux, y + sy - uy, z + sz - uz, 0, 1, color);
    }

    public static void box(class_1921 type, class_238 box, int color)
    {
        // a–d share one height bound of the box and e–h the other. The six quads are the two
        // horizontal faces plus four sides formed by walking around a, b, c, d.
        class_243 a = new class_243(box.field_1323, box.field_1322, box.field_1321),
            b = new class_243(box.field_1320, box.field_1322, box.field_1321),
            c = new class_243(box.field_1320, box.field_1322, box.field_1324),
            d = new class_243(box.field_1323, box.field_1322, box.field_1324),
            e = new class_243(box.field_1323, box.field_1325, box.field_1321),
            f = new class_243(box.field_1320, box.field_1325, box.field_1321),
            g = new class_243(box.field_1320, box.field_1325, box.field_1324),
            h = new class_243(box.field_1323, box.field_1325, box.field_1324);
        quad(type, a, b, c, d, color); quad(type, e, f, g, h, color);
        quad(type, a, b, f, e, color); quad(type, b, c, g, f, color);
        quad(type, c, d, h, g, color); quad(type, d, a, e, h, color);
    }

    public static int argb(int rgb, double alpha)
    {
        // Alpha is clamped to [0, 1] and scaled into the top byte, and rgb's own top byte is
        // masked off. For example, argb(0xFF5A0A, 0.5) rounds 127.5 to 128 and gives 0x80FF5A0A.
        return ((int) Math.round(Math.max(0, Math.min(1, alpha)) * 255)) << 24 | (rgb & 0xFFFFFF);
    }

    // ---- частицы ----

    /*
     * Частица: изменяемые поля, обновляются каждый кадр.
     */
    static final class P
    {
        /**
         * grav is subtracted from vy each second, so a negative value makes the particle rise.
         * drag is the fraction of velocity removed per second.
         */
        double x, y, z, vx, vy, vz, grav, drag, spin;
        /**
         * age and life are in seconds. alpha scales the fade computed in drawParts.
         */
        float age, life, size, alpha;
        int rgb, theme;
        /**
         * add picks additive over translucent blending. ground makes the particle bounce at
         * groundY, cube draws it as a box, and leaf adds sideways sway.
         */
        boolean add = true, ground, cube, leaf;
        /**
         * When set, velocity is steered toward this point every step.
         */
        net.minecraft.class_243 pull;
        /**
         * Copied from floor at spawn time and used as the bounce or impact height.
         */
        double groundY;
        /**
         * Leaves a trail particle every step and bursts into fire on passing groundY.
         */
        boolean meteor;
    }

    /**
     * At -1e9 no real ground is ever reached. A meteor impact raises it to the impact height,
     * which every particle spawned afterwards inherits.
     */
    static double floor = -1e9;

    private static final List<P> PARTS = new ArrayList<>();
    private static final List<P> PENDING = new ArrayList<>();
    /**
     * True only while updateParts runs. It sends new particles to PENDING so that PARTS is not
     * changed during its loop.
     */
    private static boolean updating;

    static P spawn(double x, double y, double z, double vx, double vy, double vz, double life, double size, int rgb)
    {
        var p = new P();

        p.x = x;
        p.y = y;
        p.z = z;
        p.vx = vx;
        p.vy = vy;
        p.vz = vz;
        p.life = (float) life;
        p.size = (float) size;
        p.rgb = rgb;
        p.alpha = 1f;
        p.groundY = floor;

        // spawn() зовётся и из цикла updateParts:
        // добавлять в PARTS во время обхода нельзя — общий ArrayList.
        if(updating)
        {
            PENDING.add(p);

            return p;
        }

        var opt = Optimization.INSTANCE;
        // The cap comes from Optimization.fxLimit, or 4000 when that module has no instance.
        int limit = opt == null ? 4000 : (int) opt.fxLimit.value;

        // Drops the oldest particles from the head until there is room. Particles placed in
        // PENDING above skip this check.
        while (PARTS.size() >= limit)
            PARTS.remove(0);

        PARTS.add(p);

        return p;
    }

    /** Универсальный рой по теме — для анимаций эффектов. */
    public static void themed(int theme, class_243 at, class_243 toward, double power)
    {
        // Picks one of the theme's two palette colors at random.
        int c = COLORS[theme][R.nextBoolean() ? 0 : 1];
        switch (theme)
        {
            case LAVA ->
            {
                var p = spawn(at.field_1352, at.field_1351, at.field_1350, rnd(-1, 1) * power, rnd(1, 3) * power, rnd(-1, 1) * power,
                        rnd(0.6, 1.4), rnd(0.03, 0.06), c);
                // Falls under fairly strong gravity and bounces on groundY.
                p.grav = 2.5; p.drag = 0.6; p.ground = true;
            }
            case ICE, WATER ->
            {
                var p = spawn(at.field_1352, at.field_1351, at.field_1350, rnd(-1.5, 1.5) * power, rnd(1, 3) * power,
                        rnd(-1.5, 1.5) * power, rnd(0.6, 1.3), rnd(0.025, 0.05), c);
                p.grav = 3.0; p.drag = 0.4; p.ground = true;
            }
            case ELEC, NEON, PRISM ->
            {
                // Random horizontal direction, a vertical share from -0.3 to 1 and a speed of 2–5
                // × power. Drag of 2.5 keeps 96% of the velocity per 0.016 s step, so sparks stop
                // quickly.
                double ang = rnd(0, Math.PI * 2);
                double em = rnd(-0.3, 1);
                double speed = rnd(2, 5) * power;
                spawn(at.field_1352, at.field_1351, at.field_1350, Math.cos(ang) * speed,
                        em * speed * 0.6, Math.sin(ang) * speed,
                        rnd(0.4, 1), rnd(0.02, 0.045),
                        theme == PRISM ? Color.HSBtoRGB((float) rnd(0, 1), 0.7f, 1f) & 0xFFFFFF : c).drag = 2.5;
            }
            case VOID ->
            {
                // With no target, the start speed is zero and the pull point is the spawn point
                // itself. The particle then drifts in place.
                class_243 dest = toward == null ? at : toward;
                spawn(at.field_1352, at.field_1351, at.field_1350,
                        (dest.field_1352 - at.field_1352) * 1.4, (dest.field_1351 - at.field_1351) * 1.4,
                        (dest.field_1350 - at.field_1350) * 1.4, rnd(0.6, 1.2), rnd(0.025, 0.05), c).pull = dest;
            }
            case NATURE ->
            {
                // Uses fixed colors instead of the palette, with translucent blending and sway.
                var p = spawn(at.field_1352, at.field_1351, at.field_1350, rnd(-1, 1) * power, rnd(0.5, 2) * power,
                        rnd(-1, 1) * power, rnd(1, 2), rnd(0.05, 0.09), R.nextBoolean() ? 0x4CAF2A : 0x8AD14A);
                p.add = false; p.grav = 0.8; p.drag = 1.5; p.leaf = true;
            }
            case GOLD, STAR ->
            {
                var p = spawn(at.field_1352, at.field_1351, at.field_1350, rnd(-0.4, 0.4) * power, rnd(0, 0.6) * power,
                        rnd(-0.4, 0.4) * power, rnd(0.6, 1.4), rnd(0.02, 0.05), c);
                // A slightly negative grav makes the particle float upward.
                p.grav = -0.1; p.drag = 1.0;
            }
            default ->
            {
                // ENDER, SOUL and FIRE land here: a mostly upward burst that keeps rising under
                // negative grav.
                var p = spawn(at.field_1352, at.field_1351, at.field_1350, rnd(-0.3, 0.3) * power, rnd(0.6, 1.6) * power,
                        rnd(-0.3, 0.3) * power, rnd(0.6, 1.4), rnd(0.025, 0.05), c);
                p.grav = -0.8; p.drag = 0.6;
            }
        }
    }

    /** Частица-куб в цвете темы. */
    static P cube(int theme, double x, double y, double z, double vx, double vy, double vz, double life, double size)
    {
        // Spawned white, because the box color comes from the shader's theme through p.theme.
        var p = spawn(x, y, z, vx, vy, vz, life, size, 0xFFFFFF);

        p.cube = true;
        p.theme = theme;

        return p;
    }

    /**
     * For each particle the steps run in this order: age, gravity, drag, sway, pull, move, then
     * meteor impact or ground bounce.
     */
    private static void updateParts(float dt)
    {
        updating = true;

        try
        {
            for (var p : PARTS)
            {
                p.age += dt;

                // Dead particles stay in the list until the removeIf below.
                if(p.age >= p.life)
                    continue;

                p.vy -= p.grav * dt;

                // Clamped at 0 so a large drag * dt stops the particle instead of reversing it.
                // For example, drag 2.5 at dt 0.05 keeps 0.875.
                double keep = Math.max(0, 1 - p.drag * dt);
                p.vx *= keep;
                p.vy *= keep;
                p.vz *= keep;

                // The phase depends on height and life, so leaves sway out of step with each
                // other.
                if(p.leaf)
                    p.vx += Math.sin(p.y * 4 + p.life * 9) * dt * 2;

                // Accelerates toward pull by 4 × the remaining distance per second.
                if(p.pull != null)
                {
                    p.vx += (p.pull.field_1352 - p.x) * dt * 4;
                    p.vy += (p.pull.field_1351 - p.y) * dt * 4;
                    p.vz += (p.pull.field_1350 - p.z) * dt * 4;
                }

                p.x += p.vx * dt;
                p.y += p.vy * dt;
                p.z += p.vz * dt;

                if(p.meteor)
                {
                    // Because updating is true, trail particles go to PENDING and join PARTS after
                    // the loop.
                    spawn(p.x, p.y, p.z, 0, 0, 0, 0.5, p.size * 0.7, 0xFFB060);

                    if(p.y < p.groundY)
                    {
                        // floor is set before the burst, so the 40 fire particles spawned next
                        // already carry this groundY.
                        floor = p.groundY;

                        for (int j = 0; j < 40; j++)
                            themed(FIRE, new net.minecraft.class_243(p.x, p.groundY + 0.05, p.z), null, 1.4);

                        glow(new net.minecraft.class_243(p.x, p.groundY + 0.4, p.z), FIRE, 1.2, 0.5);

                        // Setting age to life removes the meteor in the removeIf below.
                        p.age = p.life;
                    }
                }
                else if(p.ground && p.y < p.groundY)
                {
                    // Snaps to the ground, bounces at 30% of the vertical speed and keeps 60% of
                    // the horizontal speed. For example, vy -2 becomes 0.6.
                    p.y = p.groundY;
                    p.vy *= -0.3;
                    p.vx *= 0.6;
                    p.vz *= 0.6;
                }
            }

            PARTS.removeIf(p -> p.age >= p.life);
        }
        finally
        {
            // Runs even if an update throws, so the flag always resets and pending particles are
            // never lost.
            updating = false;
            PARTS.addAll(PENDING);
            PENDING.clear();
        }
    }

    private static void drawParts()
    {
        for (var p : PARTS)
        {
            double prog = p.age / p.life;
            // Fades in over the first 1/12 of life and out toward the end. For example, at prog
            // 0.04, 0.96^1.2 × 0.48 ≈ 0.46, and at prog 0.5, 0.5^1.2 ≈ 0.44. Particles just moved
            // in from PENDING have age 0 and draw with zero alpha.
            double a = Math.pow(1 - prog, 1.2) * Math.min(1, prog * 12) * p.alpha;

            if(p.cube)
            {
                // Half side length that shrinks slowly at first and then quickly to zero at the
                // end of life.
                double s = p.size * Math.max(0, 1 - Math.pow(prog, 3)) / 2;

                // Lava cubes blend translucent and all other themes additive. Alpha is boosted
                // 1.5× and clamped.
                box(type(p.theme, SURFACE, p.theme != LAVA), new class_238(p.x - s, p.y - s, p.z - s,
                                p.x + s, p.y + s, p.z + s), argb(0xFFFFFF, Math.min(1, a * 1.5)));
            }
            else
                billboard(type(0, SOFT, p.add), p.x, p.y, p.z, p.size * 0.75 * (1 + prog * 0.5), argb(p.rgb, a));
        }
    }

    // ---- decal ----

    private static final List<Decal> DECALS = new ArrayList<>();

    record Decal(class_243 at, int theme, int mode, double radius, long start, double time, boolean grow)
    {
    }

    /** Наземный диск на месте удара. */
    public static void decal(class_243 at, int theme, int mode, double radius, double time, boolean grow)
    {
        // Raised 0.03 above the impact point. Once there are more than 40 decals, the oldest is
        // dropped.
        DECALS.add(new Decal(at.method_1031(0, 0.03, 0), theme, mode, radius, System.nanoTime(), time, grow));

        if(DECALS.size() > 40)
            DECALS.remove(0);
    }

    private static void drawDecals()
    {
        long now = System.nanoTime();

        DECALS.removeIf(d -> (now - d.start) / 1e9 > d.time);

        for (var d : DECALS)
        {
            double prog = (now - d.start) / 1e9 / d.time;
            // A growing disc eases out cubically: at prog 0.5 it is at 87.5% radius with alpha
            // 0.75. Otherwise the disc reaches full radius at prog 0.25 and stays opaque until
            // prog 2/3.
            double r = d.grow ? d.radius * (1 - Math.pow(1 - prog, 3)) : d.radius * Math.min(1, prog * 4);
            double a = d.grow ? 1 - prog * prog : Math.min(1, (1 - prog) * 3);

            // Only a lava POOL blends translucent. The radius is kept at least 0.01.
            ground(type(d.theme, d.mode, d.mode != POOL || d.theme != LAVA), d.at, Math.max(0.01, r), argb(0xFFFFFF, a));
        }
    }

    // ---- molnia ----

    private static final List<Bolt> BOLTS = new ArrayList<>();

    record Bolt(List<class_243> pts, long start)
    {
    }

    public static void bolt(class_243 at)
    {
        var pts = new ArrayList<net.minecraft.class_243>();

        // Starts 16 blocks above the target with up to ±1 horizontal jitter.
        pts.add(at.method_1031(rnd(-1, 1), 16, rnd(-1, 1)));
        pts.add(at);

        // Six midpoint subdivisions turn 1 segment into 64, giving 65 points. Each midpoint is
        // shifted horizontally by up to ±25% of its segment's length.
        for (int i = 0; i < 6; i++)
        {
            var next = new ArrayList<net.minecraft.class_243>();

            for (int j = 0; j < pts.size() - 1; j++)
            {
                var a = pts.get(j);
                var b = pts.get(j + 1);
                double l = a.method_1022(b);
                next.add(a);
                next.add(a.method_1019(b).method_1021(0.5).method_1031(rnd(-0.25, 0.25) * l, 0, rnd(-0.25, 0.25) * l));
            }

            next.add(pts.get(pts.size() - 1));
            pts = next;
        }

        BOLTS.add(new Bolt(pts, System.nanoTime()));
    }

    private static void drawBolts()
    {
        long now = System.nanoTime();

        // A bolt lasts 0.45 s.
        BOLTS.removeIf(b -> (now - b.start) / 1e9 > 0.45);

        for (var b : BOLTS)
        {
            // Flicker: sin(t * 90) < -0.4 hides the bolt for about 37% of each cycle of roughly
            // 0.07 s.
            if (Math.sin((now - b.start) / 1e9 * 90) < -0.4)
                continue;

            for (int j = 0; j < b.pts.size() - 1; j++)
            {
                var a = b.pts.get(j);
                var c = b.pts.get(j + 1);

                // Samples every 0.2 along a segment. Each segment's end point is drawn as the next
                // segment's start.
                for (double t = 0; t < 1; t += 0.2)
                {
                    var p = a.method_35590(c, t);
                    // A small bright core plus a wider, dim blue halo at the same point.
                    billboard(type(0, SOFT, true), p.field_1352, p.field_1351, p.field_1350, 0.035, argb(0xDDE8FF, 1));
                    billboard(type(0, SOFT, true), p.field_1352, p.field_1351, p.field_1350, 0.18, argb(0x5070FF, 0.25));
                }
            }
        }
    }

    // ---- vspyshka ----

    private static final List<Glow> GLOWS = new ArrayList<>();

    record Glow(class_243 at, int theme, double size, long start, double time)
    {
    }

    public static void glow(class_243 at, int theme, double size, double time)
    {
        // Unlike decals, glows have no count limit; they leave only on expiry.
        GLOWS.add(new Glow(at, theme, size, System.nanoTime(), time));
    }

    private static void drawGlows()
    {
        long now = System.nanoTime();

        GLOWS.removeIf(g -> (now - g.start) / 1e9 > g.time);

        for (var g : GLOWS)
        {
            double prog = (now - g.start) / 1e9 / g.time;
            // Swells from 0.6× to full size over the first third of its time. For example, at prog
            // 1/6 it is sin(π/4) ≈ 0.71, giving 0.88× size.
            double s = g.size * (0.6 + 0.4 * Math.sin(Math.min(1, prog * 3) * Math.PI / 2));

            billboard(type(g.theme, GLOW, true), g.at.field_1352, g.at.field_1351, g.at.field_1350, s, argb(0xFFFFFF, 1 - prog * prog));
        }
    }

    // ---- lenta ----

    /** Вертикальная лента вдоль точек списка. */
    public static void ribbon(int theme, List<class_243> pts, double width, int color)
    {
        // A segment needs two points, so shorter lists draw nothing.
        if(pts.size() < 2)
            return;

        var type = type(theme, RIBBON, theme != LAVA);
        class_4588 q = SRC.method_73477(type);
        int n = pts.size();

        for (int i = 0; i < n - 1; i++)
        {
            var a = pts.get(i);
            var b = pts.get(i + 1);
            // u runs from 0 to 1 over the whole list. For example, with 5 points the second
            // segment spans u 0.25 to 0.5.
            float u0 = (float) i / (n - 1);
            float u1 = (float) (i + 1) / (n - 1);

            // Each segment is a vertical band from width below each point to width above it.
            v(q, a.field_1352, a.field_1351 - width, a.field_1350, u0, 0, color);
            v(q, b.field_1352, b.field_1351 - width, b.field_1350, u1, 0, color);
            v(q, b.field_1352, b.field_1351 + width, b.field_1350, u1, 1, color);
            v(q, a.field_1352, a.field_1351 + width, a.field_1350, u0, 1, color);
        }
    }

    // ---- кольцо ----

    /** Горизонтальное кольцо вокруг точки. */
    public static void halo(int theme, class_243 at, double radius, double width, int color)
    {
        var type = type(theme, SURFACE, true);
        class_4588 q = SRC.method_73477(type);
        // 48 segments. The band runs from radius - width to radius + width, so it is 2 * width
        // wide.
        int s = 48;

        for (int i = 0; i < s; i++)
        {
            double a0 = i * Math.PI * 2 / s;
            double a1 = (i + 1) * Math.PI * 2 / s;
            float u0 = (float) i / s;
            float u1 = (float) (i + 1) / s;

            // u wraps four times around the ring, and v covers only 0 to 0.25.
            v(q, at.field_1352 + Math.cos(a0) * (radius - width), at.field_1351, at.field_1350 + Math.sin(a0) * (radius - width), u0 * 4, 0, color);
            v(q, at.field_1352 + Math.cos(a1) * (radius - width), at.field_1351, at.field_1350 + Math.sin(a1) * (radius - width), u1 * 4, 0, color);
            v(q, at.field_1352 + Math.cos(a1) * (radius + width), at.field_1351, at.field_1350 + Math.sin(a1) * (radius + width), u1 * 4, 0.25f, color);
            v(q, at.field_1352 + Math.cos(a0) * (radius + width), at.field_1351, at.field_1350 + Math.sin(a0) * (radius + width), u0 * 4, 0.25f, color);
        }
    }

    // ---- небо ----

    /*
     * Небесная сфера вокруг камеры из четырёхугольников; цвет задаёт шейдер.
     */
    private static void sky(int theme)
    {
        var mc = class_310.method_1551();
        // The radius is the smaller of 0.8 × one renderer value and 16 × one option value plus 24.
        double dist = Math.min(mc.field_1773.method_32796() * 0.8, mc.field_1690.method_38521() * 16 + 24);
        var type = type(theme, SKY, false);
        class_4588 q = SRC.method_73477(type);
        // 24 × 12 = 288 quads, with latitude running from pole to pole.
        int lon = 24, lat = 12;

        for (int i = 0; i < lon; i++)
        {
            for (int j = 0; j < lat; j++)
            {
                double u0 = i * Math.PI * 2 / lon, u1 = (i + 1) * Math.PI * 2 / lon;
                double t0 = -Math.PI / 2 + j * Math.PI / lat, t1 = -Math.PI / 2 + (j + 1) * Math.PI / lat;
                // The sphere is centred on cam, so after v subtracts cam only the unit offsets
                // times dist remain. The color -1 has every bit set.
                for (var cS : new double[][]{{u0, t0}, {u1, t0}, {u1, t1}, {u0, t1}})
                    v(q, cam.field_1352 + Math.cos(cS[1]) * Math.cos(cS[0]) * dist,
                            cam.field_1351 + Math.sin(cS[1]) * dist,
                            cam.field_1350 + Math.cos(cS[1]) * Math.sin(cS[0]) * dist, 0, 0, -1);
            }
        }
    }

    // ---- кадр ----

    private static final class_4597.class_4598 SRC = class_4597.method_22991(new class_9799(2 * 1024 * 1024));
    /**
     * Set from the matrix passed to render and used for every vertex.
     */
    private static Matrix4f pose;
    static net.minecraft.class_243 cam = net.minecraft.class_243.field_1353;
    /**
     * Reused and updated in place each frame; billboard scales them by size.
     */
    static Vector3f left = new Vector3f();
    static Vector3f up = new Vector3f();
    /**
     * Timestamp of the previous render, used to compute dt.
     */
    private static long last = System.nanoTime();

    public static void render(Matrix4f proj)
    {
        var mc = class_310.method_1551();

        // With no world or player, every effect list is emptied, so nothing queued carries into
        // the next session.
        if(mc.field_1687 == null || mc.field_1724 == null)
        {
            PARTS.clear();
            DECALS.clear();
            BOLTS.clear();
            GLOWS.clear();

            return;
        }

        long now = System.nanoTime();
        // Capped at 0.05 s, so after a 1 s stall the physics advances only 0.05 s.
        float dt = (float) Math.min(0.05, (now - last) / 1e9);
        last = now;

        // Only particles freeze. Decals, bolts and glows age by nanoTime and keep running.
        if(mc.method_1493()) dt = 0; // в паузе частицы стоят

        pose = proj;

        class_4184 camera = mc.field_1773.method_19418();
        cam = camera.method_71156();
        left.set(camera.method_35689());
        up.set(camera.method_19336());

        try
        {
            // Небо рисуется первым и сбрасывается отдельно.
            int sky = Atmosphere.World.skyTheme();

            if(sky >= 0)
            {
                sky(sky);
                SRC.method_22993();
            }

            // This runs while updating is false, so particles spawned here go straight into PARTS
            // and are stepped this same frame.
            FxEffects.frame(mc, dt);
            drawDecals();
            drawBolts();
            drawGlows();
            // Updating before drawing means a particle is drawn at the position it has just
            // reached.
            updateParts(dt);
            drawParts();
        }
        finally
        {
            // Flushes even when a step throws, so buffered vertices from a partial frame are not
            // carried into the next one.
            SRC.method_22993();
        }
    }

    /**
     * Only static members; no instances.
     */
    private Fx()
    {
    }
}
