/*
 * Draws a configurable crosshair, an optional hit marker and an optional cooldown gauge from the
 * settings held in Crosshair.INSTANCE. render is the in-game path and preview draws the same
 * figure at a chosen point with clock-driven progress; both set the static preview flag and then
 * call draw, which is the main work. draw collects axis-aligned rectangles as {left, top, right,
 * bottom} int arrays, either directly or through shape, marker, arc, ray and line. It then fills
 * them under a matrix scaled by 1/guiScale. The cooldown helpers read the same preview flag to
 * decide whether to hide a full gauge.
 */
package com.velratro.module;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10799;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;

public final class CrosshairRenderer {

    private static final class_2960 FULL = class_2960.method_60656("hud/crosshair_attack_indicator_full");
    private static final class_2960 BACK = class_2960.method_60656("hud/crosshair_attack_indicator_background");
    private static final class_2960 PROGRESS = class_2960.method_60656("hud/crosshair_attack_indicator_progress");
    /**
     * Smoothed spread added to the gap. It persists between render calls so the crosshair eases
     * toward its target instead of jumping.
     */
    private static float dyn;
    /**
     * Set by render (false) and preview (true) before draw; draw, cooldown and vanillaIndicator
     * read it, so it must be set before those are reached.
     */
    private static boolean preview;

    private CrosshairRenderer() {
    }

    /**
     * Reports false when no Crosshair instance exists yet, so callers can check it before render,
     * which dereferences the instance without a null check.
     */
    public static boolean active() {
        Crosshair crosshair = Crosshair.INSTANCE;
        return crosshair != null && crosshair.isActive();
    }

    public static void render(final class_332 graphics) {
        class_310 minecraft = class_310.method_1551();
        Crosshair crosshair = Crosshair.INSTANCE;
        // Skips drawing when field_1724 is null, because the spread and cooldown steps below read
        // from it, or when the option chain on field_1690 reports false.
        if (minecraft.field_1724 == null || !minecraft.field_1690.method_31044().method_31034()) {
            return;
        }
        // The goal is the length of method_18798's vector divided by 0.28, capped at 1, times the
        // dynamic setting. For example, a length of 0.14 with dynamic 1.0 gives 0.5. When dynamic
        // is 0 the goal is 0 and the spread decays away.
        float goal = crosshair.dynamic.value > 0.0 ? (float) Math.min(1.0, minecraft.field_1724.method_18798().method_37267() / 0.28) * (float) crosshair.dynamic.value : 0.0F;
        // Moves a quarter of the remaining distance per frame. From 0 toward 0.5 it goes to 0.125,
        // then 0.21875, and so on, approaching the goal without overshooting.
        dyn += (goal - dyn) * 0.25F;
        // Highlighting applies only when the hit result is an entity hit and visibleTarget accepts
        // that entity.
        boolean target = crosshair.highlight.value && minecraft.field_1765 instanceof class_3966 entityHit && visibleTarget(entityHit);
        int width = minecraft.method_22683().method_4489();
        int height = minecraft.method_22683().method_4506();
        // Screen scale clamped to at least 1. It multiplies every configured size so shapes stay
        // the same apparent size in pixel coordinates.
        float scale = Math.max(1, minecraft.method_22683().method_4495());
        preview = false;
        draw(graphics, width, height, scale, dyn, target ? crosshair.rgb(crosshair.targetColor.index, crosshair.targetOwn) : crosshair.rgb(crosshair.color.index));
        if (crosshair.cooldown.value) {
            // The gauge is centred on the screen's middle, and its progress comes from
            // field_1724's method_7261 with argument 0.
            cooldown(graphics, width / 2.0F, height / 2.0F, scale, minecraft.field_1724.method_7261(0.0F));
        }
    }

    /**
     * Accepts any entity whose method_5767 is false. Otherwise it accepts only a living entity
     * with something non-empty in one of the five listed slots, so a flagged entity with empty
     * slots, or a non-living flagged one, gets no highlight.
     */
    private static boolean visibleTarget(final class_3966 target) {
        class_1297 entity = target.method_17782();
        if (!entity.method_5767()) {
            return true;
        }
        if (entity instanceof class_1309 living) {
            for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166, class_1304.field_48824}) {
                if (!living.method_6118(slot).method_7960()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passes twice the centre as width and height, because draw centres everything on width/2 and
     * height/2. Spread is fixed at 0 so the preview does not move.
     */
    public static void preview(final class_332 graphics, final double centerX, final double centerY, final float size) {
        Crosshair crosshair = Crosshair.INSTANCE;
        preview = true;
        draw(graphics, (int) Math.round(centerX * 2.0), (int) Math.round(centerY * 2.0), size, 0.0F, crosshair.rgb(crosshair.color.index));
        if (crosshair.cooldown.value) {
            // Progress runs from 0 up to about 1.23 over each 1.6 s cycle. cooldown clamps it to
            // 1, so the gauge shows full for roughly the last 0.3 s.
            cooldown(graphics, (float) centerX, (float) centerY, size, System.currentTimeMillis() % 1600L / 1300.0F);
        }
    }

    // Grows the size by one when needed so it has the same parity as the screen extent and centers exactly.
    private static int fit(final int size, final int pixels) {
        int value = Math.max(1, size);
        // For example, size 3 on a 1920-pixel extent gives 1917, which is odd, so 4 is used.
        // (1920-4)/2 = 958 then spans 958..962, centred on 960.
        return ((pixels - value) & 1) == 0 ? value : value + 1;
    }

    /**
     * width and height are the pixel extents whose halves are the centre. scale multiplies the
     * configured sizes, radius is the extra spread, and base is an RGB value without alpha.
     */
    private static void draw(final class_332 graphics, final int width, final int height, final float scale, final float radius, final int base) {
        Crosshair crosshair = Crosshair.INSTANCE;
        int shape = crosshair.style.index;
        // Opacity is a percent mapped to 0..255. For example, 50 gives round(127.5) = 128.
        int alpha = Math.round(255.0F * (float) crosshair.opacity.value / 100.0F);
        int color = (alpha << 24) | base;
        // Outline uses the same alpha over a zero RGB.
        int outline = alpha << 24;
        int length = Math.max(1, Math.round((float) crosshair.size.value * scale));
        // The spread is added before scaling. For example, gap 3 with spread 0.5 at scale 2 gives
        // round(7.0) = 7.
        int gap = Math.round(((float) crosshair.gap.value + radius) * scale);
        int thickX = fit(Math.round((float) crosshair.thickness.value * scale), width);
        int thickY = fit(Math.round((float) crosshair.thickness.value * scale), height);
        // Top-left corner of the centre cell that arms are placed around. Thanks to fit, the
        // subtraction is always even, so the division is exact.
        int x = (width - thickX) / 2;
        int y = (height - thickY) / 2;
        List<int[]> rects = new ArrayList<>();
        // A custom drawing replaces the built-in shapes and also suppresses the centre dot below.
        if (crosshair.custom.value) {
            int pixel = Math.max(1, Math.round((float) crosshair.pixel.value * scale));
            // The drawing is a 15x15 grid read row by row, so the string must hold at least 225
            // characters or charAt throws. Each '1' lights one cell.
            int grid = 15;
            String drawing = crosshair.drawing.value;
            int cx = (width - grid * pixel) / 2;
            int cy = (height - grid * pixel) / 2;
            for (int i = 0; i < grid * grid; i++) {
                if (drawing.charAt(i) == '1') {
                    // Cell i sits at column i % 15 and row i / 15. For example, i = 17 with pixel
                    // 4 and cx 930 gives left edge 938 on row 1.
                    rects.add(new int[] {cx + i % grid * pixel, cy + i / grid * pixel, cx + i % grid * pixel + pixel, cy + i / grid * pixel + pixel});
                }
            }
        } else {
            switch (shape) {
                case 0:
                    // Classic cross. Each arm is length long and starts gap pixels beyond the
                    // thick centre cell; the left and right arms share the centre row.
                    rects.add(new int[] {x - gap - length, y, x - gap, y + thickY});
                    rects.add(new int[] {x + thickX + gap, y, x + thickX + gap + length, y + thickY});
                    // The T shape omits only the top arm.
                    if (!crosshair.tShape.value) {
                        rects.add(new int[] {x, y - gap - length, x + thickX, y - gap});
                    }
                    rects.add(new int[] {x, y + thickY + gap, x + thickX, y + thickY + gap + length});
                    // With no gap the arms touch the centre cell, so it is filled to avoid a hole.
                    if (gap == 0) {
                        rects.add(new int[] {x, y, x + thickX, y + thickY});
                    }

                    break;
                case 1:
                    // A plain square of half the arm length, widened by fit per axis so it centres
                    // exactly.
                    int a = fit(Math.max(1, length / 2), width);
                    int b = fit(Math.max(1, length / 2), height);
                    rects.add(new int[] {(width - a) / 2, (height - b) / 2, (width - a) / 2 + a, (height - b) / 2 + b});

                    break;
                case 2:
                    // Ring drawn row by row, leaving out the inner hole.
                    double cx = width / 2.0;
                    double cy = height / 2.0;
                    double outer = Math.max(2, length + gap);
                    // Ring width is the larger thickness. When the thickness reaches the outer
                    // radius, inner becomes 0 and the ring fills into a disc.
                    double inner = Math.max(0.0, outer - Math.max(thickX, thickY));
                    for (int row = (int) Math.floor(cy - outer); row < (int) Math.ceil(cy + outer); row++) {
                        // Each row is sampled at its vertical centre. For example, with outer 10
                        // and cy 540, row 535 has dy -4.5, and half becomes sqrt(100-20.25), about
                        // 8.93.
                        double dy = row + 0.5 - cy;
                        double span = outer * outer - dy * dy;
                        // Rows at or beyond the circle's top or bottom have no width.
                        if (span <= 0.0) {
                            continue;
                        }

                        double half = Math.sqrt(span);
                        int left = (int) Math.round(cx - half);
                        int right = (int) Math.round(cx + half);
                        // Rows that cross the hole are split into a left and a right run. Rows
                        // outside it are one solid run.
                        if (Math.abs(dy) < inner) {
                            double hole = Math.sqrt(inner * inner - dy * dy);
                            int holeL = (int) Math.round(cx - hole);
                            int holeR = (int) Math.round(cx + hole);
                            rects.add(new int[] {left, row, holeL, row + 1});
                            rects.add(new int[] {holeR, row, right, row + 1});
                        } else {
                            rects.add(new int[] {left, row, right, row + 1});
                        }
                    }

                    break;
                case 3:
                    // Square outline with its sides distance beyond the centre cell. The side bars
                    // are inset by the thickness so the corners are not drawn twice.
                    int distance = Math.max(2, length + gap);
                    int leftEdge = x - distance;
                    int rightEdge = x + thickX + distance;
                    int topEdge = y - distance;
                    int bottomEdge = y + thickY + distance;
                    rects.add(new int[] {leftEdge, topEdge, rightEdge, topEdge + thickY});
                    rects.add(new int[] {leftEdge, bottomEdge - thickY, rightEdge, bottomEdge});
                    rects.add(new int[] {leftEdge, topEdge + thickY, leftEdge + thickX, bottomEdge - thickY});
                    rects.add(new int[] {rightEdge - thickX, topEdge + thickY, rightEdge, bottomEdge - thickY});

                    break;
                default:
                    // Styles from 4 upward are drawn as line shapes around the exact float centre,
                    // using the larger thickness.
                    shape(rects, shape, width / 2.0F, height / 2.0F, gap, length, Math.max(thickX, thickY));

                    break;
            }

        }

        // The dot has its own size, fitted per axis like the arms.
        if (crosshair.centerDot.value && !crosshair.custom.value) {
            int dx = fit(Math.round((float) crosshair.dotSize.value * scale), width);
            int dy = fit(Math.round((float) crosshair.dotSize.value * scale), height);
            rects.add(new int[] {(width - dx) / 2, (height - dy) / 2, (width - dx) / 2 + dx, (height - dy) / 2 + dy});
        }

        float guiScale = Math.max(1, class_310.method_1551().method_22683().method_4495());
        graphics.method_51448().pushMatrix();
        // All rectangles are in pixel units; scaling by 1/guiScale maps them back onto the drawing
        // surface.
        graphics.method_51448().scale(1.0F / guiScale, 1.0F / guiScale);
        double time = System.nanoTime() / 1.0E9;
        // Auto-rotation turns rotateSpeed/100 × 90 degrees per second, so a speed of 100 makes a
        // full turn in 4 s. Otherwise the fixed angle is used.
        float angle = crosshair.rotate.value ? (float) ((time * 90.0 * crosshair.rotateSpeed.value / 100.0) % 360.0) : (float) crosshair.angle.value;
        // Pulse swings the size by up to pulsePower × 4 percent, with a period of 2π/5, about 1.26
        // s.
        float scaleFactor = crosshair.pulse.value ? 1.0F + (float) (Math.sin(time * 5.0) * crosshair.pulsePower.value * 0.04) : 1.0F;
        if (angle != 0.0F) {
            graphics.method_51448().rotateAbout((float) Math.toRadians(angle), width / 2.0F, height / 2.0F);
        }

        if (scaleFactor != 1.0F) {
            graphics.method_51448().scaleAround(scaleFactor, width / 2.0F, height / 2.0F);
        }

        // Outlines are filled first, each rectangle grown by pixel on every side, so the fill
        // drawn next covers all but the border.
        if (crosshair.outline.value) {
            int pixel = Math.max(1, Math.round((float) crosshair.outlineThickness.value * scale));
            for (int[] rect : rects) {
                graphics.method_25294(rect[0] - pixel, rect[1] - pixel, rect[2] + pixel, rect[3] + pixel, outline);
            }
        }

        for (int[] rect : rects) {
            graphics.method_25294(rect[0], rect[1], rect[2], rect[3], color);
        }

        graphics.method_51448().popMatrix();
        // A negative value from hitProgress means no hit to show. The preview instead loops
        // progress from 0 to 3 every 1.2 s, so the marker is visible for 400 ms out of each cycle.
        float hit = crosshair.hitProgress();
        if (crosshair.hitMarker.value && (hit >= 0.0F || preview)) {
            float progress = hit >= 0.0F ? hit : (System.currentTimeMillis() % 1200L) / 400.0F;
            if (progress < 1.0F) {
                List<int[]> cross = new ArrayList<>();
                float power = (float) crosshair.hitPower.value / 100.0F;
                float markerScale = 1.25F;
                float twist = 0.0F;
                // Each animation adds to the base marker scale of 1.25, weighted by hitPower/100.
                // Index 0 grows over time, 1 shrinks from a burst, 2 wobbles and dies out, 3
                // rotates, and 4 beats twice. Unknown indexes keep the base scale.
                switch (crosshair.hitAnim.index) {
                    case 0:
                        markerScale += 0.35F * progress * power;

                        break;
                    case 1:
                        markerScale += 0.7F * (1.0F - progress) * power;

                        break;
                    case 2:
                        markerScale += (float) (Math.sin(progress * Math.PI * 3.0) * (1.0F - progress)) * 0.5F * power;

                        break;
                    case 3:
                        twist = progress * (float) Math.PI * 0.5F * power;

                        break;
                    case 4:
                        markerScale += (float) Math.abs(Math.sin(progress * Math.PI * 2.0)) * 0.3F * power;

                        break;
                    default:
                        break;
                }

                // With length 10, gap 3, scale 2, markerScale 1.25 and hitSize 100, the marker radius is
                // 13 * 1.25 + 4 = 20.25.
                float now = ((length + gap) * markerScale + 2.0F * scale) * (float) crosshair.hitSize.value / 100.0F;
                marker(cross, crosshair.hitStyle.index, width / 2.0F, height / 2.0F, now, Math.max(1, Math.round(scale * (float) crosshair.hitWidth.value)), progress);
                // Palette.custom is static and must be set before Palette.color so the colour
                // lookup uses this marker's own-colour choice.
                Palette.custom = crosshair.hitOwn.value;
                // With fade enabled, alpha follows 1 - progress², so at progress 0.5 it is
                // round(191.25) = 191.
                int hurt = Palette.color(crosshair.hitColor.index, time * 0.5, crosshair.hitFade.value ? Math.round(255.0F * (1.0F - progress * progress)) : 255);
                graphics.method_51448().pushMatrix();
                graphics.method_51448().scale(1.0F / guiScale, 1.0F / guiScale);
                // The translate, rotate and translate-back steps make the twist turn about the
                // screen centre rather than the origin.
                if (twist != 0.0F) {
                    graphics.method_51448().translate(width / 2.0F, height / 2.0F);
                    graphics.method_51448().rotate(twist);
                    graphics.method_51448().translate(-width / 2.0F, -height / 2.0F);
                }

                for (int[] rect : cross) {
                    graphics.method_25294(rect[0], rect[1], rect[2], rect[3], hurt);
                }

                graphics.method_51448().popMatrix();
            }
        }
    }

    /**
     * Fills rects with the hit marker around cx, cy at radius outer. Styles use rays, polygons,
     * arcs or shape presets, and the default style runs rays that travel outward as progress
     * grows. Only styles 11, 12 and the default use progress.
     */
    private static void marker(final List<int[]> rects, final int style, final float cx, final float cy, final float outer, final int thickness, final float progress) {
        switch (style) {
            case 0:
                // Four diagonal strokes from 0.6 to 1.2 times the radius, forming an X.
                for (int a = 45; a < 360; a += 90) {
                    ray(rects, cx, cy, a, outer * 0.6, outer * 1.2, thickness);
                }

                break;
            case 1:
                for (int a = 0; a < 360; a += 90) {
                    ray(rects, cx, cy, a, outer * 0.7, outer * 1.3, thickness);
                }

                break;
            case 2:
                arc(rects, cx, cy, outer, 40, 0.0, 360.0, thickness);

                break;
            case 3:
                // Four chords starting at 0 degrees form a diamond; starting at 45 degrees, as in
                // the next style, they form an axis-aligned square.
                arc(rects, cx, cy, outer, 4, 0.0, 360.0, thickness);

                break;
            case 4:
                arc(rects, cx, cy, outer, 4, 45.0, 360.0, thickness);

                break;
            case 5:
                for (int a = 0; a < 360; a += 45) {
                    ray(rects, cx, cy, a, outer, outer + 1.0F, thickness * 2);
                }

                break;
            case 6:
                shape(rects, 5, cx, cy, 0, Math.round(outer), thickness);

                break;
            case 7:
                shape(rects, 12, cx, cy, 0, Math.round(outer * 1.2F), thickness);

                break;
            case 8:
                // Three chords starting at -90 degrees give a triangle with one corner above the
                // centre, since y grows downward.
                arc(rects, cx, cy, outer, 3, -90.0, 360.0, thickness);

                break;
            case 9:
                arc(rects, cx, cy, outer, 40, 0.0, 360.0, thickness);
                arc(rects, cx, cy, outer * 0.7F, 32, 0.0, 360.0, thickness);

                break;
            case 10:
                for (int a = 45; a < 360; a += 90) {
                    double x = Math.cos(Math.toRadians(a));
                    double y = Math.sin(Math.toRadians(a));
                    double px = x * outer * 0.7;
                    double py = y * outer * 0.7;
                    // Two wings at ±40 degrees make an arrowhead at 0.7 of the radius on each
                    // diagonal.
                    for (int wing = -40; wing <= 40; wing += 80) {
                        line(rects, cx, cy, px, py, px + Math.cos(Math.toRadians(a + wing)) * outer * 0.5, py + Math.sin(Math.toRadians(a + wing)) * outer * 0.5, thickness);
                    }
                }

                break;
            case 11:
                for (int a = 25; a < 360; a += 90) {
                    // Four 40-degree arcs that rotate a quarter turn as progress goes from 0 to 1.
                    arc(rects, cx, cy, outer, 10, a + progress * 90.0F, 40.0, thickness);
                }

                break;
            case 12:
                arc(rects, cx, cy, outer, 6, progress * 60.0F, 360.0, thickness);

                break;
            case 13:
                for (int a = 0; a < 360; a += 30) {
                    // Twelve ticks where every second one, at multiples of 60 degrees, is longer.
                    ray(rects, cx, cy, a, outer * 0.85, outer * (a % 60 == 0 ? 1.4 : 1.15), thickness);
                }

                break;
            default:
                for (int a = 0; a < 360; a += 45) {
                    ray(rects, cx, cy, a + 22, outer * progress, outer * (0.4 + progress), thickness);
                }

                break;
        }
    }

    /**
     * Shapes centre on cx, cy. gap is the inner radius and gap + length the outer one; size is the
     * outer radius but at least 3 so small settings still draw visibly.
     */
    private static void shape(final List<int[]> rects, final int style, final float cx, final float cy, final int gap, final int length, final int thickness) {
        double inner = gap;
        double outer = gap + length;
        double size = Math.max(3, gap + length);
        switch (style) {
            case 4:
                for (int a = 45; a < 360; a += 90) {
                    ray(rects, cx, cy, a, inner, outer, thickness);
                }

                break;
            case 5:
                for (int sx = -1; sx <= 1; sx += 2) {
                    for (int sy = -1; sy <= 1; sy += 2) {
                        // Each of the four corners gets two strokes of 0.55 × size running from
                        // the corner toward its neighbours, forming corner brackets.
                        line(rects, cx, cy, sx * size, sy * size, sx * size * 0.45, sy * size, thickness);
                        line(rects, cx, cy, sx * size, sy * size, sx * size, sy * size * 0.45, thickness);
                    }
                }

                break;
            case 6:
                arc(rects, cx, cy, size, 3, -90.0, 360.0, thickness);

                break;
            case 7:
                arc(rects, cx, cy, size, 4, -90.0, 360.0, thickness);

                break;
            case 8:
                // A chevron whose tip sits inner pixels below the centre and whose arms rise
                // outward.
                line(rects, cx, cy, 0.0, inner, -size, inner + size * 0.7, thickness);
                line(rects, cx, cy, 0.0, inner, size, inner + size * 0.7, thickness);

                break;
            case 9:
                // Three spokes 120 degrees apart, one pointing straight up.
                for (int a = -90; a < 270; a += 120) {
                    ray(rects, cx, cy, a, inner, outer, thickness);
                }

                break;
            case 10:
                arc(rects, cx, cy, size, 40, 0.0, 360.0, thickness);
                for (int a = 0; a < 360; a += 90) {
                    ray(rects, cx, cy, a, size * 0.6, size * 1.45, thickness);
                }

                break;
            case 11:
                for (int sx = -1; sx <= 1; sx += 2) {
                    // Both sides get a vertical stroke plus short top and bottom serifs, forming
                    // square brackets.
                    line(rects, cx, cy, sx * size, -size, sx * size, size, thickness);
                    line(rects, cx, cy, sx * size, -size, sx * size * 0.55, -size, thickness);
                    line(rects, cx, cy, sx * size, size, sx * size * 0.55, size, thickness);
                }

                break;
            case 12:
                // Five-pointed star: alternate outer and inner radius every 36 degrees.
                for (int k = 0; k < 10; k++) {
                    // Even steps run from an outer point to an inner notch and odd steps back out.
                    // Ten 36-degree steps starting at -90 give a star pointing up.
                    double from = Math.toRadians(-90 + k * 36);
                    double to = Math.toRadians(-54 + k * 36);
                    double r0 = k % 2 == 0 ? size : size * 0.45;
                    double r1 = k % 2 == 0 ? size * 0.45 : size;
                    line(rects, cx, cy, Math.cos(from) * r0, Math.sin(from) * r0, Math.cos(to) * r1, Math.sin(to) * r1, thickness);
                }

                break;
            case 13:
                arc(rects, cx, cy, size, 6, 0.0, 360.0, thickness);

                break;
            case 14:
                for (int a = -90; a < 270; a += 60) {
                    // Six spokes each carry a pair of ±35 degree barbs at 0.65 of the radius.
                    ray(rects, cx, cy, a, inner, size, thickness);
                    double tx = Math.cos(Math.toRadians(a)) * size * 0.65;
                    double ty = Math.sin(Math.toRadians(a)) * size * 0.65;
                    for (int wing = -35; wing <= 35; wing += 70) {
                        line(rects, cx, cy, tx, ty, tx + Math.cos(Math.toRadians(a + wing)) * size * 0.3, ty + Math.sin(Math.toRadians(a + wing)) * size * 0.3, thickness);
                    }
                }

                break;
            default:
                for (int a = 20; a < 360; a += 90) {
                    // Unknown styles fall back to four 50-degree arcs with 40-degree gaps,
                    // starting at 20 degrees.
                    arc(rects, cx, cy, size, 10, a, 50.0, thickness);
                }

                break;
        }
    }

    /**
     * Splits the sweep, starting at from degrees, into steps straight chords. Few steps give
     * polygons and many give a smooth circle. Coordinates passed to line are relative to cx, cy.
     */
    private static void arc(final List<int[]> rects, final float cx, final float cy, final double radius, final int steps, final double from, final double sweep, final int thickness) {
        for (int i = 0; i < steps; i++) {
            double a0 = Math.toRadians(from + sweep * i / steps);
            double a1 = Math.toRadians(from + sweep * (i + 1) / steps);
            line(rects, cx, cy, Math.cos(a0) * radius, Math.sin(a0) * radius, Math.cos(a1) * radius, Math.sin(a1) * radius, thickness);
        }
    }

    /**
     * angle is in degrees, with 0 pointing right and 90 pointing down on screen. The stroke runs
     * from distance r0 to r1 along that direction.
     */
    private static void ray(final List<int[]> rects, final float cx, final float cy, final double angle, final double r0, final double r1, final int thickness) {
        double a = Math.toRadians(angle);
        double x = Math.cos(a);
        double y = Math.sin(a);
        line(rects, cx, cy, x * r0, y * r0, x * r1, y * r1, thickness);
    }

    // Approximates a line by square dabs spaced about one pixel apart.
    private static void line(final List<int[]> rects, final float cx, final float cy, final double x0, final double y0, final double x1, final double y1, final int thickness) {
        // One dab per pixel of length, plus one so both endpoints are covered. For example, a
        // length of 4.2 gives 5 steps and 6 dabs; a zero-length line still draws 2 overlapping
        // dabs.
        int sx = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0));
        int steps = Math.max(1, sx);
        for (int i = 0; i <= steps; i++) {
            // The dab is centred on the point by subtracting half the thickness. The 0.001 bias
            // keeps values landing exactly on an integer from flooring one pixel lower through
            // rounding error.
            int px = (int) Math.floor(cx + x0 + (x1 - x0) * i / steps - thickness / 2.0 + 0.001);
            int py = (int) Math.floor(cy + y0 + (y1 - y0) * i / steps - thickness / 2.0 + 0.001);
            rects.add(new int[] {px, py, px + thickness, py + thickness});
        }
    }

    /**
     * Draws the built-in attack indicator sprites below the centre. A full bar is hidden when
     * cooldownHide is on and not in preview, unless the critical sprite applies.
     */
    private static void vanillaIndicator(final class_332 graphics, final float cx, final float cy, final float scale, final float progress) {
        class_310 minecraft = class_310.method_1551();
        boolean critical = false;
        if (!preview && progress >= 1.0F && minecraft.field_1692 instanceof class_1309 living) {
            // Critical requires full progress outside preview, a living field_1692 whose
            // method_5805 is true and that passes visible, and method_7279 above 5.
            critical = living.method_5805() && visible(living) && minecraft.field_1724.method_7279() > 5.0F;
        }

        if (progress >= 1.0F && !critical && Crosshair.INSTANCE.cooldownHide.value && !preview) {
            return;
        }

        float guiScale = Math.max(1, minecraft.method_22683().method_4495());
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(1.0F / guiScale, 1.0F / guiScale);
        // Places the 16-pixel sprite half its width left of the centre and 9 units below it, after
        // which the scale makes sprite units follow the screen scale.
        graphics.method_51448().translate(Math.round(cx - 8.0F * scale), Math.round(cy + 9.0F * scale));
        graphics.method_51448().scale(scale, scale);
        if (critical) {
            graphics.method_52706(class_10799.field_56890, FULL, 0, 0, 16, 16);
        } else {
            graphics.method_52706(class_10799.field_56890, BACK, 0, 0, 16, 4);
            // The progress strip is clipped to (int)(progress × 17) pixels. For example, 0.5 gives
            // 8.
            graphics.method_70846(class_10799.field_56890, PROGRESS, 16, 4, 0, 0, 0, 0, (int) (progress * 17.0F), 4);
        }

        graphics.method_51448().popMatrix();
    }

    /**
     * Same test as visibleTarget, applied directly to a living entity.
     */
    private static boolean visible(final class_1309 entity) {
        if (!entity.method_5767()) {
            return true;
        }
        for (class_1304 slot : new class_1304[] {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166, class_1304.field_48824}) {
            if (!entity.method_6118(slot).method_7960()) {
                return true;
            }
        }
        return false;
    }

    private static void cooldown(final class_332 graphics, final float cx, final float cy, final float scale, final float progress) {
        Crosshair crosshair = Crosshair.INSTANCE;
        // Clamps progress to 0..1, which also absorbs the preview's overshoot past 1.
        float value = Math.max(0.0F, Math.min(1.0F, progress));
        // Style 6 delegates entirely to the sprite indicator, including its own hide rule.
        if (crosshair.cooldownStyle.index == 6) {
            vanillaIndicator(graphics, cx, cy, scale, value);
            return;
        }

        if (value >= 1.0F && crosshair.cooldownHide.value && !preview) {
            return;
        }

        // Without stages it uses the crosshair colour at full alpha. With stages it switches
        // colour at 33, 66 and 100 percent.
        int color = !crosshair.cooldownStages.value ? 0xFF000000 | crosshair.rgb(crosshair.color.index) : value >= 1.0F ? 0xFF45E07A : value >= 0.66F ? 0xFF4B8CFF : value >= 0.33F ? 0xFFFFD23F : 0xFFFF4B4B;
        int radius = Math.round((float) crosshair.cooldownSize.value * scale);
        int depth = Math.max(2, Math.round(2.0F * scale));
        int track = 0x90000000;
        int x = Math.round(cx);
        int y = Math.round(cy);
        // Places the gauge 4 units beyond the arm tips. For example, size 10 and gap 3 at scale 2
        // gives (10+3+4) × 2 = 34 pixels.
        int distance = Math.round(((float) (crosshair.size.value + crosshair.gap.value) + 4.0F) * scale);
        float guiScale = Math.max(1, class_310.method_1551().method_22683().method_4495());
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(1.0F / guiScale, 1.0F / guiScale);
        switch (crosshair.cooldownStyle.index) {
            case 0:
            case 1:
                // Style 0 sits below the crosshair and style 1 above it, offset by the bar's depth
                // so its far edge lies at the same distance.
                int top = crosshair.cooldownStyle.index == 0 ? y + distance : y - distance - depth;
                graphics.method_25294(x - radius, top, x + radius, top + depth, track);
                graphics.method_25294(x - radius, top, x - radius + Math.round(radius * 2 * value), top + depth, color);

                break;
            case 2:
                graphics.method_25294(x + distance, y - radius, x + distance + depth, y + radius, track);
                // Vertical bar to the right that fills upward from its bottom edge.
                graphics.method_25294(x + distance, y + radius - Math.round(radius * 2 * value), x + distance + depth, y + radius, color);

                break;
            case 3:
            case 4:
                boolean reverse = crosshair.cooldownStyle.index == 4;
                for (int i = 0; i < 90; i++) {
                    float t = i / 90.0F;
                    // Style 3 walks a full circle clockwise from the top. Style 4 sweeps 0.6π from
                    // 0.8π down to 0.2π, an arc along the lower side. Dots before the progress
                    // point take the fill colour.
                    double angle = reverse ? Math.PI * (0.8 - 0.6 * t) : -Math.PI / 2.0 + Math.PI * 2.0 * t;
                    int px = x + (int) Math.round(Math.cos(angle) * radius) - depth / 2;
                    int py = y + (int) Math.round(Math.sin(angle) * radius) - depth / 2;
                    graphics.method_25294(px, py, px + depth, py + depth, t < value ? color : track);
                }

                break;
            default:
                int width = Math.max(2, radius * 2 / 7);
                for (int i = 0; i < 5; i++) {
                    // Five segments of width radius × 2/7 with depth-sized spacing; the count lit
                    // is floor(value × 5), so 0.5 lights 2 and only 1.0 lights all 5.
                    graphics.method_25294(x - radius + i * (width + depth), y + distance, x - radius + i * (width + depth) + width, y + distance + depth * 2, i < Math.floor(value * 5.0F) ? color : track);
                }

                break;
        }

        graphics.method_51448().popMatrix();
    }
}
