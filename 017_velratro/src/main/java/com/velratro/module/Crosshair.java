/*
 * Declares the crosshair's settings (shape, size, color, animation, hit marker, attack cooldown
 * bar and a hand-drawn grid), decides which of them are visible based on other choices, and turns
 * color mode indices into 24-bit RGB values. The constructor stores the instance in INSTANCE so
 * the static attacked hook can set hitAt, which hitProgress later turns into a 0..1 marker phase.
 * Color modes share one index scheme: 0..6 pick from COLORS, 7 picks a user color, and higher
 * indices go to Palette with an optional time offset. migrate packs saved red/green/blue fields
 * into the own color when no own key is present.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import net.minecraft.class_239;
import net.minecraft.class_3966;

public final class Crosshair extends Module {
    /**
     * Set by the constructor; the static attacked hook does nothing while it is still null.
     */
    public static Crosshair INSTANCE;

    public static final String[] COLOR_NAMES = {"Белый", "Красный", "Зелёный", "Синий", "Жёлтый", "Фиолетовый", "Голубой"};
    /**
     * Packed 0xRRGGBB values with no alpha byte, indexed in step with COLOR_NAMES; the array
     * length, 7, is also the mode index that means the user's own color.
     */
    public static final int[] COLORS = {0xFFFFFF, 0xFF4B4B, 0x4BE07A, 0x5B8CFF, 0xFFE14B, 0xB07CFF, 0x4BE0E0};

    /**
     * Names for the color and targetColor modes: the first seven match COLORS, index 7 is the own
     * color, and indices 8..15 are passed to Palette by rgb.
     */
    private static final String[] COLOR_NAMES_CUSTOM = {"Белый", "Красный", "Зелёный", "Синий", "Жёлтый", "Фиолетовый", "Голубой", "Свой", "Радуга", "Закат", "Океан", "Лёд", "Огонь", "Неон", "Лес", "Золото"};

    /**
     * Index 0 (cross) is the only style that shows tShape, and index 1 (dot) hides thickness, gap,
     * the center dot and dynamic in the constructor.
     */
    public final Setting.Mode style = new Setting.Mode("style", "Стиль", 0, "Крест", "Точка", "Круг", "Квадрат", "Косой крест", "Уголки", "Треугольник", "Ромб", "Шеврон", "Три луча", "Круг с крестом", "Скобки", "Звезда", "Шестиугольник", "Снежинка", "Дуги");
    public final Setting.Slider size = new Setting.Slider("size", "Размер", 1, 60, 1, 5);
    public final Setting.Slider thickness = new Setting.Slider("thickness", "Толщина", 1, 24, 1, 1);
    public final Setting.Slider gap = new Setting.Slider("gap", "Зазор (0 - без зазора)", 0, 50, 1, 3);
    public final Setting.Bool tShape = new Setting.Bool("tshape", "Т-образный (без верхней линии)", false);
    public final Setting.Bool centerDot = new Setting.Bool("centerdot", "Точка в центре", false);
    public final Setting.Slider dotSize = new Setting.Slider("dotsize", "Размер точки", 1, 20, 1, 2);
    public final Setting.Bool outline = new Setting.Bool("outline", "Обводка", true);
    public final Setting.Slider outlineThickness = new Setting.Slider("outlinethickness", "Толщина обводки", 1, 6, 1, 1);

    public final Setting.Mode color = new Setting.Mode("color", "Цвет", 0, COLOR_NAMES_CUSTOM);
    public final Setting.Color own = new Setting.Color("own", "Свой цвет прицела", 0xFFFFFF);
    // Свой цвет прицела на цели отдельно от обычного.
    public final Setting.Color targetOwn = new Setting.Color("targetOwn", "Свой цвет на цели", 0xFF4B4B);
    public final Setting.Color hitOwn = new Setting.Color("hitOwn", "Свой цвет отметки", 0xFF4B4B);
    public final Setting.Bool cooldown = new Setting.Bool("cooldown", "Шкала перезарядки удара", false);
    /**
     * Index 6, the classic Minecraft look, hides cooldownSize and cooldownStages.
     */
    public final Setting.Mode cooldownStyle = new Setting.Mode("cooldownStyle", "Вид шкалы", 0, "Полоса снизу", "Полоса сверху", "Вертикальная справа", "Кольцо", "Дуга снизу", "Деления", "Классический Minecraft");
    public final Setting.Slider cooldownSize = new Setting.Slider("cooldownSize", "Размер шкалы", 6, 40, 1, 14);
    public final Setting.Bool cooldownStages = new Setting.Bool("cooldownStages", "Цвет шкалы по этапам", true);
    public final Setting.Bool cooldownHide = new Setting.Bool("cooldownHide", "Скрывать шкалу, когда удар готов", true);

    public final Setting.Bool custom = new Setting.Bool("custom", "Рисовать свой прицел", false);
    public final Setting.Slider pixel = new Setting.Slider("pixel", "Размер клетки рисунка", 1, 6, 1, 1);
    /**
     * Seeded with sample(), a 15x15 string of '0' and '1' cells.
     */
    public final Setting.Grid drawing = new Setting.Grid("drawing", "Нарисуйте прицел", sample());

    public final Setting.Slider opacity = new Setting.Slider("opacity", "Прозрачность, %", 20, 100, 5, 100);
    public final Setting.Slider dynamic = new Setting.Slider("dynamic", "Расширение при движении", 0, 10, 1, 0);
    public final Setting.Bool highlight = new Setting.Bool("highlight", "Менять цвет на цели", false);
    public final Setting.Mode targetColor = new Setting.Mode("targetcolor", "Цвет на цели", 1, COLOR_NAMES_CUSTOM);
    public final Setting.Bool rotate = new Setting.Bool("rotate", "Вращение", false);
    public final Setting.Slider rotateSpeed = new Setting.Slider("rotateSpeed", "Скорость вращения, %", 10, 400, 10, 100);
    public final Setting.Slider angle = new Setting.Slider("angle", "Угол поворота", 0, 345, 15, 0);
    public final Setting.Bool pulse = new Setting.Bool("pulse", "Пульсация", false);
    public final Setting.Slider pulsePower = new Setting.Slider("pulsePower", "Сила пульсации", 1, 10, 1, 3);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 10, 400, 10, 100);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);

    // Отметка попадания по сущности: короткая вспышка вокруг прицела.
    public final Setting.Bool hitMarker = new Setting.Bool("hitMarker", "Отметка попадания", false);
    public final Setting.Mode hitStyle = new Setting.Mode("hitStyle", "Вид отметки", 0, "Косые черты", "Крест", "Кольцо", "Ромб", "Квадрат", "Точки", "Уголки", "Звезда", "Треугольник", "Двойное кольцо", "Стрелки внутрь", "Дуги", "Шестиугольник", "Лучи", "Вспышка");
    /**
     * Unlike the other color modes, this list is built from Palette.NAMES, so its own-color index
     * is Palette.NAMES.length rather than COLORS.length.
     */
    public final Setting.Mode hitColor = new Setting.Mode("hitColor", "Цвет отметки", 1, HudModule.withCustom(Palette.NAMES));
    public final Setting.Slider hitTime = new Setting.Slider("hitTime", "Длительность отметки, мс", 100, 800, 50, 250);
    public final Setting.Mode hitAnim = new Setting.Mode("hitAnim", "Анимация отметки", 0, "Разлёт", "Сжатие", "Пружина", "Вращение", "Пульс", "Без движения");
    public final Setting.Slider hitPower = new Setting.Slider("hitPower", "Сила анимации, %", 20, 300, 10, 100);
    public final Setting.Slider hitSize = new Setting.Slider("hitSize", "Размер отметки, %", 40, 300, 10, 100);
    public final Setting.Slider hitWidth = new Setting.Slider("hitWidth", "Толщина отметки", 1, 5, 1, 1);
    public final Setting.Bool hitFade = new Setting.Bool("hitFade", "Плавное исчезновение отметки", true);
    /**
     * Wall-clock milliseconds of the last qualifying hit; it stays 0 until the first one, which
     * hitProgress reports as no marker.
     */
    private long hitAt;

    // Крестик посередине рисунка - чтобы стартовый пример хоть на что-то был похож.
    private static String sample() {
        int s = 15;
        // Row-major grid: cell (row, col) sits at row * s + col.
        char[] cells = "0".repeat(s * s).toCharArray();
        for (int i = 3; i < s - 3; i++) {
            // With s = 15 the center is 7, so skipping 6..8 leaves arm cells at 3..5 and 9..11 on
            // the middle row and column.
            if (Math.abs(i - s / 2) > 1) {
                cells[(s / 2) * s + i] = '1';
                cells[i * s + s / 2] = '1';
            }
        }
        // Then the center cell alone is set, giving a cross with a gap and a dot.
        cells[(s / 2) * s + s / 2] = '1';
        return new String(cells);
    }

    /** Запоминает время попадания, если цель - сущность. */
    public static void attacked(class_239 hit) {
        // Only class_3966 hits set the time; the static hook reaches the module through INSTANCE.
        if (INSTANCE != null && hit instanceof class_3966) INSTANCE.hitAt = System.currentTimeMillis();
    }

    /** Прогресс отметки 0..1 или -1, когда её нет. */
    float hitProgress() {
        // Elapsed time since hitAt divided by hitTime.value; anything outside [0,1), including a
        // hitAt of 0 or a marker that has run out, gives -1, so a negative result means there is
        // nothing to draw.
        double p = (System.currentTimeMillis() - hitAt) / hitTime.value;
        return p >= 0 && p < 1 ? (float) p : -1f;
    }

    public Crosshair() {
        super("crosshair", "Crosshair", "Свой прицел: стиль, размер, цвет, обводка, расширение при движении и подсветка цели", "crosshair");
        INSTANCE = this;
        keybind.key = -1;
        // Settings register in the order listed here, and the Section entries split them into hit
        // marker, cooldown and drawing groups.
        for (Setting s : new Setting[]{style, size, thickness, gap, tShape, centerDot, dotSize, outline, outlineThickness, color, own, opacity, colorAnim, colorSpeed, rotate, rotateSpeed, angle, pulse, pulsePower, dynamic, highlight, targetColor, targetOwn, new Setting.Section("ОТМЕТКА ПОПАДАНИЯ"), hitMarker, hitStyle, hitAnim, hitPower, hitSize, hitWidth, hitColor, hitOwn, hitFade, hitTime, new Setting.Section("ПЕРЕЗАРЯДКА"), cooldown, cooldownStyle, cooldownSize, cooldownStages, cooldownHide, new Setting.Section("СВОЙ РИСУНОК"), custom, pixel, drawing}) settings.add(s);
        // Visibility predicates read through Draft rather than the settings' value fields, and
        // they are evaluated each time they are called, so toggling cooldown shows or hides these
        // rows.
        for (Setting s : new Setting[]{cooldownStyle, cooldownHide}) s.showIf(() -> Draft.bool(cooldown));
        for (Setting s : new Setting[]{cooldownSize, cooldownStages}) s.showIf(() -> Draft.bool(cooldown) && Draft.mode(cooldownStyle) != 6);
        pixel.showIf(() -> Draft.bool(custom));
        drawing.showIf(() -> Draft.bool(custom));
        // Shared predicate: the built-in style controls show only while the hand-drawn crosshair
        // is off.
        BooleanSupplier plain = () -> !Draft.bool(custom);
        style.showIf(plain);
        size.showIf(plain);
        thickness.showIf(() -> plain.getAsBoolean() && Draft.mode(style) != 1);
        gap.showIf(() -> plain.getAsBoolean() && Draft.mode(style) != 1);
        tShape.showIf(() -> plain.getAsBoolean() && Draft.mode(style) == 0);
        centerDot.showIf(() -> plain.getAsBoolean() && Draft.mode(style) != 1);
        dotSize.showIf(() -> plain.getAsBoolean() && Draft.mode(style) != 1 && Draft.bool(centerDot));
        outlineThickness.showIf(() -> Draft.bool(outline));
        colorSpeed.showIf(() -> Draft.bool(colorAnim));
        rotateSpeed.showIf(() -> Draft.bool(rotate));
        // The fixed angle and the rotation speed exclude each other, so exactly one of the two
        // sliders is visible.
        angle.showIf(() -> !Draft.bool(rotate));
        pulsePower.showIf(() -> Draft.bool(pulse));
        for (Setting s : new Setting[]{hitStyle, hitColor, hitTime, hitAnim, hitSize, hitWidth, hitFade}) s.showIf(() -> Draft.bool(hitMarker));
        // hitAnim index 5 is the motionless animation, which has no strength to tune.
        hitPower.showIf(() -> Draft.bool(hitMarker) && Draft.mode(hitAnim) != 5);
        // Index COLORS.length (7) is the own-color entry of COLOR_NAMES_CUSTOM.
        own.showIf(() -> Draft.mode(color) == COLORS.length);
        targetOwn.showIf(() -> Draft.bool(highlight) && Draft.mode(targetColor) == COLORS.length);
        hitOwn.showIf(() -> Draft.bool(hitMarker) && Draft.mode(hitColor) == Palette.NAMES.length);
        dynamic.showIf(() -> Draft.mode(style) != 1);
        targetColor.showIf(() -> Draft.bool(highlight));
        // Runs after every setting is registered and every visibility rule is attached.
        finishSettings();
    }

    @Override
    public void migrate(JsonObject o) {
        // Applies only when no own key exists and all three channels do; for example red 255,
        // green 128, blue 0 pack to 0xFF8000, which is copied into both own and targetOwn.
        if (!o.has("own") && o.has("red") && o.has("green") && o.has("blue"))
            own.value = targetOwn.value = o.get("red").getAsInt() << 16 | o.get("green").getAsInt() << 8 | o.get("blue").getAsInt();
    }

    public int rgb(int mode) {
        // Uses the main own color; pass targetOwn through the two-argument form to get the
        // on-target color.
        return rgb(mode, own);
    }

    public int rgb(int mode, Setting.Color own) {
        // Checked before the fixed table so that index 7 means the own color and never reads past
        // the end of COLORS.
        if (mode == COLORS.length) return own.value;
        if (mode < COLORS.length) return COLORS[mode];
        // Animation phase: seconds from nanoTime's origin times 0.25 times colorSpeed percent, so
        // at 100 % t grows by 0.25 per second and at 200 % by 0.5. With colorAnim off, t stays 0.
        double t = colorAnim.value ? (System.nanoTime() / 1e9) * 0.25 * colorSpeed.value / 100 : 0;
        // Mode 8 becomes Palette index 7, and the mask drops the alpha byte so the result matches
        // the packed COLORS format.
        return Palette.color(mode - 1, t, 255) & 0xFFFFFF;
    }
}
