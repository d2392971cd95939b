/*
 * Draws themed cosmetic effects: bursts for jumps, kills and hits, a block highlight, movement
 * ribbons, per-player attachments, ambient world particles, and timed graffiti and phrase marks.
 * The public burst methods take a position in one of the public label arrays, turn it into a theme
 * index through the private table of the same name with a _T suffix, and pass that theme to Fx
 * calls. frame runs each render pass in a fixed order: block overlay, trails, cosmetics for each
 * nearby player, world particles, graffiti, then phrase glows; phraseText draws the phrase text on
 * its own call. Shared static state holds ribbon history and pet smoothing per entity id, a meteor
 * timer, and the GRAFFITI and PHRASES lists, which placeGraffiti and showPhrase fill and the frame
 * methods prune by age.
 */
package com.velratro.module;

import com.velratro.gui.Gfx;
import com.velratro.gui.LivePreview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1109;
import net.minecraft.class_12178;
import net.minecraft.class_12180;
import net.minecraft.class_12187;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class FxEffects {

    /**
     * A full turn in radians; random angles are drawn from 0 to TAU so points spread all the way
     * around a circle.
     */
    private static final double TAU = Math.PI * 2;

    /**
     * Jump effect labels; the position of a label is the idx given to jump, and position 0 means
     * no effect.
     */
    public static final String[] JUMP = {"Нет (обычные круги)", "Ударная волна", "Лава", "Лёд", "Электро",
            "Пустота", "Природа", "Золото", "Вода", "Пламя Края", "Пыль"};
    /**
     * Theme index for each JUMP label at the same position, so both arrays must stay the same
     * length or lookups throw ArrayIndexOutOfBoundsException. The last entry, -1, sends jump to
     * its separate dust branch; for example idx 10 gives -1, while idx 9 gives theme 1.
     */
    private static final int[] JUMP_T = {0, 2, 0, 3, 4, 5, 6, 7, 8, 1, -1};
    /**
     * Kill effect labels. kill switches on this raw position as well as looking it up in KILL_T,
     * so reordering labels changes both the motion and the colour of the burst.
     */
    public static final String[] KILL = {"Нет (обычный)","Сгорание", "Лава", "Молния", "Душа", "Лёд", "Чёрная дыра", "Листопад", "Золото","Всплеск", "Неон"};
    /**
     * For example, kill idx 3 looks up theme 4, and idx 1 looks up theme 12.
     */
    private static final int[] KILL_T = { 0, 12, 0, 4, 2, 3, 5, 6, 7,8,9 };
    public static final String[] BLOCK = {"Нет (обычная)","Лава", "Вода", "Лёд", "Золото", "Природа", "Пустота", "Электро", "Душа", "Неон","Призма"};
    /**
     * Looked up with so.fx.index in blockOverlay, which returns early when that index is 0, so
     * entry 0 is never read there.
     */
    private static final int[] BLOCK_T = { 0,0,  8, 3, 7, 6, 5, 4, 2, 9,10};
    /**
     * Hit labels have no "none" entry: damage and hit look up HIT_T with idx directly, so idx 0
     * draws theme 12 rather than nothing.
     */
    public static final String[] HIT = {"Искры","Лава", "Лёд", "Электро", "Пустота", "Душа", "Природа", "Золото", "Пузырь", "Звёзды"};
    private static final int[] HIT_T = {  12,  0, 3, 4, 5, 2, 6, 7, 8,11};
    public static final String[] TRAIL = {"Нет (обычные следы)", "Лента света", "Лава", "Огонь", "Лёд", "Электро", "Пустота", "Природа", "Золото", "Пламя Края", "Призма"};
    /**
     * Read by trails with tr.ribbon.index; index 0 clears ribbon history instead of drawing.
     */
    private static final int[] TRAIL_T = { 0, 2, 0, 12, 3, 4, 5, 6, 7, 1,10};
    /**
     * Ten-theme palette shared, through theme10, by the halo, aura, cape, backpack, graffiti and
     * phrases, and by the pet after shifting its index down by one.
     */
    public static final String[] THEME10 = {"Золото", "Лава", "Душа", "Пустота", "Призма", "Звёзды", "Природа", "Лёд", "Неон", "Пламя Края"};
    private static final int[] THEME10_T = {7, 0, 2, 5, 10, 11,  6, 3,9,1};

    /**
     * No bounds check: any index outside 0..9 throws, so callers must pass a position in THEME10.
     */
    public static int theme10(int i) {
        return THEME10_T[i];
    }
    public static final String[] WINGS = {"Душа", "Пламя Края", "Огонь", "Лёд", "Золото", "Пустота", "Природа", "Призма", "Электро", "Лава"};
    /**
     * Read by wings with w.style.index and exposed through wingTheme.
     */
    private static final int[] WINGS_T = { 2, 1, 12, 3, 7,5,6, 10,4,  0};
    public static final String[] GLOW = {"Обычное", "Лава", "Лёд", "Душа", "Пустота", "Неон", "Природа", "Золото", "Призма", "Пламя Края", "Звёзды"};
    /**
     * Read by bodyGlow; frame only calls bodyGlow when theme.index is above 0, so entry 0 is never
     * used there.
     */
    private static final int[] GLOW_T = { 0, 0, 3, 2,5,9,6,7,10,1,11};

    /**
     * Point history for each ribbon, keyed by the value of method_5628 for each player. Newest
     * point is at the head; trails trims each deque to ribbonLength and drops keys of players it
     * did not draw in the same call.
     */
    private static final Map<Integer, ArrayDeque<class_243>> RIBBONS = new HashMap<>();
    /**
     * nanoTime of the last history push; pushes happen only after more than 16 000 000 ns, at most
     * about 62 per second whatever the frame rate.
     */
    private static long lastRibbon;
    /**
     * Time in seconds (nanoTime / 1e9) before which world particle style 6 spawns no new meteor.
     */
    private static double meteorAt;
    /**
     * Smoothed pet position for each entity id as {first, second, third component, started flag};
     * the flag is 0 until the first pet call for that id.
     */
    private static final Map<Integer, double[]> PET_STATE = new HashMap<>();

    // ═══════════════════════════════════════════════════════════════
    //  Эффекты прыжка и убийств
    // ═══════════════════════════════════════════════════════════════
    public static void jump(class_243 t, int idx) {
        // Positions at 0 or below draw nothing, which is how the "none" label is handled.
        if (idx <= 0) return;
        Fx.floor = t.field_1351;
        // Dust branch: 60 particles start on a ring of radius 0.25 around t with outward speed 1.5
        // to 3.5, each picking one of two fixed colours by coin flip; it returns before the decal
        // and themed particles below.
        if (JUMP_T[idx] < 0) {
            for (int i = 0; i < 60; i++) {
                double a = Fx.rnd(0, TAU), s = Fx.rnd(1.5, 3.5);
                Fx.P p = Fx.spawn(t.field_1352 + Math.cos(a) * 0.25, t.field_1351 + Fx.rnd(0.03, 0.15), t.field_1350 + Math.sin(a) * 0.25, Math.cos(a) * s, Fx.rnd(0.1, 0.7), Math.sin(a) * s, Fx.rnd(0.9, 1.5), Fx.rnd(0.15, 0.35), Fx.R.nextBoolean() ? 0x9A8A72 : 0x7D6F5C);
                p.add = false; p.drag = 3.0; p.alpha = 0.55f;
            }
            return;
        }
        int c = JUMP_T[idx];
        Fx.decal(t, c, 1, 2.3, 0.9, true);
        WorldVisuals.JumpCircles jp = WorldVisuals.JumpCircles.INSTANCE;
        // Particle count: 120 when JumpCircles.INSTANCE is null, 0 when fxParticles is off,
        // otherwise 120 scaled by the fxAmount percent and truncated; fxAmount 50 gives 60 and 99
        // gives 118 (118.8 truncated).
        int n = jp == null ? 120 : jp.fxParticles.value ? (int) (120 * jp.fxAmount.value / 100.0) : 0;
        for (int i = 0; i < n; i++) {
            // Each particle starts on a ring of radius 0.2 to 0.6 around t, 0.08 up, and is given
            // a point 0.3 above t as its second argument.
            double a = Fx.rnd(0, TAU), r = Fx.rnd(0.2, 0.6);
            Fx.themed(c, t.method_1031(Math.cos(a) * r, 0.08, Math.sin(a) * r), t.method_1031(0, 0.3, 0), 0.9);
        }
    }

    /**
     * Spawns 160 pieces at random points between b's corner fields and those fields plus b's three
     * sizes, with motion chosen by idx; then adds 120 themed particles aimed at a point 1.4 above
     * the centre; then finishes with one decal or glow per idx.
     */
    public static void kill(class_238 b, int idx) {
        if (idx <= 0) return;
        int c = KILL_T[idx];
        class_243 ct = b.method_1005();
        // Takes the centre's first and third components with b.field_1322, so the finishing decals
        // sit at that level under the centre.
        class_243 ground = new class_243(ct.field_1352, b.field_1322, ct.field_1350);
        Fx.floor = b.field_1322;
        double xs = b.method_17939(), ys = b.method_17940(), zs = b.method_17941();
        // dx and dz are offsets from the centre, so outward speeds grow with distance from it: a
        // point at the centre gets no sideways push in the cases that multiply by them.
        for (int i = 0; i < 160; i++) {
            double x = b.field_1323 + Fx.rnd(0, xs), y = b.field_1322 + Fx.rnd(0, ys), z = b.field_1321 + Fx.rnd(0, zs);
            double dx = x - ct.field_1352, dz = z - ct.field_1350;
            Fx.P p;
            // Switches on the raw label position, not the theme; positions not listed, such as 10,
            // take the default case.
            switch (idx) {
                case 1 -> { p = Fx.cube(c, x, y, z, dx * 0.6, Fx.rnd(0.4, 1.4), dz * 0.6, Fx.rnd(1.0, 2.0), 0.09); p.grav = -0.6; p.drag = 0.8; }
                case 2 -> { p = Fx.cube(c, x, y, z, dx * 1.5, 0, dz * 1.5, Fx.rnd(2.0, 3.5), 0.09); p.grav = 4.0; p.ground = true; }
                case 3, 5, 9 -> { p = Fx.cube(c, x, y, z, dx * Fx.rnd(3, 7), Fx.rnd(1.5, 4.5), dz * Fx.rnd(3, 7), Fx.rnd(1.5, 2.6), 0.08); p.grav = 9.0; p.ground = true; }
                case 4 -> { p = Fx.cube(c, x, y, z, dx * 0.3, Fx.rnd(0.4, 1.2), dz * 0.3, Fx.rnd(1.5, 2.5), 0.08); p.grav = -1.0; p.drag = 1.0; }
                // (-dz * 3, dx * 3) is the offset turned a quarter turn, giving sideways motion
                // around the centre instead of away from it, with pull set 1.4 above the centre.
                case 6 -> { p = Fx.cube(c, x, y, z, -dz * 3, Fx.rnd(0, 0.5), dx * 3, Fx.rnd(1.4, 2.2), 0.08); p.pull = ct.method_1031(0, 1.4, 0); }
                case 7 -> { p = Fx.cube(c, x, y, z, dx * 2.0, Fx.rnd(0.5, 2.0), dz * 2.0, Fx.rnd(1.5, 2.5), 0.09); p.grav = 0.8; p.drag = 1.5; p.leaf = true; }
                case 8 -> { p = Fx.cube(c, x, y, z, dx * 2.0, Fx.rnd(2.5, 5.0), dz * 2.0, Fx.rnd(1.5, 2.5), 0.08); p.grav = 6.0; p.ground = true; }
                // Default: small random drift with the first component jittered by up to 0.2.
                default -> { p = Fx.cube(c, x + Fx.rnd(-0.2, 0.2), y, z, Fx.rnd(-0.3, 0.3), 0, Fx.rnd(-0.3, 0.3), Fx.rnd(0.5, 1.0), 0.08); }
            }
        }
        for (int i = 0; i < 120; i++) Fx.themed(c, new class_243(b.field_1323 + Fx.rnd(0, xs), b.field_1322 + Fx.rnd(0, ys), b.field_1321 + Fx.rnd(0, zs)), ct.method_1031(0, 1.4, 0), 1.0);
        // Second switch on the same idx; position 10 and anything above 9 take the default glow.
        switch (idx) {
            case 1 -> {
                // Uses theme 12 directly, which is the same value KILL_T gives for idx 1.
                Fx.decal(ground, 12, 1, 1.8, 1.4, true);
                for (int i = 0; i < 40; i++) {
                    // Adds 40 non-additive particles of one fixed colour near the centre, rising
                    // with 1.8 to 2.6 as the seventh argument.
                    Fx.P p = Fx.spawn(ct.field_1352 + Fx.rnd(-0.3, 0.3), ct.field_1351, ct.field_1350 + Fx.rnd(-0.3, 0.3), Fx.rnd(-0.15, 0.15), Fx.rnd(0.4, 0.8), Fx.rnd(-0.15, 0.15), Fx.rnd(1.8, 2.6), Fx.rnd(0.3, 0.5), 0x2A2522);
                    p.add = false; p.alpha = 0.4f; p.grav = -0.5;
                }
            }
            case 2 -> Fx.decal(ground, 0x00, 3, 1.3, 4.0, false);
            case 3 -> { Fx.bolt(ground); Fx.decal(ground, 0x04, 1, 2.2, 0.8, true); Fx.glow(ct, 0x04, 1.6, 0.3); }
            case 4 -> { Fx.decal(ground, 0x02, 1, 1.6, 1.6, true); Fx.glow(ct.method_1031(0, 0.5, 0), 0x02, 2.2, 1.6); }
            case 5 -> Fx.decal(ground, 0x03, 1, 2.4, 1.2, true);
            case 6 -> Fx.glow(ct.method_1031(0, 1.4, 0), 0x05, 1.8, 2.2);
            case 7 -> Fx.decal(ground, 0x06, 1, 2.0, 1.4, true);
            case 8 -> Fx.glow(ct, 0x07, 1.8, 0.6);
            case 9 -> Fx.decal(ground, 0x08, 1, 2.4, 1.0, true);
            default -> Fx.glow(ct, 0x09, 2.0, 0.5);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Эффекты получения урона
    // ═══════════════════════════════════════════════════════════════
    public static void damage(class_238 b, int idx) {
        // Scatters 140 themed particles on an ellipse around b's centre whose radii are 0.75 of
        // b's first and third sizes, at heights from 20% up b's height to 0.15 above field_1325.
        // For example sizes 0.6 and 1.8 give radius 0.45 and heights from field_1322 + 0.36. idx
        // is not range checked.
        class_243 c = b.method_1005();
        int col = HIT_T[idx];
        Fx.floor = b.field_1322;
        double r = b.method_17939() * 0.75, rz = b.method_17941() * 0.75;
        for (int i = 0; i < 140; i++) {
            double a = Fx.rnd(0, TAU), y = Fx.rnd(b.field_1322 + b.method_17940() * 0.2, b.field_1325 + 0.15);
            Fx.themed(col, new class_243(c.field_1352 + Math.cos(a) * r, y, c.field_1350 + Math.sin(a) * rz), c, 1.1);
        }
        // Glow size is 1.1 times the larger of b's first two sizes; sizes 0.6 and 1.8 give 1.98.
        Fx.glow(c, col, Math.max(b.method_17939(), b.method_17940()) * 1.1, 0.45);
        // Decal sits 0.02 above field_1322 at the centre's first and third components.
        Fx.decal(new class_243(c.field_1352, b.field_1322 + 0.02, c.field_1350), col, 1, 1.7, 0.7, true);
    }

    public static void hit(class_243 t, int idx) {
        int col = HIT_T[idx];
        // Fx.floor is set 1.3 below t; all 90 particles are given t both as start and as target.
        Fx.floor = t.field_1351 - 1.3;
        for (int i = 0; i < 90; i++) Fx.themed(col, t, t, 1.0);
        Fx.glow(t, col, 0.9, 0.3);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Мировые эффекты
    // ═══════════════════════════════════════════════════════════════
    static void frame(class_310 mc, float tick) {
        blockOverlay(mc);
        trails(mc, tick);
        for (var pl : mc.field_1687.method_18456()) {
            // The local player skips the seen and distance checks; other players need
            // WorldVisuals.seen and method_5858 against the local player at most 48 * 48 = 2304.
            boolean me = pl == mc.field_1724;
            // firstSelf is true only for the local player in first person per FreeLook; halo,
            // wings, body glow, cape and backpack are then skipped, while aura and pet ignore it.
            boolean firstSelf = me && FreeLook.firstPerson(mc);
            if (pl.method_7325() || (!me && (!WorldVisuals.seen(pl) || pl.method_5858(mc.field_1724) > 48 * 48)))
                continue;
            // Interpolated position with the partial tick from method_60637(true); every cosmetic
            // draw below anchors to it.
            class_243 head = pl.method_30950(mc.method_61966().method_60637(true));
            // owner stays null for the local player, so the PeerCosmetics branches below are only
            // tried for other players.
            String owner = me ? null : pl.method_5477().getString();
            Nimb nb = Nimb.INSTANCE;
            // Pattern repeated for each cosmetic: if PeerCosmetics has settings for this owner and
            // module, it draws through PeerCosmetics.draw with a callback into the local draw
            // method; otherwise the module's own active state and self/others switches decide.
            if (!me && PeerCosmetics.has(owner, nb)) PeerCosmetics.draw(owner, nb, () -> nimb(nb, pl, head, tick));
            else if (nb != null && nb.isActive() && (me ? nb.self.value && !firstSelf : nb.others.value))
                nimb(nb, pl, head, tick);
            Wings wg = Wings.INSTANCE;
            if (!me && PeerCosmetics.has(owner, wg)) PeerCosmetics.draw(owner, wg, () -> wings(wg, pl, head));
            else if (wg != null && wg.isActive() && (me ? wg.self.value && !firstSelf : wg.others.value))
                wings(wg, pl, head);
            Aura au = Aura.INSTANCE;
            if (!me && PeerCosmetics.has(owner, au)) PeerCosmetics.draw(owner, au, () -> aura(au, pl, head, tick));
            else if (au != null && au.isActive() && (me ? au.self.value : au.others.value)) aura(au, pl, head, tick);
            BodyGlow bg = BodyGlow.INSTANCE;
            // Body glow has no PeerCosmetics branch and needs a theme index above 0.
            if (bg != null && bg.isActive() && bg.theme.index > 0 && (me ? bg.self.value && !firstSelf : bg.others.value))
                bodyGlow(bg, pl, head);
            Cape cp = Cape.INSTANCE;
            if (!me && PeerCosmetics.has(owner, cp)) PeerCosmetics.draw(owner, cp, () -> cape(cp, pl, head, tick));
            else if (cp != null && cp.isActive() && (me ? cp.self.value && !firstSelf : cp.others.value))
                cape(cp, pl, head, tick);
            Backpack bp = Backpack.INSTANCE;
            if (!me && PeerCosmetics.has(owner, bp)) PeerCosmetics.draw(owner, bp, () -> backpack(bp, pl, head, tick));
            else if (bp != null && bp.isActive() && (me ? bp.self.value && !firstSelf : bp.others.value))
                backpack(bp, pl, head, tick);
            Pet ptm = Pet.INSTANCE;
            if (!me && PeerCosmetics.has(owner, ptm)) PeerCosmetics.draw(owner, ptm, () -> pet(ptm, pl, head, tick));
            else if (ptm != null && ptm.isActive() && (me ? ptm.self.value : ptm.others.value)) pet(ptm, pl, head, tick);
        }
        Atmosphere.Particles at = Atmosphere.Particles.INSTANCE;
        // Only particle styles 5 and up are drawn here; lower styles never reach worldParticles.
        if (at != null && at.isActive() && at.style.index >= 5) worldParticles(mc, at, tick);
        graffitiFrame(mc, tick);
        phraseFrame(mc, tick);
    }

    private static void blockOverlay(class_310 mc) {
        WorldVisuals.BlockOverlay so = WorldVisuals.BlockOverlay.INSTANCE;
        // Draws nothing without an active module, a non-zero effect index and a non-null fxBox.
        if (so == null || !so.isActive() || so.fx.index == 0 || so.fxBox == null) return;
        int c = BLOCK_T[so.fx.index];
        class_238 box = so.fxBox.method_1014(0.006);
        boolean ot = so.onTop.value;
        // Both layer types take onTop; the edge layer passes c != 0 as its third argument, so
        // theme 0 differs from the others there.
        class_1921 fill = Fx.type(0x00, 0x08, false, ot), edge = Fx.type(c, 0x00, c != 0, ot);
        // Fill alpha is 30% of the fxAlpha percent, from the first colour of theme c; fxAlpha 100
        // gives 0.30 and 50 gives 0.15.
        int fa = Fx.argb(Fx.COLORS[c][0], 0.30 * so.fxAlpha.value / 100.0);
        // сначала заливка, поверх — тематическая текстура
        hollow(so, fill, box, fa);
        // Edge pass uses white with the full fxAlpha fraction and comes after the fill, as the
        // existing note says.
        hollow(so, edge, box, Fx.argb(0xFFFFFF, so.fxAlpha.value / 100.0));
        // Per-frame spawn chance is 0.25 times the fxAmount fraction; fxAmount 100 spawns one
        // particle on about a quarter of frames, at a random point across fxBox just above
        // field_1325.
        if (so.fxParticles.value && Fx.R.nextFloat() < 0.25 * so.fxAmount.value / 100.0) {
            Fx.floor = so.fxBox.field_1325;
            Fx.themed(c, new class_243(Fx.rnd(so.fxBox.field_1323, so.fxBox.field_1320), so.fxBox.field_1325 + 0.02, Fx.rnd(so.fxBox.field_1321, so.fxBox.field_1324)), so.fxBox.method_1005(), 0.35);
        }
    }

    /// Грани блока: при side == 0 — весь куб, иначе только грани, для которых sideShown вернул true.
    private static void hollow(WorldVisuals.BlockOverlay s, class_1921 layer, class_238 box, int argb) {
        if (s.side.index == 0) {
            Fx.box(layer, box, argb);
            return;
        }
        // Walks every class_2350 value and keeps those sideShown accepts for the current side
        // setting.
        for (class_2350 d : class_2350.values()) {
            if (!s.sideShown(s.side.index, d)) continue;
            // Picks the box plane on the direction's axis: method_990 when method_10171 equals
            // field_11056, method_1001 otherwise, so the two opposite directions on one axis land
            // on opposite planes.
            double v = d.method_10171() == class_2350.class_2352.field_11056
                    ? box.method_990(d.method_10166()) : box.method_1001(d.method_10166());
            // Each quad keeps one component fixed at v: the second for field_11052, the first for
            // field_11048, the third for the remaining axis, spanning the box on the other two.
            switch (d.method_10166()) {
                case field_11052 -> Fx.quad(layer, new class_243(box.field_1323, v, box.field_1321), new class_243(box.field_1320, v, box.field_1321),
                        new class_243(box.field_1320, v, box.field_1324), new class_243(box.field_1323, v, box.field_1324), argb);
                case field_11048 -> Fx.quad(layer, new class_243(v, box.field_1322, box.field_1321), new class_243(v, box.field_1322, box.field_1324),
                        new class_243(v, box.field_1325, box.field_1324), new class_243(v, box.field_1325, box.field_1321), argb);
                default -> Fx.quad(layer, new class_243(box.field_1323, box.field_1322, v), new class_243(box.field_1320, box.field_1322, v),
                        new class_243(box.field_1320, box.field_1325, v), new class_243(box.field_1323, box.field_1325, v), argb);
            }
        }
    }

    private static void trails(class_310 mc, float tick) {
        Trails tr = Trails.INSTANCE;
        // Clearing history when off keeps old points from drawing as a stale tail when the ribbon
        // is turned back on.
        if (tr == null || !tr.isActive() || tr.ribbon.index == 0) {
            RIBBONS.clear();
            return;
        }
        int c = TRAIL_T[tr.ribbon.index];
        if (LivePreview.capturing()) {
            // для предпросмотра — вечно извивающаяся лента без накопления истории
            double a = Math.toRadians(mc.field_1724.field_6283), t = System.nanoTime() / 1e9;
            // side comes from field_6283 in degrees converted to radians; base is 0.55 above the
            // player's method_73189 position.
            class_243 base = mc.field_1724.method_73189().method_1031(0, 0.55, 0), side = new class_243(Math.sin(a), 0, -Math.cos(a));
            List<class_243> pts = new ArrayList<>();
            // Lays ribbonLength points 0.06 apart along side, each shifted up or down by up to
            // 0.08 with a wave moving at 3 radians per second.
            for (int i = 0; i < tr.ribbonLength.value; i++)
                pts.add(base.method_1019(side.method_1021(i * 0.06)).method_1031(0, Math.sin(t * 3 - i * 0.2) * 0.08, 0));
            // Width is 0.32 times the size percent, so size 150 gives 0.48; the same width formula
            // is used for live ribbons.
            Fx.ribbon(c, pts, 0.32 * tr.size.value / 100.0, Fx.argb(0xFFFFFF, tr.alpha.value / 100.0));
            return;
        }
        long now = System.nanoTime();
        // push decides whether history changes this frame; ribbons still draw on every frame
        // between pushes.
        boolean push = now - lastRibbon > 16_000_000;
        if (push) lastRibbon = now;
        List<Integer> alive = new ArrayList<>();
        for (var pl : mc.field_1687.method_18456()) {
            boolean me = pl == mc.field_1724;
            // Local player: needs self and either the firstPerson setting or not being in first
            // person. Others: need others, WorldVisuals.seen and method_5858 at most 2304.
            if (me ? !(tr.self.value && (tr.firstPerson.value || !FreeLook.firstPerson(mc))) : !(tr.others.value && WorldVisuals.seen(pl) && pl.method_5858(mc.field_1724) <= 48 * 48))
                continue;
            alive.add(pl.method_5628());
            ArrayDeque<class_243> dq = RIBBONS.computeIfAbsent(pl.method_5628(), k -> new ArrayDeque<>());
            class_243 live = pl.method_30950(mc.method_61966().method_60637(true)).method_1031(0, 0.55, 0);
            if (push) {
                // A new point is recorded only when method_5828-free distance check method_1025
                // from the newest point exceeds 0.0025; smaller changes count as standing still.
                if (dq.isEmpty() || dq.peekFirst().method_1025(live) > 0.0025) {
                    // телепорт/спавн — хвост не растягиваем аркой через карту
                    if (!dq.isEmpty() && dq.peekFirst().method_1025(live) > 3 * 3) dq.clear();
                    dq.addFirst(live);
                    Fx.floor = pl.method_23318();
                    // Half of the recorded points also spawn one themed particle near the player.
                    if (Fx.R.nextFloat() < 0.5)
                        Fx.themed(c, live.method_1031(Fx.rnd(-0.2, 0.2), Fx.rnd(-0.4, 0.4), Fx.rnd(-0.2, 0.2)), live, 0.35);
                } else if (!dq.isEmpty()) {
                    // стоит на месте — хвост укорачивается
                    dq.removeLast();
                }
                while (dq.size() > tr.ribbonLength.value) dq.removeLast();
            }
            List<class_243> pts = new ArrayList<>(dq);
            // The head is replaced by the current interpolated point so the ribbon stays attached
            // between pushes; the deque itself keeps the recorded point.
            if (!pts.isEmpty()) pts.set(0, live);
            Fx.ribbon(c, pts, 0.32 * tr.size.value / 100.0, Fx.argb(0xFFFFFF, tr.alpha.value / 100.0));
        }
        // Removes history for players not drawn in this call, such as those out of range or gone.
        RIBBONS.keySet().retainAll(alive);
    }

    private static void nimb(Nimb n, class_1657 pl, class_243 head, float tick) {
        int c = theme10(n.style.index);
        // Floats above the head by method_17682 plus the height setting, bobbing by up to 0.03;
        // the argument grows 2 radians per second, a period of about 3.14 s.
        double hovY = head.field_1351 + pl.method_17682() + n.height.value + Math.sin(System.nanoTime() / 500e6) * 0.03;
        // Ring radius is 0.30 times the size percent; size 100 gives 0.30 and a billboard of 0.66
        // (2.2 × r).
        double r = 0.30 * n.size.value / 100.0;
        class_243 o = new class_243(head.field_1352, hovY, head.field_1350);
        Fx.halo(c, o, r, 0.035 * n.size.value / 100.0, -1);
        Fx.billboard(Fx.type(c, 0x07, true), o.field_1352, o.field_1351, o.field_1350, r * 2.2, Fx.argb(0xFFFFFF, 0.55));
        // About 30% of frames add one spark at a random point on the ring, aimed at its centre.
        if (n.sparks.value && Fx.R.nextFloat() < 0.3) {
            double a = Fx.rnd(0, TAU);
            Fx.floor = head.field_1351;
            Fx.themed(c, o.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r), o, 0.2);
        }
    }

    private static void wings(Wings w, class_1657 pl, class_243 head) {
        int c = WINGS_T[w.style.index];
        double a = Math.toRadians(pl.field_6283);
        // right is built from the angle and back is right turned a quarter turn, (-third, 0,
        // first), so the two stay perpendicular.
        class_243 right = new class_243(-Math.sin(a), 0, Math.cos(a));
        class_243 back = new class_243(-right.field_1350, 0, right.field_1352);
        double s = w.size.value / 100.0;
        double span = 1.25 * s, height = 1.0 * s;
        // flap swings between 0.1 and 0.9 radians (0.5 ± 0.4), at 3 radians per second times the
        // speed fraction.
        double flap = 0.5 + Math.sin(System.nanoTime() / 1e9 * 3.0 * w.speed.value / 100.0) * 0.4;
        // Root is 1.1 or 1.32 above head depending on method_18276, shifted 0.2 against right.
        class_243 root = head.method_1031(0, pl.method_18276() ? 1.1 : 1.32, 0).method_1020(right.method_1021(0.2));
        for (int side = -1; side <= 1; side += 2) {
            // For side -1 and +1 the back part of the direction flips sign while the right part
            // does not; cos(flap) and sin(flap) trade off as flap changes.
            class_243 dir = back.method_1021(side * Math.cos(flap)).method_1020(right.method_1021(Math.sin(flap)));
            class_243 tip = root.method_1019(dir.method_1021(span)).method_1031(0, 0.25 * s, 0);
            class_1921 l = Fx.type(c, 0x05, true);
            // Each wing is a quad from root to tip, 0.45 of height below and 0.55 above; size 100
            // gives span 1.25 and height 1.0.
            Fx.quad(l, root.method_1031(0, -height * 0.45, 0), tip.method_1031(0, -height * 0.45, 0), tip.method_1031(0, height * 0.55, 0), root.method_1031(0, height * 0.55, 0), -1);
        }
    }

    private static void aura(Aura au, class_1657 pl, class_243 head, float tick) {
        int c = theme10(au.style.index);
        // Ground radius is 0.8 times the size percent, drawn 0.03 above head.
        double r = 0.8 * au.size.value / 100.0;
        class_243 f = head.method_1031(0, 0.03, 0);
        Fx.ground(Fx.type(c, 0x03, c != 0), f, r, Fx.argb(0xFFFFFF, 0.9));
        Fx.floor = head.field_1351;
        // About 60% of frames add one particle on a ring at 0.9 of the radius, aimed at a point 1
        // above head.
        if (Fx.R.nextFloat() < 0.6) {
            double a = Fx.rnd(0, TAU);
            Fx.themed(c, head.method_1031(Math.cos(a) * r * 0.9, 0.05, Math.sin(a) * r * 0.9), head.method_1031(0, 1, 0), 0.5);
        }
        if (au.orbits.value) {
            double t = System.nanoTime() / 1e9;
            // Three rings of 8 billboards; ring phases differ by 2.09 radians, about a third of a
            // full turn, so the rings stay evenly spread.
            for (int ring = 0; ring < 3; ring++) for (int i = 0; i < 8; i++) {
                // Each later billboard lags 0.08 radians behind the one before it, forming a tail
                // on a circle of radius 0.7 at height 1.1 ± 0.5.
                double ph = t * 2.0 - i * 0.08 + ring * 2.09;
                class_243 o = head.method_1031(Math.cos(ph) * 0.7, 1.1 + Math.sin(t * 1.5 - i * 0.06 + ring * 2) * 0.5, Math.sin(ph) * 0.7);
                // Size 0.09 × (1 − i/9) and alpha 1 − i/8 shrink along the tail: i = 0 is full, i
                // = 7 has alpha 0.125.
                Fx.billboard(Fx.type(0, 0x02, true), o.field_1352, o.field_1351, o.field_1350, 0.09 * (1 - i / 9.0), Fx.argb(Fx.COLORS[c][1], 1 - i / 8.0));
            }
        }
    }

    private static void bodyGlow(BodyGlow g, class_1657 pl, class_243 head) {
        int c = GLOW_T[g.theme.index];
        // Direction from Fx.cam to head with the middle component zeroed.
        class_243 dir = head.method_1020(Fx.cam).method_18805(1, 0, 1);
        // Below a squared length of 1e-4 it uses class_243.field_1353 instead; otherwise it is
        // normalised and scaled to 0.35.
        dir = dir.method_1027() < 1e-4 ? class_243.field_1353 : dir.method_1029().method_1021(0.35);
        // Scale follows size percent and method_17682 relative to 1.8, so method_17682 of 0.9
        // halves it.
        double s = g.size.value / 100.0 * pl.method_17682() / 1.8;
        for (int i = 0; i < 3; i++) {
            // Three billboards at 0.35, 0.9 and 1.45 times s above head, pushed 0.35 along dir;
            // the middle one is 0.2 larger.
            class_243 o = head.method_1019(dir).method_1031(0, (0.35 + i * 0.55) * s, 0);
            // Alpha reaches 1 at an alpha setting of 60; 30 gives 0.5.
            double a = Math.min(1.0, g.alpha.value / 60.0);
            Fx.billboard(Fx.type(c, 0x07, true), o.field_1352, o.field_1351, o.field_1350, (0.95 + (i == 1 ? 0.2 : 0)) * s, Fx.argb(0xFFFFFF, a));
        }
    }

    private static void worldParticles(class_310 mc, Atmosphere.Particles at, float tick) {
        class_243 c = mc.field_1724.method_73189();
        double r = at.radius.value;
        // per is the expected spawns this frame: count × tick × 0.6.
        double per = at.count.value * tick * 0.6;
        Fx.floor = c.field_1351;
        int style = at.style.index;
        // The bound is drawn again each pass, but it only matters when i reaches the whole part,
        // so per 2.3 spawns 2 particles always and a third with chance 0.3.
        for (int i = 0; i < (int) per + (Fx.R.nextDouble() < per % 1 ? 1 : 0); i++) {
            // Positions are random inside a square of half-width radius around the player's
            // method_73189 position.
            double x = c.field_1352 + Fx.rnd(-r, r), z = c.field_1350 + Fx.rnd(-r, r);
            switch (style) {
                case 5 -> {
                    if (Fx.R.nextBoolean()) {
                        Fx.P p = Fx.spawn(x, c.field_1351 + Fx.rnd(-1.0, 1.5), z, Fx.rnd(-0.1, 0.1), Fx.rnd(0.3, 1.0), Fx.rnd(-0.1, 0.1), Fx.rnd(4, 7), Fx.rnd(0.03, 0.07), Fx.R.nextBoolean() ? 0xFF6A14 : 0xFFB040);
                        p.leaf = true;
                    } else {
                        Fx.P p = Fx.spawn(x, c.field_1351 + Fx.rnd(4, 7), z, 0, -Fx.rnd(0.25, 0.45), 0, Fx.rnd(6, 9), Fx.rnd(0.03, 0.06), 0x3A3430);
                        p.add = false; p.leaf = true;
                    }
                }
                case 6 -> {
                    // Meteors ignore per: at most one spawns each time meteorAt passes, then the
                    // next waits 0.6 to 1.4 s.
                    if (System.nanoTime() / 1e9 > meteorAt) {
                        meteorAt = System.nanoTime() / 1e9 + Fx.rnd(0.6, 1.4);
                        double ox = c.field_1352 + Fx.rnd(-r, r), oz = c.field_1350 + Fx.rnd(-r, r);
                        // Starts 10 and 22 away from (ox, player level) with velocity −11.11 and
                        // −24.44; at constant velocity both offsets close in 0.9 s, so the
                        // straight path ends at ox on groundY.
                        Fx.P p = Fx.spawn(ox + 10, c.field_1351 + 22, oz + Fx.rnd(-3, 3), -11.11111111111111, -24.444444444444443, 0, 2.0, 0.25, 0xFFD0A0);
                        p.meteor = true; p.groundY = c.field_1351;
                    }
                }
                case 7 -> {
                    // 30% of style-7 spawns are large faint non-additive particles; the rest are
                    // small ones.
                    if (Fx.R.nextFloat() < 0.3) {
                        Fx.P p = Fx.spawn(x, c.field_1351 + Fx.rnd(0.1, 0.7), z, Fx.rnd(-0.15, 0.15), 0, Fx.rnd(-0.15, 0.15), Fx.rnd(5, 8), Fx.rnd(1.2, 2.4), 0x6A48C8);
                        p.add = false; p.alpha = 0.12f;
                    } else Fx.spawn(x, c.field_1351 + Fx.rnd(0.1, 1.4), z, Fx.rnd(-0.1, 0.1), Fx.rnd(-0.05, 0.05), Fx.rnd(-0.1, 0.1), Fx.rnd(2, 4), 0.06, 0xB090FF).leaf = true;
                }
                case 8 -> {
                    Fx.P p = Fx.spawn(x, c.field_1351 + Fx.rnd(4, 7), z, Fx.rnd(0.1, 0.4), -Fx.rnd(0.4, 0.8), 0, Fx.rnd(6, 9), Fx.rnd(0.05, 0.08), Fx.R.nextBoolean() ? 0xFFB6D0 : 0xFF8FB8);
                    p.add = false; p.leaf = true;
                }
                // Styles above 8 fall through to this default.
                default -> Fx.spawn(x, c.field_1351 + Fx.rnd(0.2, 3.0), z, Fx.rnd(-0.2, 0.2), Fx.rnd(-0.1, 0.1), Fx.rnd(-0.2, 0.2), Fx.rnd(2, 4), 0.07, 0xD8FF70).leaf = true;
            }
        }
    }

    private static void cape(Cape cp, class_1657 pl, class_243 head, float tick) {
        int c = theme10(cp.style.index);
        double a = Math.toRadians(pl.field_6283);
        class_243 right = new class_243(-Math.sin(a), 0, Math.cos(a));
        double s = cp.size.value / 100.0;
        // Top edge sits at the same height as the wings root, shifted 0.25 against right.
        class_243 top = head.method_1031(0, pl.method_18276() ? 1.1 : 1.32, 0).method_1020(right.method_1021(0.25));
        // With wave on, the bottom edge sways by up to 0.15 at 2.5 radians per second times the
        // waveSpeed fraction; off, it stays still.
        double wave = cp.wave.value ? Math.sin(System.nanoTime() / 1e9 * 2.5 * cp.waveSpeed.value / 100.0) * 0.15 : 0;
        // Bottom edge is offset along right by −0.1 plus wave and lowered 0.8 times the size
        // fraction.
        class_243 bot = top.method_1019(right.method_1021(-0.1 + wave)).method_1031(0, -0.8 * s, 0);
        double w = 0.4 * s;
        class_243 side = new class_243(-right.field_1350, 0, right.field_1352);
        int argb = Fx.argb(0xFFFFFF, cp.alpha.value / 100.0);
        Fx.quad(Fx.type(c, 0, c != 0), top.method_1019(side.method_1021(-w)), bot.method_1019(side.method_1021(-w)), bot.method_1019(side.method_1021(w)), top.method_1019(side.method_1021(w)), argb);
        // Repeats the first quad with its vertices in reverse order, so the sheet is drawn with
        // both windings.
        Fx.quad(Fx.type(c, 0, c != 0), top.method_1019(side.method_1021(w)), bot.method_1019(side.method_1021(w)), bot.method_1019(side.method_1021(-w)), top.method_1019(side.method_1021(-w)), argb);
    }

    private static void pet(Pet pt, class_1657 pl, class_243 head, float tick) {
        int id = pl.method_5628();
        // Seeds state for a new entity id; the flag in slot 3 stays 0 until the first target is
        // copied in below.
        double[] st = PET_STATE.computeIfAbsent(id, k -> new double[]{0, 0, 0, 0});
        double t = System.nanoTime() / 1e9;
        double radius = pt.distance.value;
        boolean behind = pt.place.index == 1;
        double sz = pt.size.value / 100.0 * 0.4;
        class_243 target;
        // place index 1 puts the pet 0.35 behind the head at method_17682 − 0.1; any other index
        // orbits at distance at 0.5 radians per second times the speed fraction.
        if (behind) {
            double ya = Math.toRadians(pl.field_6283);
            class_243 back = new class_243(Math.sin(ya), 0, -Math.cos(ya));
            target = head.method_1019(back.method_1021(0.35)).method_1031(0, pl.method_17682() - 0.1, 0);
        } else {
            double ang = t * 0.5 * pt.speed.value / 100.0;
            target = head.method_1031(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
        }
        // The first frame for an id jumps straight to the target so the pet does not glide in from
        // the origin.
        if (st[3] == 0) {
            st[0] = target.field_1352; st[1] = target.field_1351; st[2] = target.field_1350; st[3] = 1;
        }
        // плавное следование
        double k2 = Math.min(1.0f, tick * 4);
        st[0] += (target.field_1352 - st[0]) * k2;
        st[1] += (target.field_1351 - st[1]) * k2;
        st[2] += (target.field_1350 - st[2]) * k2;
        // Raised by half the size plus an idle bob of up to 0.05 × sz when idle is on.
        class_243 pos = new class_243(st[0], st[1], st[2]).method_1031(0, (pt.idle.value ? Math.sin(t * 3) * 0.05 * sz : 0) + sz * 0.5, 0);
        // Theme index 0 means no theme (−1); higher indexes shift down by one, so 1 uses
        // theme10(0) = 7.
        int tc = pt.theme.index > 0 ? theme10(pt.theme.index - 1) : -1;
        if (tc >= 0) {
            Fx.billboard(Fx.type(tc, 0x07, true), pos.field_1352, pos.field_1351, pos.field_1350, sz * 1.5, Fx.argb(0xFFFFFF, 0.4));
            if (Fx.R.nextFloat() < 0.2) {
                Fx.floor = head.field_1351;
                Fx.themed(tc, pos.method_1031(Fx.rnd(-0.1, 0.1), Fx.rnd(-0.1, 0.1), Fx.rnd(-0.1, 0.1)), pos, 0.15);
            }
        }
        // тело петика
        Fx.billboard(Fx.type(tc >= 0 ? tc : 0x07, 0x02, true), pos.field_1352, pos.field_1351, pos.field_1350, sz, -1);
    }

    private static void backpack(Backpack bp, class_1657 pl, class_243 head, float tick) {
        int c = theme10(bp.theme.index);
        double a = Math.toRadians(pl.field_6283);
        class_243 back = new class_243(-Math.sin(a), 0, Math.cos(a));
        // Half-width is 0.35 times the size fraction, half-height 1.2 times that; size 100 gives a
        // box 0.7 wide and 0.84 tall.
        double s = bp.size.value / 100.0 * 0.35;
        double bob = bp.bob.value ? Math.sin(System.nanoTime() / 1e9 * 2.0) * 0.02 : 0;
        // back × −0.3 places the centre 0.3 along (sin, 0, −cos) of the angle, at 0.75 or 0.95
        // above head by method_18276, plus a bob of up to 0.02.
        class_243 bc = head.method_1019(back.method_1021(-0.3)).method_1031(0, (pl.method_18276() ? 0.75 : 0.95) + bob, 0);
        double ry = s * 1.2;
        int argb = Fx.argb(0xFFFFFF, bp.alpha.value / 100.0);
        class_238 body = new class_238(bc.field_1352 - s, bc.field_1351 - ry, bc.field_1350 - s, bc.field_1352 + s, bc.field_1351 + ry, bc.field_1350 + s);
        Fx.box(Fx.type(c, 0, c != 0), body, argb);
        // About 15% of frames add one particle near the backpack centre.
        if (Fx.R.nextFloat() < 0.15) {
            Fx.floor = head.field_1351;
            Fx.themed(c, bc.method_1031(Fx.rnd(-0.1, 0.1), Fx.rnd(-0.2, 0.2), Fx.rnd(-0.1, 0.1)), bc, 0.2);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Граффити и фразы
    // ═══════════════════════════════════════════════════════════════
    public record GraffitiMark(class_243 pos, class_2350 face, int image, int theme, double size, double alpha,
                               boolean colorAnim, double colorSpeed, long created, double duration, String owner) {}
    /**
     * Placed graffiti marks; placeGraffiti appends and graffitiFrame removes marks older than
     * their duration.
     */
    static final List<GraffitiMark> GRAFFITI = new ArrayList<>();

    public record PhraseMark(class_243 pos, String text, int theme, int anim, double size, boolean glow,
                             boolean colorAnim, double colorSpeed, long created, double duration, String owner) {}
    /**
     * Active phrases; showPhrase removes the local player's older marks before adding, and
     * phraseFrame drops expired ones.
     */
    static final List<PhraseMark> PHRASES = new ArrayList<>();

    static void graffitiFrame(class_310 mc, float tick) {
        long now = System.nanoTime();
        // Removes expired marks before drawing, so no mark is drawn past its duration.
        GRAFFITI.removeIf(g -> (now - g.created) / 1e9 > g.duration);
        for (GraffitiMark g : GRAFFITI) {
            double age = (now - g.created) / 1e9;
            // Fades in over 0.25 s and out over the last second, since fout equals duration − age;
            // with duration 10, age 0.1 gives 0.4 and age 9.5 gives 0.5.
            double fin = Math.min(1.0, age * 4), fout = Math.max(0, 1.0 - (age - g.duration + 1.0) / 1.0);
            double a = g.alpha / 100.0 * fin * Math.min(1.0, fout);
            // Nearly invisible marks are skipped without drawing.
            if (a < 0.01) continue;
            int c = theme10(g.theme);
            double r = g.size * 0.5;
            // The quad is moved 0.01 along the face's method_23955 vector off pos.
            class_243 o = g.pos.method_1031(g.face.method_23955().x() * 0.01,
                    g.face.method_23955().y() * 0.01, g.face.method_23955().z() * 0.01);
            class_1921 l = Fx.type(c, 0x00, true);
            int argb = Fx.argb(0xFFFFFF, a);
            // Half-size is size / 2; the face's axis decides which component stays fixed, as in
            // hollow.
            switch (g.face.method_10166()) {
                case field_11052 -> Fx.quad(l, o.method_1031(-r, 0, -r), o.method_1031(r, 0, -r), o.method_1031(r, 0, r), o.method_1031(-r, 0, r), argb);
                case field_11048 -> Fx.quad(l, o.method_1031(0, -r, -r), o.method_1031(0, -r, r), o.method_1031(0, r, r), o.method_1031(0, r, -r), argb);
                default -> Fx.quad(l, o.method_1031(-r, -r, 0), o.method_1031(r, -r, 0), o.method_1031(r, r, 0), o.method_1031(-r, r, 0), argb);
            }
            // With colorAnim on, about 20% of frames add a sparkle near the mark.
            if (g.colorAnim && Fx.R.nextFloat() < 0.2) {
                Fx.floor = g.pos.field_1351;
                Fx.themed(c, o.method_1031(Fx.rnd(-0.2, 0.2), Fx.rnd(-0.2, 0.2), Fx.rnd(-0.2, 0.2)), o, 0.1);
            }
        }
    }

    private static class_243 phraseAt(class_310 mc, PhraseMark ph, float tick) {
        for (var pl : mc.field_1687.method_18456()) {
            // Finds the first player whose name matches the owner ignoring case; with none, the
            // method returns null and the phrase is not drawn.
            if (!pl.method_5477().getString().equalsIgnoreCase(ph.owner)) continue;
            // своя при виде от первого лица — перед глазами
            if (pl == mc.field_1724 && FreeLook.firstPerson(mc))
                return pl.method_5836(tick).method_1019(pl.method_5828(tick).method_1021(2.2)).method_1031(0, 0.45, 0);
            boolean me = pl == mc.field_1724;
            // Other owners must be seen and pass method_6057 from the local player; otherwise
            // null.
            if (!(me || WorldVisuals.seen(pl) && mc.field_1724.method_6057(pl))) return null;
            // Above method_17682, 0.55 higher for the local player and 0.9 for others.
            return pl.method_30950(tick).method_1031(0, pl.method_17682() + (me ? 0.55 : 0.9), 0);
        }
        return null;
    }

    /// Своя фраза видна по настройке self модуля Phrase, чужие — по Activity.showCos.
    private static boolean phraseShown(class_310 mc, PhraseMark ph) {
        // Ownership is decided by name compared ignoring case.
        if (ph.owner.equalsIgnoreCase(mc.field_1724.method_5477().getString()))
            return Phrase.INSTANCE != null && Phrase.INSTANCE.isActive() && Phrase.INSTANCE.self.value;
        return Activity.INSTANCE != null && Activity.INSTANCE.showCos.value;
    }

    // движение фразы.
    // возвращает {альфа, масштаб, смещение вбок (блоки), смещение вверх (блоки)}
    private static double[] phraseMotion(PhraseMark ph, double age) {
        // Alpha rises over the first 0.2 s and falls over the last 0.4 s, clamped to 0..1;
        // duration 3 at age 2.8 gives 0.5.
        double a = Math.max(0, Math.min(1.0, Math.min(age * 5, (ph.duration - age) * 2.5)));
        // k eases from 0 to 1 over the first 0.35 s and is used by anims 0 and 1.
        double k = Math.min(1.0, age / 0.35);
        double scale = 1, sx = 0, sy = 0;
        switch (ph.anim) {
            // Anim 0 starts 0.5 low, eases up, then drifts upward 0.03 per second.
            case 0 -> sy = -(1 - k) * (1 - k) * 0.5 + Math.min(age, ph.duration) * 0.03;
            case 1 -> scale = 1 - (1 - k) * (1 - k);
            // Anim 2 overshoots by 0.6 × e^(−4·age); at age 0.5 that is about 0.081.
            case 2 -> scale = 1 + Math.sin(age * 16) * Math.exp(-age * 4) * 0.6;
            case 3 -> {
                // Anim 3 circles on an ellipse of 0.18 sideways and 0.1 up at 4 radians per
                // second.
                sx = Math.cos(age * 4) * 0.18;
                sy = Math.sin(age * 4) * 0.1;
            }
            case 4 -> sy = Math.sin(age * 5) * 0.12;
            // Anim values above 4 blink: alpha is scaled between 0.1 and 1.0 at 9 radians per
            // second.
            default -> a *= 0.55 + 0.45 * Math.sin(age * 9);
        }
        // Scale never falls below 0.05, so anim 1 at age 0 still has a non-zero size.
        return new double[]{a, Math.max(0.05, scale), sx, sy};
    }

    // цвет фразы; при colorAnim переливается между двумя тонами темы
    private static int phraseColor(PhraseMark ph, double age) {
        int[] pal = Fx.COLORS[theme10(ph.theme)];
        // Without colorAnim it uses the theme's second colour.
        if (!ph.colorAnim) return pal[1];
        // t moves between 0 and 1 at 3 radians per second times the colorSpeed fraction.
        double t = 0.5 + 0.5 * Math.sin(age * 3.0 * ph.colorSpeed / 100.0);
        // The top byte is set to 0xFF for Gfx.lerp and masked off afterwards, leaving only the
        // 24-bit colour.
        return Gfx.lerp(0xFF000000 | pal[0], 0xFF000000 | pal[1], (float) t) & 0xFFFFFF;
    }

    /**
     * Draws phrase text; it does not prune PHRASES, so phraseFrame removes expired marks.
     */
    static void phraseText(class_310 mc, float tick) {
        long now = System.nanoTime();
        for (PhraseMark ph : PHRASES) {
            double age = (now - ph.created) / 1e9;
            class_243 base = phraseShown(mc, ph) ? phraseAt(mc, ph, tick) : null;
            if (base == null) continue;
            double[] m = phraseMotion(ph, age);
            // Phrases whose motion alpha is below 0.05 are skipped.
            if (m[0] < 0.05) continue;
            int alpha = Fx.argb(phraseColor(ph, age), m[0]);
            // Sideways motion from phraseMotion runs along Fx.left.
            class_243 side = new class_243(Fx.left.x(), Fx.left.y(), Fx.left.z()).method_1021(m[2]);
            class_12187.class_12188 style = class_12187.class_12188.method_75566(alpha)
                    .method_75565((float) (0.448f * ph.size / 100.0 * m[1]));
            class_12178 t = class_12180.method_75551(ph.text, base.method_1019(side).method_1031(0, m[3], 0), style);
            // For the local player's own phrase, method_75533 is called on the result.
            if (ph.owner.equalsIgnoreCase(mc.field_1724.method_5477().getString())) t.method_75533();
        }
    }

    /// Подсветка за фразой; сам текст рисует phraseText.
    static void phraseFrame(class_310 mc, float tick) {
        long now = System.nanoTime();
        // Only pruning of PHRASES by age in this file besides showPhrase's replacement.
        PHRASES.removeIf(p -> (now - p.created) / 1e9 > p.duration);
        // Uses the partial tick from method_60637(true) rather than the tick argument for the
        // position.
        float td = mc.method_61966().method_60637(true);
        for (PhraseMark ph : PHRASES) {
            double age = (now - ph.created) / 1e9;
            var base = ph.glow && phraseShown(mc, ph) ? phraseAt(mc, ph, td) : null;
            if (base == null) continue;
            double[] m = phraseMotion(ph, age);
            // Glow width grows 0.05 per character on 0.35: ten characters at size 100 give 0.85
            // before motion scale, at 0.45 of the motion alpha.
            Fx.billboard(Fx.type(theme10(ph.theme), 0x07, true), base.field_1352, base.field_1351 + m[3], base.field_1350,
                    (0.35 + ph.text.length() * 0.05) * ph.size / 100.0 * m[1], Fx.argb(0xFFFFFF, 0.45 * m[0]));
        }
    }

    // ── Своё граффити и фраза ───────────────
    public static void placeGraffiti(Graffiti g, class_243 pos, class_2350 face) {
        // Copies the current settings into a record with the creation time and owner, so later
        // setting changes leave placed marks unchanged.
        GRAFFITI.add(new GraffitiMark(pos, face, g.image.index, g.theme.index, g.size.value,
                g.alpha.value, g.colorAnim.value, g.colorSpeed.value, System.nanoTime(), g.duration.value,
                class_310.method_1551().method_1548().method_1676()));
    }

    public static void showPhrase(Phrase ph, class_243 point) {
        String me = class_310.method_1551().field_1724.method_5477().getString();
        // свои старые убираем
        PHRASES.removeIf(p -> p.owner.equalsIgnoreCase(me));
        PHRASES.add(phraseMark(ph, point, System.nanoTime(), ph.duration.value));
        // звуковой сигнал, если включён
        if (ph.sound.value) class_310.method_1551().method_1483()
                .method_4873(class_1109.method_4758(class_3417.field_14725.comp_349(), 1.3f));
    }

    static PhraseMark phraseMark(Phrase ph, class_243 point, long created, double duration) {
        // The last preset position selects the custom text when it is non-empty; otherwise the
        // preset string at that position is used, including the last one.
        String text = ph.phrase.index == Phrase.PHRASES.length - 1 && !ph.custom.value.isEmpty()
                ? ph.custom.value : Phrase.PHRASES[ph.phrase.index];
        // created and duration come from the caller; the owner is always the local player's name.
        return new PhraseMark(point, text, ph.theme.index, ph.anim.index, ph.size.value, ph.glow.value,
                ph.colorAnim.value, ph.colorSpeed.value, created,
                duration, class_310.method_1551().field_1724.method_5477().getString());
    }

    /**
     * Палитра темы из {@link Fx#COLORS}.
     */
    public static int[] colors(int i) { return Fx.COLORS[i]; }
    /**
     * Expose the label-to-theme tables; like theme10, they throw for positions outside their
     * arrays.
     */
    public static int killTheme(int i) { return KILL_T[i]; }
    public static int wingTheme(int i) { return WINGS_T[i]; }
    public static int hitTheme(int i) { return HIT_T[i]; }
    public static int glowTheme(int i) { return GLOW_T[i]; }

    /**
     * No instances: every member is static.
     */
    private FxEffects() {}
}
