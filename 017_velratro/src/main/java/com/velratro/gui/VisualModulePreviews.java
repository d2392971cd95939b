/*
 * Draws the animated preview card for each supported visual module in the settings GUI. draw
 * frames the card, paints a backdrop scene, clips to the inset area and then takes one branch per
 * module type. Each branch builds player or block models as cached canvases, lays on effects that
 * are given in block coordinates and projected through the same camera view, and ends with a label
 * pill. Shared static state is a single cached glint base image keyed by size and one centred
 * model per hitbox category. The argument t is preview time in seconds, while several effects also
 * read System.nanoTime for wall-clock animation.
 */
package com.velratro.gui;

import com.velratro.config.Draft;
import com.velratro.config.GuiSettings;
import com.velratro.module.CustomHand;
import com.velratro.module.EnchantGlint;
import com.velratro.module.FxEffects;
import com.velratro.module.HitColor;
import com.velratro.module.HitboxCustomizer;
import com.velratro.module.PlayerAnimations;
import com.velratro.module.Shapes;
import com.velratro.module.Stretch;
import com.velratro.module.Trails;
import com.velratro.module.WorldVisuals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5602;
import net.minecraft.class_630;

final class VisualModulePreviews {

    /**
     * Keys passed to Gfx.scene; SCENE_NAMES holds the display label for each key at the same
     * index, and both arrays have ten entries.
     */
    private static final String[] SCENES = {
            "meadow", "cave", "forest", "amethyst", "mountains",
            "desert", "snow", "nether", "end", "ocean"
    };
    static final String[] SCENE_NAMES = {
            "Равнина", "Пещера", "Лес", "Аметистовая жеода", "Горы", "Пустыня",
            "Ледяные пики", "Незер", "Край", "Океан"
    };
    /**
     * Labels for the hitbox category index used by hitbox(): 0 players, 1 hostile, 2 passive, 3
     * items, anything higher projectiles.
     */
    static final String[] HITBOX_NAMES = {"Игрок", "Монстр", "Животное", "Предмет", "Снаряд"};

    /**
     * Camera angles shared by the player models and their effect overlays, so effects drawn in 3D
     * line up with the rendered bodies.
     */
    private static final float YAW = 0.5f;
    private static final float PITCH = 0.22f;

    /**
     * One-entry cache for glintBase: the composited image and the width:height:scale key it was
     * built for. The initial key holds no colon, so it can never equal a real key.
     */
    private static int[] glintImage;
    private static String glintKey = "";
    /**
     * Models built once per category index and shifted so their bounding box is centred on the
     * origin.
     */
    private static final Map<Integer, Model3D> hitboxModels = new HashMap<>();
    /**
     * Pixels per block at scale 1, matching the 17.8 block size used by the default overlay.
     */
    private static final float BLOCK = 17.8f;

    static int sceneIndex() {
        // floorMod keeps any stored value inside 0..9, so -1 maps to 9 and 12 maps to 2.
        return Math.floorMod(GuiSettings.previewScene, SCENES.length);
    }

    static String scene() {
        return SCENES[sceneIndex()];
    }

    /**
     * Lists the module types that have a branch in draw; for any other module, draw paints only
     * the frame and scene.
     */
    static boolean supports(com.velratro.module.Module module) {
        return module instanceof HitColor
                || module instanceof CustomHand
                || module instanceof Stretch
                || module instanceof HitboxCustomizer
                || module instanceof WorldVisuals.ChinaHat
                || module instanceof WorldVisuals.JumpCircles
                || module instanceof WorldVisuals.BlockOverlay
                || module instanceof EnchantGlint
                || module instanceof Trails
                || module instanceof PlayerAnimations;
    }

    /**
     * px, py, w and h give the card rectangle in GUI units, hitboxIndex picks the HitboxCustomizer
     * category and t is preview seconds driving the looped animations.
     */
    static void draw(class_332 graphics, Theme theme, com.velratro.module.Module module, float px, float py, float w, float h, int hitboxIndex, float t) {
        Gfx.box(graphics, px, py, w, h, 10, theme.control, theme.border);
        // Stretch and CustomHand paint their own scene with their own geometry, so the shared
        // backdrop would show through behind them.
        if (!(module instanceof Stretch) && !(module instanceof CustomHand))
            Gfx.scene(graphics, scene(), px, py, w, h, 10, 0.5f);
        // Clipping is inset by 2 so content stays inside the rounded border, which is redrawn at
        // the end.
        Gfx.scissor(graphics, px + 2, py + 2, w - 4, h - 4);
        float cx = px + w * 0.5f;

        if (module instanceof HitColor color) {
            boolean armor = Draft.bool(color.armor);
            // Fits the model height into the card; for example h = 142 gives scale 3.
            float scale = (h - 34) / 36f;
            float feet = py + h - 14f;
            float local = t - 0.35f;
            // Hit glow after a 0.35 s delay: 0 before the hit, 1 for 1.4 s, then a linear fade
            // over 0.35 s. At local = 1.575 the value is 0.5.
            float glow = local < 0 ? 0 : local < 1.4f ? 1 : Math.max(0, 1 - (local - 1.4f) / 0.35f);
            // Half-sine recoil over the first 0.45 s, peaking at 1 at 0.225 s; it lowers the
            // player by up to 2 units and shrinks it by up to 5%.
            float recoil = local < 0 || local > 0.45f ? 0 : (float) Math.sin(local / 0.45f * Math.PI);
            double wallClock = System.nanoTime() / 1e9;
            // Tint strength is the module's power at the current wall time, gated by glow, so the
            // tint only shows during the hit window.
            float pow = color.powerAt(wallClock) * glow;
            player(graphics, "hit", cx, feet - recoil * 2, scale * (1 - recoil * 0.05f), Model3D.steve(), 0xff000000 | color.rgbAt(wallClock), pow, armor);
            // Mode 0 means no 3D effect, so mode n reads entry n - 1 of FxEffects.HIT; sparks
            // appear only in the first 0.9 s after the hit.
            int fx3d = Draft.mode(color.fx3d);
            if (fx3d > 0 && local >= 0 && local < 0.9f)
                sparks(graphics, fxColors(FxEffects.HIT[fx3d - 1]), cx, feet - 6 * scale, 26 * scale, 30 * scale, 36, t);
            // Progress of the module's own effect as a fraction of effectTime; it is drawn only
            // while that fraction is in [0, 1) and the effect index is not 0.
            double phase = local / color.effectTime.value;
            if (color.effect.index != 0 && phase >= 0 && phase < 1)
                overlay(graphics, "hitfx", px, py, w, h, new Model3D.View(YAW, PITCH, scale, cx, feet - 16 * scale),
                        original -> color.drawEffect(original, new class_243(0, 0.9, 0), phase, wallClock));
            pill(graphics, glow > 0 ? "Удар" : "Обычный", px + 10, py + 8);
        } else if (module instanceof PlayerAnimations animations) {
            playerAnimations(graphics, animations, px, py, w, h, t);
        } else if (module instanceof CustomHand hand) {
            hand(graphics, hand, px, py, w, h, t);
            pill(graphics, CustomHand.ANIMS[Draft.mode(hand.anim)], px + 10, py + 8);
        } else if (module instanceof Stretch stretch) {
            // Target aspect ratio: preset 0 is custom, 16/9 times amount; other presets read the
            // table, whose slot 0 is never read. Preset 3, for example, gives 1.5.
            float mul = stretch.preset.index == 0 ? (float) (16.0 / 9 * stretch.amount.value)
                    : new float[]{0, 4f / 3, 5f / 4, 3f / 2, 1.6f, 16f / 9, 7f / 3, 1}[stretch.preset.index];
            float ah = h - 20;
            // The scene is drawn at full 16:9 width and squeezed horizontally by factor. With ah =
            // 100 and mul = 4/3, wFull ≈ 177.8 and width ≈ 133.3 (when w - 20 allows), so factor =
            // 0.75.
            float wFull = ah * 16f / 9;
            float width = Math.min(w - 20, ah * mul);
            float factor = width / wFull;
            graphics.method_51448().pushMatrix();
            // Translate, scale, translate back: the squeeze pivots on the card centre instead of
            // the x origin, and popMatrix restores the matrix for the following draws.
            float guiCx = Gfx.guiX(cx);
            graphics.method_51448().translate(guiCx, 0);
            graphics.method_51448().scale(factor, 1);
            graphics.method_51448().translate(-guiCx, 0);
            Gfx.scene(graphics, scene(), cx - wFull / 2, py + 10, wFull, ah, 5, 0.5f);
            graphics.method_51448().popMatrix();
            // An outline only, fill 0, marks the edges of the stretched image.
            Gfx.box(graphics, cx - width / 2, py + 10, width, ah, 5, 0, theme.borderHi);
            pill(graphics, stretch.preset.modes[stretch.preset.index], px + 10, py + 8);
        } else if (module instanceof HitboxCustomizer hitbox) {
            hitbox(graphics, hitbox, hitboxIndex, cx, py, h);
        } else if (module instanceof WorldVisuals.ChinaHat hat) {
            float scale = (h - 16) / 52f;
            float feet = py + h - 8;
            player(graphics, "hat", cx, feet, scale, Model3D.steve(), 0xff000000, 0, false);
            Model3D.View view = new Model3D.View(YAW, PITCH, scale, cx, feet - 16 * scale);
            double wallClock = System.nanoTime() / 1e9;
            overlay(graphics, "hatfx", px, py, w, h, view,
                    original -> hat.draw(original, new class_243(0, 1.82, 0), wallClock, 0));
            pill(graphics, hat.style.modes[hat.style.index], px + 10, py + 8);
        } else if (module instanceof WorldVisuals.JumpCircles jumps && Draft.mode(jumps.fx) > 0) {
            int fx = Draft.mode(jumps.fx);
            float scale = (h - 30) / 46f;
            float feet = py + h - 30;
            // Normalised jump progress, 0..1 over a 1.4 s loop, which drives the bob, ring growth
            // and fade.
            double cycle = (t % 1.4) / 1.4;
            float bob = (float) Math.sin(cycle * Math.PI) * 7 * scale;
            player(graphics, "jump", cx, feet - bob, scale, Model3D.steve(), 0xff000000, 0, false);
            int[] colors = fxColors(FxEffects.JUMP[fx]);
            for (int ring = 0; ring < 2; ring++) {
                // The second ring lags by 0.12 of a cycle and is skipped while its radius is still
                // not positive; radii grow to 0.4 w and the y spread is squashed to 0.28 so the
                // ring reads as lying on the ground.
                float radius = (float) (cycle - ring * 0.12) * w * 0.4f;
                if (radius <= 0) continue;
                for (int i = 0; i < 56; i++) {
                    double angle = i * Math.PI * 2 / 56;
                    Gfx.rrect(graphics, cx + (float) Math.cos(angle) * radius, feet + (float) Math.sin(angle) * radius * 0.28f,
                            4, 4, 2, alpha(colors[ring], 1 - cycle));
                }
            }
            // Particle count scales 24 by the fxAmount percentage; 50% gives 12.
            if (Draft.bool(jumps.fxParticles))
                sparks(graphics, colors, cx, feet, w * 0.3f, h * 0.35f,
                        (int) (24.0 * Draft.slider(jumps.fxAmount) / 100.0), t);
            pill(graphics, FxEffects.JUMP[fx], px + 10, py + 8);
        } else if (module instanceof Trails trails && Draft.mode(trails.ribbon) > 0) {
            int tfx = Draft.mode(trails.ribbon);
            float scale = (h - 16) / 44f;
            float feet = py + h - 26;
            float run = px + w * 0.72f;
            int[] colors = fxColors(FxEffects.TRAIL[tfx]);
            // Forty segments trail left of the runner, from the oldest at i = 40 to the newest.
            // Older segments are shorter and fainter, and the colour alternates every 6 segments.
            for (int i = 40; i > 0; i--) {
                float dx = run - i * w * 0.014f;
                float dy = feet - 20 * scale + (float) Math.sin(t * 4 - i * 0.25) * 4;
                Gfx.rrect(graphics, dx, dy, w * 0.02f, 14 * scale * (1 - i / 44f), 3, alpha(colors[(i / 6) % 2], 1 - i / 42.0));
            }
            player(graphics, "trail", run, feet, scale, Model3D.steve(), 0xff000000, 0, false);
            pill(graphics, FxEffects.TRAIL[tfx], px + 10, py + 8);
        } else if (module instanceof WorldVisuals.BlockOverlay overlay && Draft.mode(overlay.fx) > 0) {
            int fx = Draft.mode(overlay.fx);
            float bsize = h * 1.1f;
            float scale = h / 32f;
            float by = py + h / 2f;
            // The cache key includes Gfx.unit() and h, so the block is re-rendered only when its
            // size changes.
            Gfx.canvas(graphics, "block", "b" + Gfx.unit() + ":" + h, cx - bsize / 2, py, bsize, h,
                    (width, height, s2) -> new Model3D().grassBlock()
                            .render(width, height, new Model3D.View(0.7f, 0.5f, scale * s2, width / 2f, height / 2f), -8, 0));
            Model3D.View view = new Model3D.View(0.7f, 0.5f, scale, cx, by);
            int[] colors = fxColors(FxEffects.BLOCK[fx]);
            int side = Draft.mode(overlay.side);
            double alpha = Draft.slider(overlay.fxAlpha) / 100.0 * 0.8;
            // Block size 16 with pivot 0 maps the unit cube around the projected block centre at
            // by.
            overlay(graphics, "blockfx", px, py, w, h, view, 16, 0, draw -> {
                for (class_2350 direction : class_2350.values()) {
                    // Side mode 1 keeps only the top face; other modes defer to the module's
                    // sideShown.
                    if (!(side == 1 ? direction == class_2350.field_11036 : overlay.sideShown(side, direction)))
                        continue;
                    // Depth ±0.51 puts the tiles just outside the ±0.5 faces of the unit block, on
                    // the side the face direction points to.
                    double offset = direction.method_10171() == class_2350.class_2352.field_11056 ? 0.510 : -0.510;
                    // A 6×6 grid of 0.17-block tiles spans -0.51..0.51 on each face.
                    for (int s = 0; s < 6; s++)
                        for (int q = 0; q < 6; q++) {
                            double p0 = -0.51 + s * 0.17, q0 = -0.51 + q * 0.17;
                            // Per-tile sine phases switch between the two palette colours over
                            // time, giving a shimmering checker; alpha is fxAlpha percent scaled
                            // down to at most 0.8.
                            int color = alpha(0.5 + 0.5 * Math.sin(t * 3 + s * 1.1 + q * 0.7) > 0.5 ? colors[1] : colors[0], alpha);
                            draw.quad(onFace(direction, offset, p0, q0), onFace(direction, offset, p0 + 0.17, q0),
                                    onFace(direction, offset, p0 + 0.17, q0 + 0.17), onFace(direction, offset, p0, q0 + 0.17), color);
                        }
                }
            });
            if (Draft.bool(overlay.fxParticles))
                sparks(graphics, colors, cx, by - h * 0.2f, h * 0.3f, h * 0.25f,
                        (int) (14.0 * Draft.slider(overlay.fxAmount) / 100.0), t);
            pill(graphics, FxEffects.BLOCK[fx] + ", " + WorldVisuals.BlockOverlay.SIDES[side], px + 10, py + 8);
        } else if (module instanceof WorldVisuals.JumpCircles jumps) {
            // Loop length comes from the module's duration setting, so the preview matches its
            // timing.
            double cycle = (t % jumps.duration.value) / jumps.duration.value;
            float scale = (h - 30) / 46f;
            float feet = py + h - 30;
            // A steeper 0.42 pitch than the default shows the ground ring from above.
            Model3D.View view = new Model3D.View(YAW, 0.42f, scale, cx, feet - 16 * scale);
            float bob = (float) Math.sin(cycle * Math.PI) * 7 * scale;
            player(graphics, "jump", cx, feet - bob, scale, Model3D.steve(), 0xff000000, 0, false);
            double wallClock = System.nanoTime() / 1e9;
            overlay(graphics, "jumpfx", px, py, w, h, view, original -> jumps.draw(original, new class_243(0, 0.03, 0), cycle, wallClock));
            pill(graphics, jumps.style.modes[jumps.style.index], px + 10, py + 8);
        } else if (module instanceof EnchantGlint glint) {
            double wallClock = System.nanoTime() / 1e9;
            float armorW = Math.min(w - 90, 300);
            float armorH = h - 14;
            // The cache key changes every 66 ms, so the glint canvas is rebuilt at about 15 frames
            // per second.
            Gfx.canvas(graphics, "glint", Long.toString(System.nanoTime() / 66000000L), cx - armorW / 2, py + 7, armorW, armorH,
                    (width, height, s) -> {
                        // The armour, sword and pickaxe base comes from the glintBase cache and is
                        // cloned below, because the cached array must stay unmodified.
                        int[] base = glintBase(width, height, armorH / 36f * s);
                        int tex = 64;
                        int[] glintTex = new int[tex * tex];
                        // Builds a 64×64 glint texture by sampling the module's colour at
                        // normalised (u, v) for the current wall time.
                        for (int i = 0; i < glintTex.length; i++)
                            glintTex[i] = glint.colorAt((double) (i % tex) / tex, (double) (i / tex) / tex, wallClock);
                        // Maps canvas pixels to texels so that one 64-texel tile spans 220·s
                        // pixels. The & (tex - 1) wrap works only because tex is a power of two.
                        double scaling = tex / (s * 220.0);
                        int[] result = base.clone();
                        for (int i = 0; i < result.length; i++) {
                            // Only nearly opaque pixels, alpha 200 or more, take glint, so the
                            // background and soft edges stay untouched.
                            if (result[i] >>> 24 < 200) continue;
                            int c = glintTex[((int) (i / width * scaling) & (tex - 1)) * tex
                                    + ((int) (i % width * scaling) & (tex - 1))];
                            // Adds three quarters of the glint colour per channel, clamps at 255
                            // and keeps the original alpha.
                            int r = Math.min(255, (result[i] >> 16 & 255) + (c >> 16 & 255) * 3 / 4);
                            int g = Math.min(255, (result[i] >> 8 & 255) + (c >> 8 & 255) * 3 / 4);
                            int b = Math.min(255, (result[i] & 255) + (c & 255) * 3 / 4);
                            result[i] = result[i] & 0xff000000 | r << 16 | g << 8 | b;
                        }
                        return result;
                    });
            pill(graphics, glint.style.modes[glint.style.index], px + 10, py + 8);
        } else if (module instanceof Trails trails) {
            float scale = (h - 16) / 44f;
            float feet = py + h - 26;
            float run = px + w * 0.72f;
            player(graphics, "trail", run, feet, scale, Model3D.steve(), 0xff000000, 0, false);
            double wallClock = System.nanoTime() / 1e9;
            // Pixels per block at this card's scale, used to express the runner's position in
            // block units for the flat overlay.
            double blocks = BLOCK * scale;
            overlayFlat(graphics, "trailfx", px, py, w, h, (float) blocks,
                    draw -> {
                        int n = 9;
                        double spacing = Math.max(0.35, trails.spacing.value * 0.8);
                        // Runner position in blocks, measured from the card's left edge and up
                        // from its bottom edge, which is where overlayFlat anchors its view.
                        double fx0 = (run - px) / blocks;
                        double fy0 = (h - (feet - py)) / blocks;
                        // scroll slides the points back continuously. The floored index grows by
                        // one each time scroll wraps, so each point keeps a stable identity for
                        // the module's per-segment styling.
                        double scroll = (wallClock * 1.6) % spacing;
                        class_243 back = null;
                        // Points go from the oldest (i = n) to the newest, each passing the
                        // previous point as back so the segments connect; the first gets null.
                        for (int i = n; i >= 1; i--) {
                            class_243 point = new class_243(fx0 - i * spacing - scroll + spacing * 0.3, fy0, 0);
                            // The age fraction runs from about 0 at the newest point to just under
                            // 1 at the oldest.
                            trails.draw(draw, point, back, 0, (int) Math.floor(wallClock * 1.6 / spacing) - i, (i - 1 + scroll / spacing) / (n + 0.5), wallClock);
                            back = point;
                        }
                    });
            pill(graphics, trails.style.modes[trails.style.index], px + 10, py + 8);
        } else if (module instanceof WorldVisuals.BlockOverlay overlay) {
            float bsize = h * 1.1f;
            float scale = h / 32f;
            float by = py + h / 2f;
            Gfx.canvas(graphics, "block", "b" + Gfx.unit() + ":" + h, cx - bsize / 2, py, bsize, h,
                    (width, height, s) -> new Model3D().grassBlock()
                            .render(width, height, new Model3D.View(0.7f, 0.5f, scale * s, width / 2f, height / 2f), -8, 0));
            Model3D.View view = new Model3D.View(0.7f, 0.5f, scale, cx, by);
            double wallClock = System.nanoTime() / 1e9;
            // A unit block centred on the origin, matching the grass block rendered above.
            class_238 unit = new class_238(-0.5, -0.5, -0.5, 0.5, 0.5, 0.5);
            overlay(graphics, "blockfx", px, py, w, h, view, 16, 0, original -> overlay.draw(original, unit, wallClock));
            if (overlay.fill.value)
                pill(graphics, "Заливка: " + overlay.fillStyle.modes[overlay.fillStyle.index], px + 10, py + 8);
            // The fill and outline labels use separate rows, so both can show at once.
            if (overlay.outline.value)
                pill(graphics, "Обводка: " + overlay.lineStyle.modes[overlay.lineStyle.index], px + 10, py + 32);
        }

        graphics.method_44380();
        // The border is drawn again with no fill, over the clipped content.
        Gfx.box(graphics, px, py, w, h, 10, 0, theme.border);
    }

    private static void playerAnimations(class_332 graphics, PlayerAnimations module, float px, float py, float w, float h, float t) {
        // Idle pose and swing suppression apply only when the module is enabled and targets self
        // or others; otherwise the preview shows normal walking and swinging.
        boolean enabled = Draft.enabled(module) && (Draft.bool(module.self) || Draft.bool(module.others));
        boolean idle = enabled && Draft.mode(module.walk) == 1;
        boolean suppress = enabled && Draft.mode(module.attack) == 1;
        // A 4 s loop; body sways the model sideways and vertically across the card.
        float cycle = t % 4f;
        float body = (float) Math.sin(cycle * Math.PI / 2);
        // The swing occupies 1.15–1.6 s of each loop, with swingPhase running 0..1 inside it.
        float swingPhase = (cycle - 1.15f) / 0.45f;
        boolean swinging = swingPhase >= 0 && swingPhase < 1;
        float swing = swinging && !suppress ? (float) Math.sin(Math.PI * swingPhase) * 1.7f : 0;
        float stride = idle ? 0 : (float) Math.sin(Math.PI * 3.5 * cycle) * 0.58f;
        // Raised arms are shown only when idle and not mid-swing, because the swing rotation uses
        // the right arm.
        boolean arms = idle && swing == 0;
        float scale = (h - 52) / 35f;
        float pivotX = 13 * scale;
        float pivotY = 18 * scale;
        float spriteWidth = 26 * scale;
        float spriteHeight = 36 * scale;
        float ox = px + w * 0.5f + w * 0.18f * body;
        float oy = py + h - 17f + 8 * body;
        // Angles are rounded to 1/22-radian steps, so the canvas key takes few distinct values and
        // cached renders are reused.
        int swingStep = Math.round(swing * 22), strideStep = Math.round(stride * 22);
        Gfx.canvas(graphics, "playeranimations", arms + ":" + strideStep + ":" + swingStep + ":" + scale + ":" + Gfx.unit(),
                ox - pivotX, oy - spriteHeight + 2 * scale, spriteWidth, spriteHeight,
                (width, height, s) -> new Model3D().entity(class_5602.field_27577, Model3D.steve(), state -> {
                    class_630 right = state.method_32086("right_arm");
                    class_630 left = state.method_32086("left_arm");
                    if (arms)
                        PlayerAnimations.raiseArms(right, left);
                    else {
                        // Rebuilds the angles from the rounded steps so the rendered pose matches
                        // the cache key exactly.
                        float value = strideStep / 22f;
                        right.field_3654 = -value - swingStep / 22f;
                        left.field_3654 = value;
                        state.method_32086("right_leg").field_3654 = value;
                        state.method_32086("left_leg").field_3654 = -value;
                    }
                }).render(width, height, new Model3D.View(YAW, PITCH, scale * s, width / 2f, height - pivotY * s), -16, 8));
        pill(graphics, swinging ? suppress ? "Удар без замаха" : "Удар" : idle ? "Статичная поза" : "Ходьба", px + 10, py + 8);
    }

    /**
     * oy is the feet position; the canvas is 30×40 model units at this scale, raised by 2 units of
     * slack. The key covers every input except skin and id.
     */
    static void player(class_332 graphics, String id, float ox, float oy, float scale, Model3D.Tex skin, int tint, float tintK, boolean armor) {
        float pivotX = 15 * scale;
        float w = 30 * scale;
        float h = 40 * scale;
        Gfx.canvas(graphics, id, tint + ":" + tintK + ":" + armor + ":" + scale + ":" + Gfx.unit(), ox - pivotX, oy - h + 2 * scale, w, h,
                (width, height, s) -> {
                    Model3D model = new Model3D().humanoid(skin, 0, 0);
                    if (armor) model.diamondArmor();
                    int[] pixels = model.render(width, height, new Model3D.View(YAW, PITCH, scale * s, width / 2f, height - 2 * scale * s - 16 * scale * s), -16, 9);
                    // Tinting blends only the colour channels of pixels with alpha above 200
                    // toward tint by tintK, keeping their alpha.
                    if (tintK > 0)
                        for (int i = 0; i < pixels.length; i++)
                            if (pixels[i] >>> 24 > 200)
                                pixels[i] = pixels[i] & 0xff000000 | Gfx.lerp(pixels[i], tint, tintK) & 0xffffff;
                    return pixels;
                });
    }

    /**
     * Renders a humanoid posed with 1.45 as the second humanoid argument, turned to yaw 1.05 and
     * placed at 42% of the canvas width, into a canvas keyed by its size.
     */
    static void archer(class_332 graphics, float ox, float oy, float w, float h) {
        Gfx.canvas(graphics, "archer", w + ":" + h + ":" + Gfx.unit(), ox, oy, w, h,
                (width, height, s) -> {
                    float scale = h / 36f * s;
                    float feet = height - 2 * scale - 16 * scale;
                    float yaw = width * 0.42f;
                    return new Model3D().humanoid(Model3D.steve(), 1.45f, 0)
                            .render(width, height, new Model3D.View(1.05f, 0.15f, scale, yaw, feet), -16, 9);
                });
    }

    private static void hand(class_332 graphics, CustomHand hand, float px, float py, float w, float h, float t) {
        class_310 client = class_310.method_1551();
        // Aspect ratio of the two window dimensions read, with the divisor kept at 1 or more; the
        // preview is then letterboxed to that ratio inside the card.
        float screenAspect = (float) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506());
        float viewW = Math.min(w, h * screenAspect);
        float viewH = viewW / screenAspect;
        float vx = px + (w - viewW) / 2, vy = py + (h - viewH) / 2;
        Gfx.scene(graphics, scene(), vx, vy, viewW, viewH, 0, 0.5f);
        if (client.field_1724 == null) {
            pill(graphics, "Пример виден только в мире", px + 10, py + h - 30);
            return;
        }
        // Mode 0 uses a fixed 0.3 s period, other modes animTime in milliseconds. Each loop adds
        // 0.9 s held at phase 0: with 0.3 s, t = 0.15 gives 0.5 and t = 0.6 gives 0.
        double period = Draft.mode(hand.anim) == 0 ? 0.3 : Draft.slider(hand.animTime) / 1000.0;
        float phase = (float) ((t % (period + 0.9)) / period);
        HandPreview.draw(graphics, vx, vy, viewW, viewH, phase < 1 ? phase : 0);
    }

    /**
     * Looks the name up in a fixed list and uses its position as the FxEffects palette index. The
     * name "Пыль" gets a fixed two-colour dust pair, and any other name falls back to palette 2.
     * Callers read entries 0 and 1.
     */
    private static int[] fxColors(String key) {
        int index = Arrays.asList("Лава", "Пламя Края", "Душа", "Лёд", "Электро",
                "Пустота", "Природа", "Золото", "Вода", "Неон", "Призма", "Звёзды", "Огонь").indexOf(key);
        if (index >= 0) return FxEffects.colors(index);
        if (key.equals("Пыль")) return new int[]{0x9a8a72, 0x7d6f5c};
        return FxEffects.colors(2);
    }

    private static int alpha(int rgb, double opacity) {
        // Opacity is clamped to 0..1 and alpha never drops below 1; opacity 0.5 gives alpha 127.
        int a = Math.max(1, (int) (255 * Math.max(0, Math.min(1, opacity))));
        return a << 24 | (rgb & 0xffffff);
    }

    private static void sparks(class_332 graphics, int[] colors, float x, float y, float spreadX, float rise, int count, float time) {
        for (int i = 0; i < count; i++) {
            // The 0.618 offset staggers each spark's lifetime; a full cycle lasts 1.25 s, with the
            // spark rising and fading as life goes from 0 to 1.
            double life = (time * 0.8 + i * 0.618) % 1.0;
            // sin(i·12.9) gives each spark a fixed horizontal offset within ±spreadX.
            Gfx.rrect(graphics, x + (float) (Math.sin(i * 12.9) * spreadX), y - (float) (life * rise),
                    3.5f, 3.5f, 1.7f, alpha(colors[i & 1], 1 - life));
        }
    }

    /**
     * The direction's axis takes the depth coordinate and the other two take a and b, which places
     * a face-local square on that face of the unit block.
     */
    private static class_243 onFace(class_2350 direction, double depth, double a, double b) {
        return switch (direction.method_10166()) {
            case field_11048 -> new class_243(depth, a, b);
            case field_11052 -> new class_243(a, depth, b);
            default -> new class_243(a, b, depth);
        };
    }

    /**
     * Holds one composite: an armoured humanoid at 22% width, a sword at 56% and a pickaxe at 84%.
     * Items overwrite the base wherever their alpha is non-zero, and the pickaxe wins where the
     * two overlap. The cached array itself is returned, so callers must not write to it.
     */
    private static int[] glintBase(int width, int height, float scale) {
        String key = width + ":" + height + ":" + scale;
        if (key.equals(glintKey)) return glintImage;
        int[] base = new Model3D().humanoid(Model3D.steve(), 0, 0).diamondArmor()
                .render(width, height, new Model3D.View(YAW, PITCH, scale, width * 0.22f, height / 2f), -16, 9);
        int[] sword = new Model3D().item("textures/item/diamond_sword.png", -5, -5, 0, 1.3f)
                .render(width, height, new Model3D.View(0.25f, 0.1f, scale * 1.25f, width * 0.56f, height / 2f), 0, 0);
        int[] pickaxe = new Model3D().item("textures/item/diamond_pickaxe.png", -5, -5, 0, 1.3f)
                .render(width, height, new Model3D.View(0.25f, 0.1f, scale * 1.25f, width * 0.84f, height / 2f), 0, 0);
        for (int i = 0; i < base.length; i++) {
            if (sword[i] >>> 24 > 0) base[i] = sword[i];
            if (pickaxe[i] >>> 24 > 0) base[i] = pickaxe[i];
        }
        glintImage = base;
        glintKey = key;
        return base;
    }

    private static void hitbox(class_332 graphics, HitboxCustomizer hitbox, int index, float cx, float py, float h) {
        // Indices 4 and above all read the projectiles setting.
        boolean settingOn = switch (index) {
            case 0 -> hitbox.players.value;
            case 1 -> hitbox.hostile.value;
            case 2 -> hitbox.passive.value;
            case 3 -> hitbox.items.value;
            default -> hitbox.projectiles.value;
        };

        float pw = h - 40;
        float pxW = pw * 2.2f;
        float pad = 4f;
        // Shifting by minus the box midpoint centres the model, so bounds entries 3..5 then read
        // as half-extents on each axis.
        Model3D model = hitboxModels.computeIfAbsent(index, key -> {
            Model3D built = new Model3D();
            switch (key) {
                case 0 -> built.humanoid(Model3D.steve(), 0, 0);
                case 1 -> built.zombie();
                case 2 -> built.pig();
                case 3 -> built.item("textures/item/diamond.png", -5, -5, 0, 1);
                default -> built.arrow();
            }
            float[] b = built.bounds();
            return built.shift(-(b[0] + b[3]) / 2, -(b[1] + b[4]) / 2, -(b[2] + b[5]) / 2);
        });
        float[] rawBounds = model.bounds();
        // Hitbox half-sizes add 0.5 of padding and never fall below 3 model units.
        float hbW = Math.max(3, rawBounds[3] + 0.5f);
        float hbH = Math.max(3, rawBounds[4] + 0.5f);
        float hbD = Math.max(3, rawBounds[5] + 0.5f);
        float yaw = index == 4 ? 1.15f : 0.65f;
        // Scale fits the box's projected height into the canvas, capped at pw/22 (pw/15 for
        // arrows) so small models are not blown up.
        float scale = Math.min(pw / (2f * hbH + 2f * (hbD + hbW) * 0.2f),
                pw / (index == 4 ? 15 : 22));
        float pivotY = py + pad + pw / 2;

        Gfx.canvas(graphics, "hitbox", index + ":" + Gfx.unit() + ":" + h, cx - pxW / 2, py + pad, pxW, pw,
                (width, height, s) -> model.render(width, height,
                        new Model3D.View(yaw, PITCH, scale * s, width / 2f, height / 2f),
                        -hbH, index < 3 ? 9 : 0));
        // The model is always drawn; the box and its lines only when this category's setting is
        // on.
        if (!settingOn) return;

        Model3D.View view = new Model3D.View(yaw, PITCH, scale, cx, pivotY);
        double ppb = BLOCK;
        double wallClock = System.nanoTime() / 1e9;
        // The half-sizes are divided by BLOCK into blocks; the overlay's block size of 17.8
        // converts them back, so the box matches the model's pixel bounds.
        class_238 box = new class_238(-hbW / ppb, -hbH / ppb, -hbD / ppb, hbW / ppb, hbH / ppb, hbD / ppb);
        // The hurt flash lights up for the first 0.3 s of every 2 s, and only for the three living
        // categories.
        boolean hurt = hitbox.hurtFlash.value && index < 3 && (wallClock % 2.0) < 0.3;
        overlay(graphics, "hitboxfx", cx - pw * 1.5f, py, pw * 3, pw + 8, view, 17.8f, 0, draw -> {
            hitbox.draw(draw, box, index, wallClock, hurt);
            if (index >= 3) return;
            // The eye line sits 0.4 of the half-height above centre for animals and 0.7 for
            // players and monsters.
            double eyeY = (index == 2 ? hbH * 0.4 : hbH * 0.7) / ppb;
            float width = (float) hitbox.width.value;
            if (hitbox.eyeLine.value) {
                class_243 a = new class_243(box.field_1323, eyeY, box.field_1321);
                class_243 b = new class_243(box.field_1320, eyeY, box.field_1321);
                class_243 c = new class_243(box.field_1320, eyeY, box.field_1324);
                class_243 d = new class_243(box.field_1323, eyeY, box.field_1324);
                draw.line(a, b, 0xFFFF3B3B, width);
                draw.line(b, c, 0xFFFF3B3B, width);
                draw.line(c, d, 0xFFFF3B3B, width);
                draw.line(d, a, 0xFFFF3B3B, width);
            }
            if (hitbox.viewVector.value)
                draw.line(new class_243(0, eyeY, 0), new class_243(0, eyeY, box.field_1324 + 0.7), 0xFF3B6BFF, width);
        });
    }

    static void overlay(class_332 graphics, String key, float px, float py, float w, float h,
                        Model3D.View view, Consumer<Shapes.Draw> content) {
        // The default overlay uses 17.8 pixels per block and shifts y by -16 to line up with the
        // player models' pivot.
        overlay(graphics, key, px, py, w, h, view, 17.8f, -16, content);
    }

    private static void overlay(class_332 graphics, String key, float px, float py, float w, float h,
                                Model3D.View view, float block, float pivotY,
                                Consumer<Shapes.Draw> content) {
        // The key changes every 33 ms, so overlays are redrawn at about 30 frames per second.
        Gfx.canvas(graphics, key, Long.toString(System.nanoTime() / 33000000L), px, py, w, h,
                (width, height, s) -> {
                    PreviewDraw draw = new PreviewDraw(width, height,
                            v -> {
                                // Block coordinates are scaled to pixels, shifted by pivotY,
                                // projected through the view into GUI space, then made relative to
                                // the canvas origin and multiplied by the pixel density s.
                                float[] p = view.project((float) v.field_1352 * block, (float) v.field_1351 * block + pivotY, (float) v.field_1350 * block);
                                return new float[]{(p[0] - px) * s, (p[1] - py) * s};
                            },
                            s * 0.75f);
                    content.accept(draw);
                    return draw.pixels();
                });
    }

    static void overlayFlat(class_332 graphics, String key, float px, float py, float w, float h,
                            float scale, Consumer<Shapes.Draw> content) {
        // Yaw 0 and pitch 0.38 with the view anchored at the card's bottom-left corner, so content
        // is placed by block offsets from that corner, with scale pixels per block.
        overlay(graphics, key, px, py, w, h, new Model3D.View(0, 0.38f, 1f, px, py + h), scale, 0, content);
    }

    static void pill(class_332 graphics, String text, float px, float py) {
        // Pill width is the text width plus 8 of padding on each side; height 20 with radius 10
        // gives fully round ends.
        float tw = Gfx.width(Gfx.Face.MEDIUM, text, 11) + 16;
        Gfx.rrect(graphics, px, py, tw, 20, 10, 0xb0101319);
        Gfx.text(graphics, Gfx.Face.MEDIUM, text, px + 8, py + 10, 0xffffffff, 11);
    }

    private VisualModulePreviews() {
    }
}
