/*
 * Builds line-and-quad geometry for in-world effects (jump figures, hats, block fills and
 * outlines, hitbox frames, movement trails, target markers and hit bursts) and hands every segment
 * and quad to a Draw sink. Each public method takes a style index and picks a switch branch; an
 * unknown index falls to the default branch. Each branch builds its figure from shared helpers
 * such as polar, ring, face, box, spark and cube. Colour comes either from a Paint sampled at a
 * fraction t along the figure or from a fixed ARGB int. Nothing is cached, so all motion comes
 * from the time, phase or progress arguments of each call. The static quality field is the only
 * shared mutable state, and only ring() reads it.
 */
package com.velratro.module;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Геометрия визуальных эффектов мира.
 *
 * <p>Все фигуры строятся в мировых координатах и выводятся через {@link Draw}.
 * Цвет вдоль фигуры задаёт {@link Paint}.
 */
public final class Shapes {

    /** Цвет 0xAARRGGBB в точке t вдоль фигуры. */
    public interface Paint {
        /**
         * Callers mostly pass t in [0, 1), but several figures sample shifted positions such as i
         * / n + 0.5, so implementations must also accept t up to just under 1.5. The top byte of
         * the result is treated as alpha by withAlpha and by the fade code in hit().
         */
        int at(double t);
    }


    /**
     * Display names for jump(), in the order of its case numbers: entry 0 is the plain ring drawn
     * by the default branch and entry k matches case k.
     */
    public static final String[] JUMP = {
            "Кольцо", "Двойная волна", "Три волны", "Спираль", "Звезда", "Шестиугольник",
            "Квадрат", "Сердце", "Пунктир", "Лучи", "Купол", "Столб колец",
            "Фонтан искр", "Диск", "ДНК"
    };
    /**
     * Names for hat() styles in case order; entry 0 is the cone drawn by the default branch.
     */
    public static final String[] HAT = {
            "Конус", "Широкая соломенная", "Нимб", "Двойной нимб", "Корона",
            "Цилиндр", "Колпак волшебника", "Грибная шляпа", "Купол", "Рожки",
            "Кошачьи уши", "Орбита сфер", "Спираль", "Звезда", "Пропеллер"
    };
    /**
     * Names for blockFill() styles in case order; entry 0 is the solid fill of the default branch.
     */
    public static final String[] BLOCK_FILL = {
            "Сплошная", "Градиент снизу", "Пульс", "Полосы", "Шахматная", "Сетка",
            "Сканер", "Волна", "Кольца", "Крест", "Точки", "Радужные грани",
            "Заполнение снизу", "Спираль", "Уголки"
    };
    /**
     * Names for blockLine() styles in case order; entry 0 is the full outline of the default
     * branch.
     */
    public static final String[] BLOCK_LINE = {
            "Полная", "Уголки", "Двойная", "Пунктир", "Бегущая", "Только верх",
            "Столбы", "Диагонали", "Ромбы на гранях", "Пульсирующая", "Расширяющаяся",
            "Крест внутри", "Орбита", "Скобки", "Звёзды в углах"
    };
    /**
     * Names for hitbox() styles in case order; entry 0 is the plain box of the default branch.
     */
    public static final String[] HITBOX = {
            "Обычная", "Уголки", "Двойная", "Пунктир", "Верх и низ", "Столбы", "Цилиндр",
            "Кольца", "Сфера", "Капсула", "Кристалл", "Пирамида", "Спираль", "Бегущая",
            "Прицельные скобки"
    };
    /**
     * Names for trail() styles in case order; entry 0 is the plain segment of the default branch.
     */
    public static final String[] LINE = {
            "Сплошная", "Штрихи", "Точки", "Импульс", "Спираль", "Двойная спираль",
            "Волна", "Кольца", "Крестики", "Стрелки", "Молния", "Лента", "Двойная",
            "Растущие точки", "Кубики"
    };
    /**
     * Names for marker() styles in case order; entry 0 is the rings-and-cross figure of the
     * default branch.
     */
    public static final String[] MARKER = {
            "Кольца и крест", "Кольцо", "Ромб", "Звезда", "Квадрат", "Крест X",
            "Треугольник", "Шестиугольник", "Прицел", "Спираль", "Куб", "Маяк",
            "Сердце", "Пульс", "Сфера"
    };
    /**
     * Names for hit() styles in case order; entry 0 lands in the empty default branch and draws
     * nothing.
     */
    public static final String[] HIT = {
            "Нет", "Искры", "Кольцо", "Двойное кольцо", "Звёзды", "Сердца", "Крест-вспышка",
            "Спираль вверх", "Сфера", "Кубики", "Молнии", "Лучи", "Орбиты", "Снежинки", "Столб света"
    };

    /**
     * All angles here are radians, so TAU * i / n steps evenly around a circle in n parts.
     */
    private static final double TAU = Math.PI * 2.0;

    // Множитель числа сегментов колец в ring().
    static double quality = 1.0;


    private Shapes() {}

    /** Примитивы отрисовки: отрезок и четырёхугольник. */
    public interface Draw {
        /**
         * Draws one segment from a to b. The colour is passed unchanged, and width comes from the
         * caller, sometimes scaled by the figure.
         */
        void line(class_243 a, class_243 b, int color, float width);
        /**
         * Fills four corners. Several callers repeat a vertex (c, a, b, c or v1, v2, apex, apex)
         * to emit a triangle through the same call.
         */
        void quad(class_243 v1, class_243 v2, class_243 v3, class_243 v4, int color);
    }

    /**
     * Default sink: it passes line colours to class_12180.method_75546 as they are, while quad
     * colours first go through class_12179.method_75539.
     */
    public static final Draw WORLD = new Draw() {
        @Override public void line(final class_243 a, final class_243 b, final int color, final float width) {
            class_12180.method_75546(a, b, color, width);
        }

        @Override public void quad(final class_243 v1, final class_243 v2, final class_243 v3, final class_243 v4, final int color) {
            class_12180.method_75547(v1, v2, v3, v4, class_12179.method_75539(color));
        }
    };


    // ─────────────────────────────────────────────────────────────────────────
    // Прыжок — 15 фигур.

    public static void jump(final Draw draw, final int shape, final class_243 feet, final double radius,
                            final double progress, final double phase, final double height,
                            final Paint paint, final float width, final int segments) {
        // Shared centre for every jump figure: feet offset by (0, height * progress, 0), so the
        // figure climbs in step with progress.
        final class_243 c = feet.method_1031(0.0, height * progress, 0.0);
        switch (shape) {
            case 1 -> { // двойная волна
                // Counter-rotating pair: the inner ring at 0.65 of the radius takes -phase, so the
                // two rings turn in opposite directions as phase grows.
                ring(draw, c, radius, 0.0, segments, phase, paint, width);
                ring(draw, c, radius * 0.65, 0.0, segments, -phase, paint, width);
            }
            case 2 -> { // три волны
                // Each ring is 0.28 of the radius smaller and 0.06 higher than the one before:
                // radii 1.0, 0.72 and 0.44 times radius at heights 0, 0.06 and 0.12.
                for (int i = 0; i < 3; i++)
                    ring(draw, c, radius * (1.0 - i * 0.28), i * 0.06, segments, phase, paint, width);
            }
            case 3 -> { // спираль
                // Uses 2 * segments steps for three full turns (TAU * 3 * u), with the radius
                // growing linearly from 0 at the centre to radius at u = 1. phase * 3 spins the
                // spiral three times as fast as the plain ring.
                for (int i = 0; i < segments * 2; i++) {
                    final double u = (double) i / (segments * 2);
                    final double u2 = (double) (i + 1) / (segments * 2);
                    draw.line(polar(c, phase * 3.0 + TAU * 3.0 * u, radius * u, 0.0),
                            polar(c, phase * 3.0 + TAU * 3.0 * u2, radius * u2, 0.0), paint.at(u), width);
                }
            }
            case 4 -> star(draw, c, radius, radius * 0.45, 5, phase, paint, width); // звезда
            // The 6-segment rings keep exactly six sides because ring() only rescales counts above
            // 8.
            case 5 -> { // шестиугольник
                ring(draw, c, radius, 0.0, 6, phase, paint, width);
                ring(draw, c, radius * 0.6, 0.0, 6, -phase, paint, width);
            }
            case 6 -> { // квадрат (ромбами)
                // The second square is smaller and turned by π/4, so a square and a diamond
                // outline interleave.
                ring(draw, c, radius * 1.2, 0.0, 4, phase, paint, width);
                ring(draw, c, radius * 0.8, 0.0, 4, phase + Math.PI / 4, paint, width);
            }
            case 7 -> { // сердце
                for (int i = 0; i < segments; i++)
                    draw.line(heart(c, TAU * i / segments, radius), heart(c, TAU * (i + 1) / segments, radius),
                            paint.at((double) i / segments), width);
            }
            case 8 -> { // пунктир
                // Sixteen dashes, each covering 0.55 of its 1/16 slot with the rest left as a gap.
                // phase * 2 makes the dashes run around the circle.
                for (int i = 0; i < 16; i++) {
                    final double a = phase * 2 + TAU * i / 16.0;
                    draw.line(polar(c, a, radius, 0.0), polar(c, phase * 2 + TAU * (i + 0.55) / 16.0, radius, 0.0),
                            paint.at(i / 16.0), width);
                }
            }
            case 9 -> { // лучи
                for (int i = 0; i < 18; i++) {
                    final double a = phase + TAU * i / 18.0;
                    draw.line(polar(c, a, radius * 0.55, 0.0), polar(c, a, radius, 0.0),
                            paint.at(i / 18.0), width);
                }
            }
            case 10 -> { // купол
                // Five rings on a cap: at step i the angle is i * 0.30 rad, so i = 0 gives a flat
                // ring of full radius and i = 4 gives about 0.36 * radius at about 0.93 * radius
                // height.
                for (int i = 0; i < 5; i++) {
                    final double r = radius * Math.cos(i * 0.30), hh = radius * Math.sin(i * 0.30);
                    ring(draw, c, r, hh, segments, phase, paint, width);
                }
            }
            case 11 -> { // столб колец
                // Ring heights are i * 0.45 * progress, so the column starts flat and stretches as
                // progress grows. phase * (i + 1) makes each higher ring spin faster.
                for (int i = 0; i < 4; i++)
                    ring(draw, c, radius * 0.5, progress * i * 0.45, segments, phase * (i + 1), paint, width);
            }
            case 12 -> { // фонтан искр
                for (int i = 0; i < 22; i++) {
                    // The lift sin(min(1, progress) * π) is 0 at progress 0 and 1 and peaks at
                    // 0.5. i % 3 scales it by 0.5, 0.8 or 1.1, and i % 4 spreads the radii over
                    // 0.4 to 1.0 of radius.
                    final double a = TAU * i / 22.0 + phase, up = Math.sin(Math.min(1.0, progress) * Math.PI) * (0.5 + (i % 3) * 0.3);
                    spark(draw, polar(c, a, radius * (0.4 + (i % 4) * 0.2), up), 0.05, paint.at(i / 22.0), width);
                }
            }
            case 13 -> { // диск
                for (int i = 0; i < segments; i++) {
                    final int col = paint.at((double) i / segments);
                    final class_243 a = polar(c, TAU * i / segments, radius, 0.0), b = polar(c, TAU * (i + 1) / segments, radius, 0.0);
                    // Each slice is the triangle (c, a, b, c) with its alpha cut to a third by
                    // integer division, so alpha 0xFF becomes 0x55. The rim edge after it keeps
                    // the full colour.
                    draw.quad(c, a, b, c, col & 0x00FFFFFF | (((col >>> 24) / 3) << 24));
                    draw.line(a, b, col, width);
                }
            }
            case 14 -> { // ДНК — две переплетённые волны
                for (int i = 0; i < segments; i++) {
                    // tw swings over 0.02 to 0.38 (0.2 ± 0.18), and the second strand sits at 0.4
                    // - tw, so the two strands mirror each other about height 0.2 and cross
                    // wherever tw is 0.2. tw1 repeats the same formula at the next angle, so
                    // adjacent segments join.
                    final double a = TAU * i / segments, tw = 0.2 + Math.sin(a * 4 + phase * 5) * 0.18;
                    final class_243 p1 = polar(c, a, radius, tw), p2 = polar(c, a, radius, 0.4 - tw);
                    final double a1 = TAU * (i + 1) / segments, tw1 = 0.2 + Math.sin(a1 * 4 + phase * 5) * 0.18;
                    draw.line(p1, polar(c, a1, radius, tw1), paint.at((double) i / segments), width);
                    draw.line(p2, polar(c, a1, radius, 0.4 - tw1), paint.at((double) i / segments + 0.5), width);
                    // Rungs join the two strands on every fourth segment only.
                    if (i % 4 == 0) draw.line(p1, p2, paint.at(0.25), width);
                }
            }
            default -> ring(draw, c, radius, 0.0, segments, phase, paint, width); // кольцо
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Шляпа — 15 стилей над головой.

    public static void hat(final Draw draw, final int style, final class_243 feet, final double radius,
                           final double hatHeight, final int segments, final double phase,
                           final Paint paint, final float width, final int fillAlpha) {
        // Fixed top point at hatHeight, used by the default cone and by the star style.
        final class_243 apex = feet.method_1031(0.0, hatHeight, 0.0);
        switch (style) {
            case 1 -> { // широкая соломенная
                // Wide brim: a cone with a base of 1.45 * radius but its tip only 0.7 * hatHeight
                // up, and eight more spokes than requested, plus a band ring at 0.36 * hatHeight.
                cone(draw, feet, radius * 1.45, feet.method_1031(0.0, hatHeight * 0.7, 0.0), segments + 8, phase, paint, width, fillAlpha);
                ring(draw, feet, radius * 0.7, hatHeight * 0.36, 36, phase, paint, width);
            }
            case 2 -> { // нимб
                ring(draw, feet, radius * 0.7, hatHeight, 40, phase, paint, width);
                ring(draw, feet, radius * 0.55, hatHeight, 40, phase, paint, width);
            }
            case 3 -> { // двойной нимб
                // The two halos sit at different heights and turn in opposite directions through
                // -phase.
                ring(draw, feet, radius * 0.75, hatHeight * 0.6, 40, phase, paint, width);
                ring(draw, feet, radius * 0.45, hatHeight * 1.3, 40, -phase, paint, width);
            }
            case 4 -> { // корона
                // Uses at least five teeth; segments = 24 gives 12. Each tooth rises from the band
                // top (0.3 * hatHeight) at angle a to a tip half a step along at full height and
                // falls back at the next angle. A post joins the band base to its top, and a small
                // spark marks each tip.
                final int n = Math.max(5, segments / 2);
                final double r = radius * 0.6;
                ring(draw, feet, r, 0.0, 32, phase, paint, width);
                for (int i = 0; i < n; i++) {
                    final double a = phase + TAU * i / n, mid = a + Math.PI / n, next = a + TAU / n;
                    final class_243 tip = polar(feet, mid, r, hatHeight);
                    final int col = paint.at((double) i / n);
                    draw.line(polar(feet, a, r, hatHeight * 0.3), tip, col, width);
                    draw.line(tip, polar(feet, next, r, hatHeight * 0.3), col, width);
                    draw.line(polar(feet, a, r, 0.0), polar(feet, a, r, hatHeight * 0.3), col, width);
                    spark(draw, tip, 0.025, paint.at((double) i / n + 0.5), width);
                }
            }
            case 5 -> { // цилиндр
                final double r = radius * 0.5;
                // Top and bottom rings at 0 and 1.6 * hatHeight, joined below by `segments`
                // vertical walls. The brim ring is wider, at 0.95 * radius.
                for (double h : new double[]{0.0, hatHeight * 1.6})
                    ring(draw, feet, r, h, 32, phase, paint, width);
                ring(draw, feet, radius * 0.95, 0.0, 40, phase, paint, width);
                for (int i = 0; i < segments; i++)
                    draw.line(polar(feet, phase + TAU * i / segments, r, 0.0),
                            polar(feet, phase + TAU * i / segments, r, hatHeight * 1.6), paint.at((double) i / segments), width);
            }
            case 6 -> { // колпак волшебника
                // The cone tip is at 1.5 * hatHeight. The bobble hangs at 1.9 * hatHeight and
                // circles at 0.55 * radius as phase turns, tied to the tip by one line.
                final class_243 tipPos = feet.method_1031(0.0, hatHeight * 1.5, 0.0);
                final class_243 bubble = polar(feet, phase, radius * 0.55, hatHeight * 1.9);
                ring(draw, feet, radius, 0.0, 40, phase, paint, width);
                cone(draw, feet, radius * 0.55, tipPos, segments, phase, paint, width, fillAlpha);
                draw.line(tipPos, bubble, paint.at(0.5), width);
                spark(draw, bubble, 0.08, paint.at(0.0), width);
            }
            case 7 -> { // грибная шляпа
                // Five cap rings at angles 0 to 1.36 rad (i * 0.34), with heights stretched by
                // 1.2, then seven spots at 0.75 * radius sampled with an offset of half the
                // palette.
                for (int i = 0; i <= 4; i++)
                    ring(draw, feet, radius * Math.cos(i * 0.34), hatHeight * Math.sin(i * 0.34) * 1.2, 36, phase, paint, width);
                for (int i = 0; i < 7; i++) {
                    final double a = phase + TAU * i / 7.0;
                    spark(draw, polar(feet, a, radius * 0.75, hatHeight * 0.75), 0.05, paint.at(i / 7.0 + 0.5), width);
                }
            }
            case 8 -> { // купол
                // Each meridian climbs six steps of π/12, a quarter turn in all. It goes from 0.75
                // * radius at the base to radius 0 at 1.4 * hatHeight, closed by one base ring.
                for (int meridian = 0; meridian < segments; meridian++) {
                    final double a = phase + TAU * meridian / segments;
                    for (int i = 0; i < 6; i++) {
                        final double h0 = hatHeight * Math.sin(i * Math.PI / 12.0) * 1.4;
                        final double r0 = radius * 0.75 * Math.cos(i * Math.PI / 12.0);
                        final double h1 = hatHeight * Math.sin((i + 1) * Math.PI / 12.0) * 1.4;
                        final double r1 = radius * 0.75 * Math.cos((i + 1) * Math.PI / 12.0);
                        draw.line(polar(feet, a, r0, h0), polar(feet, a, r1, h1), paint.at((double) meridian / segments), width);
                    }
                }
                ring(draw, feet, radius * 0.75, 0.0, 36, phase, paint, width);
            }
            case 9 -> { // рожки — изогнутые, сужающиеся к концу
                for (int h = 0; h < 2; h++) {
                    // The two horns are π apart, so they stand on opposite sides and turn together
                    // with phase.
                    final double ha = phase + h * Math.PI; // два рожка с одной палитрой
                    class_243 prev = polar(feet, ha, radius * 0.35, 0.0);
                    for (int i = 1; i <= 8; i++) {
                        // The radius bulges by 0.45 * sin(2.4 t), ending near 0.65 * radius at t =
                        // 1. The stroke width tapers through (1.8 - t) from 1.675 times width down
                        // to 0.8 times width.
                        final double t = i / 8.0, r = radius * (0.35 + 0.45 * Math.sin(t * 2.4)), hh = hatHeight * 1.4 * t;
                        final class_243 next = polar(feet, ha, r, hh);
                        draw.line(prev, next, paint.at(t), width * (float) (1.8 - t));
                        prev = next;
                    }
                }
            }
            case 10 -> { // кошачьи уши
                // side takes only -1 and +1, placing the ears at phase ± π/2, each a triangle with
                // base corners 0.55 rad to either side.
                for (int side = -1; side <= 1; side += 2) {
                    final double a = phase + side * Math.PI / 2.0;
                    final class_243 tip = polar(feet, a, radius * 0.55, hatHeight), l = polar(feet, a - 0.55, radius * 0.45, 0.0), rg = polar(feet, a + 0.55, radius * 0.45, 0.0);
                    draw.line(l, tip, paint.at(0.0), width);
                    draw.line(tip, rg, paint.at(0.33), width);
                    draw.line(rg, l, paint.at(0.66), width);
                    // The fill alpha never drops below 60, so the ear stays visible even when
                    // fillAlpha is 0.
                    draw.quad(l, tip, rg, l, paint.at(0.5) & 0x00FFFFFF | (Math.max(60, fillAlpha) << 24));
                }
            }
            case 11 -> { // орбита мини-сфер
                // Uses at least three spheres, drawn as small cubes that bob by sin(phase * 4 + i)
                // * 0.05. The orbit ring overrides the alpha to 0x50 through a wrapping Paint.
                final int spheres = Math.max(3, segments / 4);
                ring(draw, feet, radius, hatHeight * 0.4, 48, phase, t -> (paint.at(t) & 0x00FFFFFF) | 0x50000000, width);
                for (int i = 0; i < spheres; i++)
                    cube(draw, polar(feet, phase * 3 + TAU * i / spheres, radius, hatHeight * 0.4 + Math.sin(phase * 4 + i) * 0.05),
                            0.05, paint.at((double) i / spheres), width);
            }
            case 12 -> { // спираль
                // Eighty steps make four turns, while the radius shrinks linearly to 0 and the
                // height climbs to 1.5 * hatHeight.
                for (int i = 0; i < 80; i++) {
                    final double u = i / 80.0, a = TAU * u * 4 + phase * 3;
                    draw.line(polar(feet, a, radius * (1 - u), hatHeight * u * 1.5),
                            polar(feet, TAU * (i + 1) / 80.0 * 4 + phase * 3, radius * (1 - (i + 1) / 80.0), hatHeight * ((i + 1) / 80.0) * 1.5),
                            paint.at(u), width);
                }
            }
            case 13 -> { // звезда
                final double r = radius * 0.55;
                // The star stands in a vertical plane turned about the vertical axis by phase.
                // sin(angle) * rr is split by cos(phase) and sin(phase) into the two horizontal
                // coordinates, and cos(angle) * rr goes up, so i = 0 puts the first outer point
                // straight above apex. Points alternate between r and 0.45 * r.
                for (int i = 0; i < 10; i++) {
                    final double a0 = Math.PI * i / 5.0, a1 = Math.PI * (i + 1) / 5.0;
                    final double rr0 = i % 2 == 0 ? r : r * 0.45, rr1 = i % 2 == 0 ? r * 0.45 : r;
                    draw.line(apex.method_1031(Math.sin(a0) * rr0 * Math.cos(phase), Math.cos(a0) * rr0, Math.sin(a0) * rr0 * Math.sin(phase)),
                            apex.method_1031(Math.sin(a1) * rr1 * Math.cos(phase), Math.cos(a1) * rr1, Math.sin(a1) * rr1 * Math.sin(phase)),
                            paint.at(i / 10.0), width);
                }
            }
            case 14 -> { // пропеллер — вращающийся вентилятор
                final class_243 hub = feet.method_1031(0.0, hatHeight * 0.8, 0.0);
                draw.line(feet, hub, paint.at(0.0), width);
                ring(draw, feet, radius * 0.45, 0.0, 24, 0.0, paint, width);
                for (int i = 0; i < 3; i++) {
                    // phase * 12 spins the three blades far faster than the other hats. Each blade
                    // is a triangle spanning ±0.22 rad, with a fill alpha of at least 90.
                    final double a = phase * 12.0 + TAU * i / 3.0;
                    final class_243 t0 = polar(hub, a - 0.22, radius, 0.0), t1 = polar(hub, a + 0.22, radius, 0.0);
                    final int col = paint.at(i / 3.0);
                    draw.quad(hub, t0, t1, hub, col & 0x00FFFFFF | (Math.max(90, fillAlpha) << 24));
                    draw.line(hub, t0, col, width);
                    draw.line(t0, t1, col, width);
                    draw.line(t1, hub, col, width);
                }
            }
            default -> { // конус
                // Default cone, with two bands at 1/3 and 2/3 of hatHeight whose radii of 0.72 and
                // 0.43 follow its slope.
                cone(draw, feet, radius, apex, segments, phase, paint, width, fillAlpha);
                ring(draw, feet, radius * 0.72, hatHeight / 3.0, 36, phase, paint, width);
                ring(draw, feet, radius * 0.43, hatHeight * 2.0 / 3.0, 36, phase, paint, width);
            }
        }
    }

    /**
     * Draws a 36-segment base ring and `segments` spokes to apex. Only when fillAlpha > 0 it adds
     * 24 side quads, each a triangle through the repeated apex; the fill count stays 24 whatever
     * `segments` is.
     */
    private static void cone(final Draw draw, final class_243 feet, final double radius,
                             final class_243 apex, final int segments, final double phase, final Paint paint,
                             final float width, final int fillAlpha) {
        ring(draw, feet, radius, 0.0, 36, phase, paint, width);
        for (int i = 0; i < segments; i++)
            draw.line(polar(feet, phase + TAU * i / segments, radius, 0.0), apex, paint.at((double) i / segments), width);
        if (fillAlpha <= 0) return;
        // Полупрозрачная заливка боковой поверхности.
        for (int i = 0; i < 24; i++) {
            final double a0 = phase + TAU * i / 24.0, a1 = phase + TAU * (i + 1) / 24.0;
            draw.quad(polar(feet, a0, radius, 0.0), polar(feet, a1, radius, 0.0), apex, apex,
                    paint.at(i / 24.0) & 0x00FFFFFF | (fillAlpha << 24));
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Заливка блока — 15 стилей. u,v ∈ [0,1] в пределах грани.

    private static class_243 face(final class_238 box, final int f, final double u, final double v) {
        // Maps face f and local (u, v) to a point on box. Faces 0 to 3 are the sides, walking
        // around so that u = 1 on face f meets u = 0 on face f + 1 (face 3 wraps to 0), with v
        // running from field_1322 to field_1325. Face 4 lies at field_1325 and face 5 (the
        // default) at field_1322, where v runs across the third coordinate. Values outside [0, 1]
        // extend past the box.
        final double x = box.field_1323 + (box.field_1320 - box.field_1323) * u, y = box.field_1322 + (box.field_1325 - box.field_1322) * v;
        return switch (f) {
            case 0 -> new class_243(x, y, box.field_1324); case 1 -> new class_243(box.field_1320, y, box.field_1324 - (box.field_1324 - box.field_1321) * u);
            case 2 -> new class_243(box.field_1320 - (box.field_1320 - box.field_1323) * u, y, box.field_1321); case 3 -> new class_243(box.field_1323, y, box.field_1321 + (box.field_1324 - box.field_1321) * u);
            case 4 -> new class_243(x, box.field_1325, box.field_1324 - (box.field_1324 - box.field_1321) * v);
            default -> new class_243(x, box.field_1322, box.field_1321 + (box.field_1324 - box.field_1321) * v);
        };
    }

    private static void patch(final Draw draw, final class_238 box, final int f, final double u0, final double v0,
                              final double u1, final double v1, final int color) {
        // Lists the corners (u0,v0), (u1,v0), (u1,v1), (u0,v1) in that order around the rectangle,
        // so the quad never twists across itself.
        draw.quad(face(box, f, u0, v0), face(box, f, u1, v0), face(box, f, u1, v1), face(box, f, u0, v1), color);
    }

    private static int withAlpha(final int color, final double alpha) {
        // Keeps the low 24 colour bits and clamps alpha into 0 to 255 before truncating. For
        // example, alpha 300 gives 0xFF and -5 gives 0x00.
        return (color & 0x00FFFFFF) | ((int) Math.max(0.0, Math.min(255.0, alpha)) << 24);
    }

    public static void blockFill(final Draw draw, final int style, final class_238 box, final Paint paint, final int baseAlpha, final double time) {
        for (int f = 0; f < 6; f++) {
            // Each face samples the paint at f / 6, so the six faces step through the palette.
            final int base = withAlpha(paint.at(f / 6.0), baseAlpha);
            switch (style) {
                case 1 -> { // градиент снизу
                    // Six bands per face. On the sides the alpha falls as baseAlpha * (1.5 - 0.25
                    // i), so baseAlpha 100 gives 150 at the bottom band down to 25 at the top.
                    // Face 4 is held at 0.15 and face 5 at 1.5 times baseAlpha.
                    for (int i = 0; i < 6; i++)
                        patch(draw, box, f, 0, i / 6.0, 1, (i + 1) / 6.0,
                                withAlpha(paint.at(i / 6.0), f == 4 ? baseAlpha * 0.15 : f == 5 ? baseAlpha * 1.5 : baseAlpha * (1.5 - i * 0.25)));
                }
                case 2 -> { // пульс
                    // p runs from 0 to 1, so the alpha swings between 0.35 and 1.25 times
                    // baseAlpha.
                    final double p = 0.5 + 0.5 * Math.sin(time * 4.0);
                    patch(draw, box, f, 0, 0, 1, 1, withAlpha(base, baseAlpha * (0.35 + 0.9 * p)));
                }
                case 3 -> { // полосы
                    // Steps of two give three stripes at u = 0, 2/6 and 4/6, each 1/6 wide.
                    for (int i = 0; i < 6; i += 2) patch(draw, box, f, i / 6.0, 0, (i + 1) / 6.0, 1, base);
                }
                case 4 -> { // шахматная
                    // Fills the 4×4 cells with (u + v) even: 8 of the 16.
                    for (int u = 0; u < 4; u++) for (int v = 0; v < 4; v++)
                        if ((u + v) % 2 == 0) patch(draw, box, f, u / 4.0, v / 4.0, (u + 1) / 4.0, (v + 1) / 4.0, base);
                }
                case 5 -> { // сетка
                    for (int i = 1; i < 5; i++) {
                        // Four grid lines each way at 1/5 to 4/5, with the alpha raised to 2.5
                        // times baseAlpha and clamped at 255.
                        draw.line(face(box, f, i / 5.0, 0), face(box, f, i / 5.0, 1), withAlpha(base, baseAlpha * 2.5), 1f);
                        draw.line(face(box, f, 0, i / 5.0), face(box, f, 1, i / 5.0), withAlpha(base, baseAlpha * 2.5), 1f);
                    }
                }
                case 6 -> { // сканер
                    // The band centre y moves between 0 and 1; the band is clamped at both face
                    // edges, so it narrows near the top and bottom.
                    final double y = 0.5 + 0.5 * Math.sin(time * 2.2);
                    if (f < 4) {
                        // Полоса сканера на боковой грани и яркая линия по её центру.
                        patch(draw, box, f, 0, Math.max(0, y - 0.1), 1, Math.min(1, y + 0.1), withAlpha(base, baseAlpha * 2));
                        draw.line(face(box, f, 0, y), face(box, f, 1, y), withAlpha(base, 255), 2f);
                    }
                }
                case 7 -> { // волна
                    for (int u = 0; u < 8; u++) {
                        // Column heights vary between 0.2 and 0.8 of the face. The top face (f =
                        // 4) is always filled fully but at 0.3 alpha.
                        final double h = 0.5 + 0.3 * Math.sin(time * 3.0 + u * 0.8 + f * 2);
                        patch(draw, box, f, u / 8.0, 0, (u + 1) / 8.0, f < 4 ? h : 1.0, f == 4 ? withAlpha(base, baseAlpha * 0.3) : base);
                    }
                }
                case 8 -> { // кольца
                    for (int ring = 1; ring <= 3; ring++) {
                        // Radii cycle through [0, 0.5) of the face. At time 0 the rings are 0.167,
                        // 0.333 and 0 (1 % 1), and then each grows and wraps to 0.
                        final double r = ((ring / 3.0 + time * 0.35) % 1.0) * 0.5;
                        for (int i = 0; i < 20; i++)
                            draw.line(face(box, f, 0.5 + Math.cos(TAU * i / 20) * r, 0.5 + Math.sin(TAU * i / 20) * r),
                                    face(box, f, 0.5 + Math.cos(TAU * (i + 1) / 20) * r, 0.5 + Math.sin(TAU * (i + 1) / 20) * r),
                                    withAlpha(base, baseAlpha * 3), 2f);
                    }
                }
                case 9 -> { // крест
                    // The horizontal bar is split around the 0.42 to 0.58 strip, so the centre
                    // square, already covered by the vertical bar, is not filled twice.
                    patch(draw, box, f, 0.42, 0, 0.58, 1, base);
                    patch(draw, box, f, 0, 0.42, 0.42, 0.58, base);
                    patch(draw, box, f, 0.58, 0.42, 1, 0.58, base);
                }
                case 10 -> { // точки
                    for (int u = 0; u < 4; u++) for (int v = 0; v < 4; v++)
                        patch(draw, box, f, (u + 0.35) / 4, (v + 0.35) / 4, (u + 0.65) / 4, (v + 0.65) / 4, withAlpha(base, baseAlpha * 2));
                }
                case 11 -> // радужные грани
                    patch(draw, box, f, 0, 0, 1, 1, WorldVisuals.hue((float) (time * 0.2 + f / 6.0), Math.min(255, baseAlpha)));
                case 12 -> { // заполнение снизу
                    // The level cycles from 0 to 1 every 2 time units.
                    final double fill = (time * 0.5) % 1.0;
                    if (f < 4) {
                        // Боковые грани заполняются снизу до текущего уровня.
                        patch(draw, box, f, 0, 0, 1, fill, base);
                    }
                    if (f == 5) patch(draw, box, f, 0, 0, 1, 1, base); // пол
                }
                case 13 -> { // спираль
                    for (int i = 0; i < 40; i++) {
                        // Forty steps, with the radius growing to 0.5 of the face and the angle
                        // turning 0.55 rad per step while rotating at 3 rad per time unit.
                        final double u0 = i / 40.0 * 0.5, u1 = (i + 1) / 40.0 * 0.5, a0 = i * 0.55 + time * 3, a1 = (i + 1) * 0.55 + time * 3;
                        draw.line(face(box, f, 0.5 + Math.cos(a0) * u0, 0.5 + Math.sin(a0) * u0),
                                face(box, f, 0.5 + Math.cos(a1) * u1, 0.5 + Math.sin(a1) * u1), withAlpha(base, baseAlpha * 3), 2f);
                    }
                }
                case 14 -> { // уголки
                    // Four 0.28 squares, since 0.72 + 0.28 reaches the far edge exactly.
                    for (final double u : new double[]{0, 0.72}) for (final double v : new double[]{0, 0.72})
                        patch(draw, box, f, u, v, u + 0.28, v + 0.28, base);
                }
                default -> patch(draw, box, f, 0, 0, 1, 1, base); // сплошная
            }
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Каркас блока — 15 стилей.

    private static void corners(final Draw draw, final class_238 box, final Paint paint, final float width, final double len) {
        // For each of the 8 corners and each axis bit (1, 2, 4), draws a stub toward the neighbour
        // corner(i ^ axis) covering fraction len of that edge, giving 24 stubs.
        for (int i = 0; i < 8; i++)
            for (int axis = 1; axis <= 4; axis <<= 1) {
                final double t = len;
                draw.line(corner(box, i), lerp(corner(box, i), corner(box, i ^ axis), t), paint.at(i / 8.0), width);
            }
    }

    public static void blockLine(final Draw draw, final int style, final class_238 box, final Paint paint, final float width, final double time) {
        // First paint sample, used as the single colour of the plain box outlines.
        final int c0 = paint.at(0.0);
        switch (style) {
            case 1 -> corners(draw, box, paint, width, 0.25); // уголки
            // Outer box plus a second box from box.method_1014(0.06) at half the palette, with its
            // width scaled to 0.6 but never below 1.
            case 2 -> { box(draw, box, c0, width); box(draw, box.method_1014(0.06), paint.at(0.5), Math.max(1f, width * 0.6f)); }
            case 3 -> dashed(draw, box, paint, width, 0.0); // пунктир
            case 4 -> dashed(draw, box, paint, width, time * 1.5); // бегущая
            case 5 -> { // только верх
                // Face (u, 1) spans the upper edge of each side face, so four lines trace only the
                // top rim.
                for (int i = 0; i < 4; i++) draw.line(face(box, i, 0, 1), face(box, i, 1, 1), paint.at(i / 4.0), width * 1.5f);
            }
            case 6 -> { // столбы
                // v = -0.15 and 1.15 make each corner post reach 15% past the box at both ends.
                for (int i = 0; i < 4; i++) draw.line(face(box, i, 0, -0.15), face(box, i, 0, 1.15), paint.at(i / 4.0), width * 1.4f);
            }
            case 7 -> { // диагонали
                box(draw, box, c0, width);
                // One diagonal per face, from (0,0) to (1,1) in face coordinates, over the full
                // box.
                for (int i = 0; i < 6; i++) draw.line(face(box, i, 0, 0), face(box, i, 1, 1), paint.at(i / 6.0), width);
            }
            case 8 -> { // ромбы на гранях
                for (int f = 0; f < 6; f++) {
                    // Joins the edge midpoints of each face into a diamond.
                    final class_243 t = face(box, f, 0.5, 0), r = face(box, f, 1, 0.5), b = face(box, f, 0.5, 1), l = face(box, f, 0, 0.5);
                    draw.line(t, r, paint.at(f / 6.0), width); draw.line(r, b, paint.at(f / 6.0), width);
                    draw.line(b, l, paint.at(f / 6.0), width); draw.line(l, t, paint.at(f / 6.0), width);
                }
            }
            case 9 -> { // пульсирующая
                // The width multiplier swings between 0.6 and 1.8.
                box(draw, box, c0, width * (float) (0.6 + 1.2 * (0.5 + 0.5 * Math.sin(time * 5.0))));
            }
            case 10 -> { // расширяющаяся
                // p cycles from 0 to 1: the second box comes from method_1014(p * 0.22) while its
                // alpha falls from 255 to 0, then restarts.
                final double p = (time * 0.8) % 1.0; box(draw, box, c0, width); box(draw, box.method_1014(p * 0.22), withAlpha(c0, 255 * (1 - p)), width);
            }
            case 11 -> { // крест внутри
                box(draw, box, c0, width);
                // 7 - i flips all three corner bits, so i = 0..3 gives the four diagonals through
                // the box centre.
                for (int i = 0; i < 4; i++) draw.line(corner(box, i), corner(box, 7 - i), paint.at(i / 4.0), width);
            }
            case 12 -> { // орбита
                box(draw, box, c0, width);
                final class_243 center = box.method_1005();
                // The orbit radius is 0.95 of the extent between field_1323 and field_1320, with
                // three sparks bobbing by ±0.3.
                final double r = (box.field_1320 - box.field_1323) * 0.95;
                for (int i = 0; i < 3; i++)
                    spark(draw, polar(center, time * 3.0 + TAU * i / 3.0, r, Math.sin(time * 2.0 + i) * 0.3), 0.07, paint.at(i / 3.0), width);
                // The guide ring forces alpha 120 through a wrapping Paint.
                ring(draw, center, r, 0.0, 32, 0.0, t -> withAlpha(paint.at(t), 120), 1f);
            }
            case 13 -> { // скобки
                for (int f = 0; f < 4; f++) for (final double u : new double[]{0.04, 0.96}) {
                    // d points inward: +0.2 at the u = 0.04 edge and -0.2 at the u = 0.96 edge, so
                    // each bracket's feet turn toward the face centre.
                    final double d = u < 0.5 ? 0.2 : -0.2;
                    draw.line(face(box, f, u, 0.04), face(box, f, u, 0.96), paint.at(f / 4.0), width);
                    draw.line(face(box, f, u, 0.04), face(box, f, u + d, 0.04), paint.at(f / 4.0), width);
                    draw.line(face(box, f, u, 0.96), face(box, f, u + d, 0.96), paint.at(f / 4.0), width);
                }
            }
            case 14 -> { // звёзды в углах
                // A faint box outline (alpha 130, width 1), with sparks at all eight corners whose
                // size pulses between 0.06 and 0.12.
                box(draw, box, withAlpha(c0, 130), 1f);
                for (int i = 0; i < 8; i++)
                    spark(draw, corner(box, i), 0.09 + 0.03 * Math.sin(time * 4.0 + i), paint.at(i / 8.0), width);
            }
            default -> box(draw, box, c0, width); // полная
        }
    }

    private static class_243 corner(final class_238 box, final int i) {
        // Bit 1 selects field_1323 or field_1320, bit 2 selects field_1322 or field_1325, and bit
        // 4 selects field_1321 or field_1324. So i ^ axis is the neighbour along one axis, and 7 -
        // i is the opposite corner.
        return new class_243((i & 1) == 0 ? box.field_1323 : box.field_1320, (i & 2) == 0 ? box.field_1322 : box.field_1325,
                (i & 4) == 0 ? box.field_1321 : box.field_1324);
    }

    private static class_243 lerp(final class_243 a, final class_243 b, final double t) {
        // Point at fraction t from a toward b, as corners() and dashed() use it along box edges.
        return a.method_1019(b.method_1020(a).method_1021(t));
    }

    private static void box(final Draw draw, final class_238 box, final int color, final float width) {
        for (int i = 0; i < 8; i++)
            for (int axis = 1; axis <= 4; axis <<= 1) {
                // Takes each edge only from its corner with the axis bit clear, so each of the 12
                // edges is drawn once instead of twice.
                if ((i & axis) != 0) continue;
                draw.line(corner(box, i), corner(box, i | axis), color, width);
            }
    }

    private static void dashed(final Draw draw, final class_238 box, final Paint paint, final float width, final double offset) {
        // Counts edges 0 to 11 in drawing order to spread the palette as edge / 12.
        int edge = 0;
        for (int i = 0; i < 8; i++) for (int axis = 1; axis <= 4; axis <<= 1) {
            if ((i & axis) != 0) continue;
            for (int s = -1; s < 4; s++) {
                // Dashes are 0.14 long and start every quarter edge, shifted by the fractional
                // offset. s = -1 covers a dash entering from before the edge start. With offset
                // 0.5, s = -1 yields 0 to 0.015 and s = 3 is clipped from 0.875 to 1. Dashes lying
                // fully outside [0, 1] are skipped.
                final double u = (s + offset % 1.0) / 4.0, e = u + 0.14;
                if (e <= 0 || u >= 1) continue;
                draw.line(lerp(corner(box, i), corner(box, i | axis), Math.max(0, u)),
                        lerp(corner(box, i), corner(box, i | axis), Math.min(1, e)), paint.at(edge / 12.0), width);
            }
            edge++;
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Хитбокс — 15 стилей.

    public static void hitbox(final Draw draw, final int style, final class_238 box, final Paint paint,
                              final float width, final double time) {
        // feet is the centre projected to the field_1322 level of the box. r is 0.65 of the larger
        // horizontal extent, and h is the box height.
        final class_243 center = box.method_1005();
        final class_243 feet = new class_243(center.field_1352, box.field_1322, center.field_1350);
        final double r = Math.max(box.field_1320 - box.field_1323, box.field_1324 - box.field_1321) * 0.65;
        final double h = box.field_1325 - box.field_1322;
        switch (style) {
            case 1 -> corners(draw, box, paint, width, 0.22);
            case 2 -> { box(draw, box, paint.at(0), width); box(draw, box.method_1014(0.07), paint.at(0.5), Math.max(1f, width * 0.6f)); }
            // Uses time itself as the dash offset, so the dashes crawl along every edge.
            case 3 -> dashed(draw, box, paint, width, time);
            case 4 -> {
                for (int i = 0; i < 4; i++) {
                    // Bottom and top rims of the four sides.
                    draw.line(face(box, i, 0, 0), face(box, i, 1, 0), paint.at(i / 4.0), width);
                    draw.line(face(box, i, 0, 1), face(box, i, 1, 1), paint.at(i / 4.0), width);
                }
            }
            case 5 -> {
                // Only the u = 0 edge of each side face, giving the four vertical corner posts.
                for (int i = 0; i < 4; i++) draw.line(face(box, i, 0, 0), face(box, i, 0, 1), paint.at(i / 4.0), width * 1.4f);
            }
            case 6 -> {
                ring(draw, feet, r, 0.0, 28, 0.0, paint, width); ring(draw, feet, r, h, 28, 0.0, paint, width);
                // Eight vertical struts between the two rings, rotating with time.
                for (int i = 0; i < 8; i++) draw.line(polar(feet, time + TAU * i / 8.0, r, 0.0), polar(feet, time + TAU * i / 8.0, r, h), paint.at(i / 8.0), width);
            }
            // Four rings evenly spaced in height that climb with time and wrap back to the bottom.
            case 7 -> { for (int i = 0; i < 4; i++) ring(draw, feet, r, h * (((i / 4.0 + time * 0.25) % 1.0)), 28, 0.0, paint, width); }
            case 8 -> {
                // Seven latitude rings at angles -1.26 to 1.26 rad around the centre. span takes
                // the larger of r and 0.52 * h, so tall boxes get a sphere that reaches their
                // height.
                final double span = Math.max(r, h * 0.52);
                for (int i = -3; i <= 3; i++) ring(draw, center, span * Math.cos(i * 0.42), span * Math.sin(i * 0.42), 28, time, paint, width);
            }
            case 9 -> { // капсула
                // The straight part is h - 2r, clamped at 0 for squat boxes. With h = 1.8 and r =
                // 0.39 it is 1.02, and the lower cap's centre sits r above the bottom.
                final double cyl = Math.max(0, h - r * 2);
                final double y0 = box.field_1322 + r;
                final class_243 base = new class_243(center.field_1352, y0, center.field_1350);
                for (int s = 0; s < 6; s++) {
                    final double a = time + TAU * s / 6.0;
                    draw.line(polar(base, a, r, 0), polar(base, a, r, cyl), paint.at(s / 6.0), width);
                    // Five steps of π/10 sweep each meridian through a quarter circle on both
                    // caps, going up from the top of the cylinder and down from the base.
                    for (int i = 0; i < 5; i++) {
                        final double qa0 = i * Math.PI / 10.0, qa1 = (i + 1) * Math.PI / 10.0;
                        draw.line(polar(base, a, r * Math.cos(qa0), cyl + r * Math.sin(qa0)),
                                polar(base, a, r * Math.cos(qa1), cyl + r * Math.sin(qa1)), paint.at(s / 6.0), width);
                        draw.line(polar(base, a, r * Math.cos(qa0), -r * Math.sin(qa0)),
                                polar(base, a, r * Math.cos(qa1), -r * Math.sin(qa1)), paint.at(s / 6.0), width);
                    }
                }
                ring(draw, base, r, 0, 28, 0, paint, width); ring(draw, base, r, cyl, 28, 0, paint, width);
            }
            case 10 -> { // кристалл
                // Four rotating rim points at the centre height, each joined to a top point 8% of
                // h above the box and a bottom point 2% below.
                final class_243 top = new class_243(center.field_1352, box.field_1325 + h * 0.08, center.field_1350);
                final class_243 bottom = new class_243(center.field_1352, box.field_1322 - h * 0.02, center.field_1350);
                for (int i = 0; i < 4; i++) {
                    final class_243 a = polar(center, time + TAU * i / 4.0, r * 1.15, 0.0);
                    draw.line(a, polar(center, time + TAU * (i + 1) / 4.0, r * 1.15, 0.0), paint.at(i / 4.0), width);
                    draw.line(a, top, paint.at(i / 4.0), width); draw.line(a, bottom, paint.at(i / 4.0), width);
                }
            }
            case 11 -> { // пирамида
                final class_243 apex = new class_243(center.field_1352, box.field_1325, center.field_1350);
                for (int i = 0; i < 4; i++) {
                    // The base square is rotated by time, with corners at 1.3 * r from the feet
                    // point.
                    final class_243 a = polar(feet, time + TAU * i / 4.0, r * 1.3, 0.0);
                    draw.line(a, polar(feet, time + TAU * (i + 1) / 4.0, r * 1.3, 0.0), paint.at(i / 4.0), width);
                    draw.line(a, apex, paint.at(i / 4.0), width);
                }
            }
            case 12 -> { // спираль
                // Ninety steps make four turns from the bottom to the full height at constant
                // radius r.
                for (int i = 0; i < 90; i++) {
                    final double u0 = i / 90.0, u1 = (i + 1) / 90.0;
                    draw.line(polar(feet, TAU * u0 * 4 + time * 3, r, h * u0), polar(feet, TAU * u1 * 4 + time * 3, r, h * u1), paint.at(u0), width);
                }
            }
            case 13 -> { // бегущая
                // A faint outline (alpha 70, width 1) under dashes that move at twice the speed
                // and 1.3 times the width.
                box(draw, box, withAlpha(paint.at(0), 70), 1f);
                dashed(draw, box, paint, width * 1.3f, time * 2.0);
            }
            case 14 -> { // прицельные скобки
                // Corner stubs on a box grown by between 0 and 0.08 through method_1014, so the
                // brackets breathe, with a spark at the centre.
                corners(draw, box.method_1014(0.04 + 0.04 * Math.sin(time * 4.0)), paint, width * 1.3f, 0.16);
                spark(draw, center, 0.08, paint.at(0.5), width);
            }
            default -> box(draw, box, paint.at(0), width);
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // След — 15 стилей.

    public static void trail(final Draw draw, final int style, final class_243 prev, final class_243 cur,
                             final int age, final int color, final float width, final double time) {
        // Direction and length of this step. A length under 1e-6 returns before the 1 / len
        // scaling below could blow up.
        final class_243 delta = cur.method_1020(prev);
        final double len = delta.method_1033();
        if (len < 1e-6) return;
        final class_243 dir = delta.method_1021(1.0 / len);
        // When the step is nearly vertical (|second component| > 0.9), a fixed (1, 0, 0) is used
        // as side. Otherwise side comes from dir and (0, 1, 0) through method_1036 and
        // method_1029. side2 is then built from dir and side the same way.
        final class_243 side = Math.abs(dir.field_1351) > 0.9 ? new class_243(1, 0, 0) : dir.method_1036(new class_243(0, 1, 0)).method_1029();
        final class_243 side2 = dir.method_1036(side).method_1029();
        final class_243 mid = lerp(prev, cur, 0.5);
        switch (style) {
            // Draws on 5 of every 8 ages (age % 8 = 0 to 4) and skips the other 3.
            case 1 -> { if (age % 8 < 5) draw.line(prev, cur, color, width); } // штрихи
            case 2 -> { if (age % 4 == 0) draw.line(prev, cur, color, width); } // точки
            // The width multiplier runs from 0.8 to 1.5 and travels back along the trail as age
            // grows.
            case 3 -> draw.line(prev, cur, color, width * (0.8f + 0.35f * (1.0f + (float) Math.sin(time * 8.0 - age * 0.3)))); // импульс
            case 4, 5 -> { // спираль / двойная спираль
                for (int strand = 0; strand < (style == 5 ? 2 : 1); strand++) {
                    class_243 last = null;
                    for (int s = 0; s <= 4; s++) {
                        // The angle is (age + u) * 0.9, so u = 1 at one age equals u = 0 at the
                        // next. With the same time, neighbouring segments therefore meet without a
                        // jump. Strand 1 is offset by π.
                        final double u = s / 4.0, a = (age + u) * 0.9 - time * 6.0 + strand * Math.PI;
                        final class_243 point = lerp(prev, cur, u).method_1019(side.method_1021(Math.cos(a) * 0.14)).method_1019(side2.method_1021(Math.sin(a) * 0.14));
                        if (last != null) draw.line(last, point, color, width);
                        last = point;
                    }
                }
            }
            case 6 -> { // волна
                class_243 last = null;
                for (int s = 0; s <= 4; s++) {
                    // The same age + u continuity keeps the wave joined across segments.
                    final double u = s / 4.0; final class_243 point = lerp(prev, cur, u).method_1019(side2.method_1021(Math.sin((age + u) * 1.3 - time * 6) * 0.16));
                    if (last != null) draw.line(last, point, color, width); last = point;
                }
            }
            // Only every third age draws a 12-sided ring of radius 0.14 around the midpoint. The
            // return ends the whole method for the rest.
            case 7 -> { if (age % 3 != 0) return; // кольца
                for (int i = 0; i < 12; i++) {
                    final double a0 = TAU * i / 12.0, a1 = TAU * (i + 1) / 12.0, r = 0.14;
                    draw.line(mid.method_1019(side.method_1021(Math.cos(a0) * r)).method_1019(side2.method_1021(Math.sin(a0) * r)),
                            mid.method_1019(side.method_1021(Math.cos(a1) * r)).method_1019(side2.method_1021(Math.sin(a1) * r)), color, width);
                }
            }
            case 8 -> { if (age % 2 == 0) spark(draw, mid, 0.07, color, width); } // крестики
            case 9 -> { // стрелки
                // Every other age draws a chevron whose two arms, 0.12 to each side, meet at the
                // midpoint after starting 0.18 behind it.
                if (age % 2 != 0) return; final class_243 tail = mid.method_1020(dir.method_1021(0.18));
                draw.line(tail.method_1019(side2.method_1021(0.12)), mid, color, width); draw.line(tail.method_1019(side2.method_1021(-0.12)), mid, color, width);
            }
            case 10 -> { // молния
                // The jitter stays fixed for 1/14 of a time unit, then jumps, giving the flicker
                // of a bolt bent at the midpoint.
                final double j = Math.sin(age * 12.9898 + Math.floor(time * 14.0)) * 0.12;
                final class_243 bend = mid.method_1019(side.method_1021(j)).method_1019(side2.method_1021(-j));
                draw.line(prev, bend, color, width); draw.line(bend, cur, color, width);
            }
            case 11 -> { // лента
                // A flat strip 0.14 wide across side, emitted as one quad per segment.
                draw.quad(prev.method_1019(side.method_1021(-0.07)), prev.method_1019(side.method_1021(0.07)),
                        cur.method_1019(side.method_1021(0.07)), cur.method_1019(side.method_1021(-0.07)), color);
            }
            case 12 -> { // двойная
                // Two parallel rails 0.16 apart along side2.
                draw.line(prev.method_1019(side2.method_1021(0.08)), cur.method_1019(side2.method_1021(0.08)), color, width);
                draw.line(prev.method_1019(side2.method_1021(-0.08)), cur.method_1019(side2.method_1021(-0.08)), color, width);
            }
            // The spark size pulses between 0.03 and 0.10 on every third age.
            case 13 -> { if (age % 3 == 0) spark(draw, mid, 0.03 + 0.07 * (0.5 + 0.5 * Math.sin(age * 0.5 - time * 7.0)), color, width * 1.4f); } // растущие точки
            case 14 -> { if (age % 3 == 0) cube(draw, mid, 0.06, color, width); } // кубики
            default -> draw.line(prev, cur, color, width); // сплошная
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Якорь цели — 15 фигур.

    private static class_243 on(final class_243 center, final class_243 right, final class_243 up, final double a, final double r) {
        // Point at angle a and radius r in the plane spanned by right and up around center.
        return center.method_1019(right.method_1021(Math.cos(a) * r)).method_1019(up.method_1021(Math.sin(a) * r));
    }

    private static void polygon(final Draw draw, final class_243 center, final class_243 right, final class_243 up, final double radius,
                                final int sides, final double phase, final int color, final float width) {
        // Closed outline with `sides` edges; 28 or more sides stand in for a circle throughout
        // marker().
        for (int i = 0; i < sides; i++)
            draw.line(on(center, right, up, phase + TAU * i / sides, radius), on(center, right, up, phase + TAU * (i + 1) / sides, radius), color, width);
    }

    public static void marker(final Draw draw, final int style, final class_243 c, final class_243 right, final class_243 up,
                              final class_243 down, final double scale, final int color, final float width, final double time) {
        switch (style) {
            case 1 -> polygon(draw, c, right, up, 0.40 * scale, 28, 0, color, width); // кольцо
            case 2 -> polygon(draw, c, right, up, 0.42 * scale, 4, 0, color, width); // ромб
            // Star style: a cross of inner 0.25 and outer 0.55 over a diamond.
            case 3 -> { cross(draw, c, right, up, 0.25 * scale, 0.55 * scale, 0, color, width); polygon(draw, c, right, up, 0.42 * scale, 4, 0, color, width); }
            case 4 -> polygon(draw, c, right, up, 0.50 * scale, 4, Math.PI / 4 + time, color, width); // квадрат
            case 5 -> cross(draw, c, right, up, 0, 0.55 * scale, Math.PI / 4, color, width); // крест X
            case 6 -> polygon(draw, c, right, up, 0.50 * scale, 3, time, color, width); // треугольник
            case 7 -> { polygon(draw, c, right, up, 0.45 * scale, 6, time, color, width); polygon(draw, c, right, up, 0.22 * scale, 6, -time, color, width); }
            // Scope: a ring, a rotating cross that reaches past it, and a tiny centre octagon.
            case 8 -> { polygon(draw, c, right, up, 0.34 * scale, 28, 0, color, width); cross(draw, c, right, up, 0.20 * scale, 0.62 * scale, time, color, width); polygon(draw, c, right, up, 0.05 * scale, 8, 0, color, width); } // прицел
            case 9 -> { // спираль
                for (int i = 0; i < 48; i++) {
                    // Forty-eight steps of 0.42 rad (about 3.2 turns) with the radius growing from
                    // 0 to 0.5 * scale.
                    final double a0 = time * 3 + i * 0.42, a1 = time * 3 + (i + 1) * 0.42;
                    draw.line(on(c, right, up, a0, 0.5 * scale * i / 48.0), on(c, right, up, a1, 0.5 * scale * (i + 1) / 48.0), color, width);
                }
            }
            // The cube hangs below c along down by its own half-size.
            case 10 -> cube(draw, c.method_1019(down.method_1021(0.25 * scale)), 0.25 * scale, color, width);
            // A 20-sided ring plus four lines dropping 2.2 * scale along down from points circling
            // at 0.10 * scale.
            case 11 -> { polygon(draw, c, right, up, 0.35 * scale, 20, 0, color, width); for (int i = 0; i < 4; i++) draw.line(on(c, right, up, time + TAU * i / 4, 0.10 * scale), on(c, right, up, time + TAU * i / 4, 0.10 * scale).method_1019(down.method_1021(2.2 * scale)), color, width); }
            // Builds the heart around class_243.field_1353 and uses its first and third
            // coordinates as the right and up amounts, laying it in the marker plane.
            case 12 -> { for (int i = 0; i < 32; i++) { final class_243 a = heart(class_243.field_1353, TAU * i / 32.0, 0.45 * scale), b = heart(class_243.field_1353, TAU * (i + 1) / 32.0, 0.45 * scale); draw.line(c.method_1019(right.method_1021(a.field_1352)).method_1019(up.method_1021(a.field_1350)), c.method_1019(right.method_1021(b.field_1352)).method_1019(up.method_1021(b.field_1350)), color, width); } }
            case 13 -> { // пульс
                // Three rings at staggered phases grow from 0 to 0.6 * scale, while the alpha
                // fades from the colour's own alpha to 0 as u rises.
                for (int i = 0; i < 3; i++) { final double u = (time * 0.8 + i / 3.0) % 1.0; polygon(draw, c, right, up, 0.6 * scale * u, 28, 0, withAlpha(color, (color >>> 24) * (1 - u)), width); }
            }
            case 14 -> { // сфера
                // Centres the sphere at r along down from c and draws three great circles in the
                // right/up, right/down and up/down planes, two of them turning with time.
                final double r = 0.34 * scale; final class_243 eq = c.method_1019(down.method_1021(r));
                polygon(draw, eq, right, up, r, 24, 0, color, width); polygon(draw, eq, right, down, r, 24, time, color, width); polygon(draw, eq, up, down, r, 24, -time, color, width);
            }
            default -> { polygon(draw, c, right, up, 0.40 * scale, 28, 0, color, width); polygon(draw, c, right, up, 0.20 * scale, 28, 0, color, width); cross(draw, c, right, up, 0.25 * scale, 0.55 * scale, 0, color, width); }
        }
    }

    private static void cross(final Draw draw, final class_243 c, final class_243 right, final class_243 up, final double inner,
                              final double outer, final double phase, final int color, final float width) {
        // Four spokes from radius inner to outer, starting at angle phase; inner = 0 gives a full
        // X or plus.
        for (int i = 0; i < 4; i++)
            draw.line(on(c, right, up, phase + TAU * i / 4.0, inner), on(c, right, up, phase + TAU * i / 4.0, outer), color, width);
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Попадание — 15 стилей.

    public static void hit(final Draw draw, final int style, final class_243 c, final double size,
                           final double progress, final Paint paint, final float width) {
        // r eases out: (1 - (1 - p)^3) gives 0.25 * size at p = 0, about 0.91 * size at p = 0.5
        // and size at p = 1. fade is 1 - p², which is 0.75 at p = 0.5.
        final double r = size * (0.25 + 0.75 * (1 - Math.pow(1 - progress, 3))), fade = 1.0 - progress * progress;
        // Scales each sample's own alpha by fade through withAlpha, so alpha 200 at p = 0.5
        // becomes 150.
        final Paint faded = t -> withAlpha(paint.at(t), (paint.at(t) >>> 24) * fade);
        switch (style) {
            // Eighteen spike directions from sphere() spread over the unit sphere, each drawn from
            // 0.6 r to r.
            case 1 -> { for (int i = 0; i < 18; i++) { final class_243 d = sphere(i, 18); draw.line(c.method_1019(d.method_1021(r * 0.6)), c.method_1019(d.method_1021(r)), faded.at(i / 18.0), width); } }
            case 2 -> ring(draw, c, r, 0, 32, 0, faded, width);
            case 3 -> { ring(draw, c, r, 0.3, 32, 0, faded, width); ring(draw, c, r * 0.7, -0.3, 32, 0, faded, width); }
            // Seven sparks on the sphere whose size shrinks from 0.14 toward 0.02 as fade drops.
            case 4 -> { for (int i = 0; i < 7; i++) spark(draw, c.method_1019(sphere(i, 7).method_1021(r)), 0.12 * fade + 0.02, faded.at(i / 7.0), width); }
            // Five hearts rise by 0.8 * progress. Each uses the heart's first coordinate and its
            // negated third as offsets in the first and second coordinates, standing it upright.
            case 5 -> { for (int i = 0; i < 5; i++) { final class_243 p = polar(c, TAU * i / 5.0, r * 0.7, progress * 0.8); for (int s = 0; s < 14; s++) { final class_243 q = heart(class_243.field_1353, TAU * s / 14.0, 0.12), n = heart(class_243.field_1353, TAU * (s + 1) / 14.0, 0.12); draw.line(p.method_1031(q.field_1352, -q.field_1350, 0), p.method_1031(n.field_1352, -n.field_1350, 0), faded.at(i / 5.0), width); } } }
            // For s = -1 and +1, two diagonals cross in two planes, giving a pair of X flashes at
            // double width.
            case 6 -> { for (int s = -1; s <= 1; s += 2) { draw.line(c.method_1031(-r, -r * s, 0), c.method_1031(r, r * s, 0), faded.at(0), width * 2f); draw.line(c.method_1031(0, -r * s, -r), c.method_1031(0, r * s, r), faded.at(0.5), width * 2f); } }
            // The spiral's drawn length grows with progress: 48 steps cover u up to progress,
            // making four turns per unit u, and it climbs from -0.9 at a rate of 2 per unit u.
            case 7 -> { for (int i = 0; i < 48; i++) { final double u0 = i / 48.0 * progress, u1 = (i + 1) / 48.0 * progress; draw.line(polar(c, TAU * u0 * 4, size * 0.6, u0 * 2 - 0.9), polar(c, TAU * u1 * 4, size * 0.6, u1 * 2 - 0.9), faded.at(u0), width); } }
            case 8 -> { for (int i = -2; i <= 2; i++) ring(draw, c, r * Math.cos(i * 0.55), r * Math.sin(i * 0.55), 24, progress * 3, faded, width); }
            // Cubes pushed out to radius r sink by 0.6 * progress² as the burst ends.
            case 9 -> { for (int i = 0; i < 9; i++) cube(draw, c.method_1019(sphere(i, 9).method_1021(r)).method_1031(0, -progress * progress * 0.6, 0), 0.06, faded.at(i / 9.0), width); }
            case 10 -> { // молнии — зигзаги
                for (int i = 0; i < 4; i++) {
                    // The bolts use sphere directions 1, 4, 7 and 10 of 12. Their jitter is
                    // recomputed in eight steps over progress through floor(progress * 8), and
                    // each bolt is built from five zigzag segments.
                    class_243 last = c.method_1031(0, 0.2, 0); final class_243 tip = sphere(i * 3 + 1, 12);
                    for (int s = 1; s <= 5; s++) { final double j = Math.sin(i * 7.3 + s * 4.1 + Math.floor(progress * 8)) * 0.18; final class_243 point = c.method_1019(tip.method_1021(r * s / 5.0)).method_1031(j, j, -j); draw.line(last, point, faded.at(s / 5.0), width); last = point; }
                }
            }
            case 11 -> { for (int i = 0; i < 16; i++) draw.line(polar(c, TAU * i / 16, r * 0.45, 0), polar(c, TAU * i / 16, r * 1.3, 0), faded.at(i / 16.0), width); } // лучи
            // Three circles of radius 0.7 * size, tilted in π/3 steps (i = 0 lies flat), rotating
            // by progress * 5.
            case 12 -> { for (int i = 0; i < 3; i++) for (int s = 0; s < 24; s++) { final double a0 = TAU * s / 24 + progress * 5, a1 = TAU * (s + 1) / 24 + progress * 5, phase = Math.PI * i / 3; draw.line(c.method_1031(Math.cos(a0) * size * 0.7, Math.sin(a0) * Math.sin(phase) * size * 0.7, Math.sin(a0) * Math.cos(phase) * size * 0.7), c.method_1031(Math.cos(a1) * size * 0.7, Math.sin(a1) * Math.sin(phase) * size * 0.7, Math.sin(a1) * Math.cos(phase) * size * 0.7), faded.at(i / 3.0), width); } } // орбиты
            // Six flakes fall from 0.6 by 1.2 * progress, with odd ones 0.3 higher. Each flake is
            // three 0.24 bars at 60° apart.
            case 13 -> { for (int i = 0; i < 6; i++) { final class_243 p = polar(c, TAU * i / 6.0, r, 0.6 - progress * 1.2 + i % 2 * 0.3); for (int s = 0; s < 3; s++) draw.line(p.method_1031(Math.cos(Math.PI * s / 3) * 0.12, Math.sin(Math.PI * s / 3) * 0.12, 0), p.method_1031(-Math.cos(Math.PI * s / 3) * 0.12, -Math.sin(Math.PI * s / 3) * 0.12, 0), faded.at(i / 6.0), width); } } // снежинки
            // Eight columns start at -0.9 and rise by 3 * progress.
            case 14 -> { for (int i = 0; i < 8; i++) draw.line(polar(c, TAU * i / 8, size * 0.35, -0.9), polar(c, TAU * i / 8, size * 0.35, -0.9 + progress * 3), faded.at(i / 8.0), width * 1.5f); } // столб света
            default -> {}
        }
    }

    /**
     * Spreads count points over the unit sphere: heights step evenly from near 1 to near -1 (i = 0
     * of 18 gives y = 0.944), and each point turns by 2.399963 rad from the last.
     */
    private static class_243 sphere(final int i, final int count) {
        final double y = 1.0 - 2.0 * (i + 0.5) / count, s = Math.sqrt(1 - y * y), a = i * 2.399963;
        return new class_243(Math.cos(a) * s, y, Math.sin(a) * s);
    }


    // ─────────────────────────────────────────────────────────────────────────
    // Общие примитивы; число сегментов колец учитывает quality.

    private static class_243 polar(final class_243 c, final double a, final double r, final double dy) {
        // Point on a circle in the first and third coordinates around c, with dy added to the
        // second coordinate.
        return new class_243(c.field_1352 + Math.cos(a) * r, c.field_1351 + dy, c.field_1350 + Math.sin(a) * r);
    }

    private static void ring(final Draw draw, final class_243 c, final double r, final double dy, int segments,
                             final double phase, final Paint paint, final float width) {
        // Only counts above 8 are scaled, and never below 8: 32 at quality 0.5 becomes 16, 12 at
        // 0.25 is held at 8, and 4 or 6 stay exact, so polygon shapes keep their sides.
        if (segments > 8) segments = Math.max(8, (int) (segments * quality));
        for (int i = 0; i < segments; i++) {
            final double u = (double) i / segments, v = (double) (i + 1) / segments;
            draw.line(polar(c, phase + TAU * u, r, dy), polar(c, phase + TAU * v, r, dy), paint.at(u), width);
        }
    }

    private static class_243 heart(final class_243 c, final double a, final double r) {
        // Heart curve in the first and third coordinates. At a = 0 the point is 5/16 of r toward
        // negative third, and at a = π it is 17/16 of r toward positive third.
        final double x = Math.sin(a), y = Math.cos(a);
        return new class_243(c.field_1352 + r * x * x * x, c.field_1351, c.field_1350 + r * -((13 * y - 5 * Math.cos(2 * a) - 2 * Math.cos(3 * a) - Math.cos(4 * a)) / 16.0));
    }

    private static void star(final Draw draw, final class_243 c, final double outer, final double inner, final int points,
                             final double phase, final Paint paint, final float width) {
        // 2 * points edges of π / points each, alternating from outer to inner radius; 5 points
        // give 10 edges of 36°.
        for (int i = 0; i < points * 2; i++) {
            final double r0 = i % 2 == 0 ? outer : inner, r1 = i % 2 == 0 ? inner : outer, u = (double) i / (points * 2);
            draw.line(polar(c, phase + Math.PI * i / points, r0, 0), polar(c, phase + Math.PI * (i + 1) / points, r1, 0), paint.at(u), width);
        }
    }

    private static void spark(final Draw draw, final class_243 c, final double size, final int color, final float width) {
        // Three axis-aligned bars of length 2 * size crossing at c.
        draw.line(c.method_1031(-size, 0, 0), c.method_1031(size, 0, 0), color, width);
        draw.line(c.method_1031(0, -size, 0), c.method_1031(0, size, 0), color, width);
        draw.line(c.method_1031(0, 0, -size), c.method_1031(0, 0, size), color, width);
    }

    private static void cube(final Draw draw, final class_243 c, final double s, final int color, final float width) {
        // Outlines a box of half-size s around c through box(), giving 12 edges.
        box(draw, new class_238(c.field_1352 - s, c.field_1351 - s, c.field_1350 - s, c.field_1352 + s, c.field_1351 + s, c.field_1350 + s), color, width);
    }
}
