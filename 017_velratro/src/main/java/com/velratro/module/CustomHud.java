/*
 * Adapts Minecraft's built-in HUD by swapping each registered vanilla HUD element for a wrapper
 * that either hides it, draws it unchanged, or draws it scaled around a screen anchor and shifted,
 * based on this module's settings. The single INSTANCE, set by the constructor, is read fresh on
 * every frame by the wrappers installed in register(), so the order of construction and
 * registration does not matter. The module also supplies a sky colour for the rest of the client.
 * It also gives the on-screen scoreboard rectangle and lets chat code resize or move the
 * scoreboard, using the same anchor and maths as rendering.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_1802;
import net.minecraft.class_266;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_8646;
import net.minecraft.class_9011;
import net.minecraft.class_9025;
import net.minecraft.class_9779;

/**
 * A module whose settings drive the HUD wrappers and sky helpers below; all static helpers reach
 * it only through INSTANCE.
 */
public final class CustomHud extends Module {
    /**
     * Set by the constructor; every static method checks it for null first and falls back to
     * vanilla behaviour or returns early.
     */
    public static CustomHud INSTANCE;

    // INTERFACE MINECRAFT
    public final Setting.Mode font = new Setting.Mode("font", "Шрифт Minecraft", 0, "Стандартный", "Чёткий (обычный)");
    public final Setting.Bool scoreboard = new Setting.Bool("scoreboard", "Показывать счёт (скорборд)", true);
    public final Setting.Slider scoreScale = new Setting.Slider("scoreScale", "Счёт: размер", 0.3, 3.0, 0.05, 1.0);
    public final Setting.Mode scoreBgColor = new Setting.Mode("scoreBgColor", "Счёт: цвет фона", 0, "Как в игре", "Чёрный", "Серый", "Синий", "Фиолетовый", "Зелёный", "Красный", "Розовый", "Оранжевый", "Бирюзовый", "Золотой", "Тёмно-синий", "Коричневый", "Белый", "Радуга");
    public final Setting.Mode scoreFont = new Setting.Mode("scoreFont", "Счёт: шрифт", 0, "Как в игре", "Чёткий (обычный)");
    public final Setting.Bool scoreBg = new Setting.Bool("scoreBg", "Счёт: фон", true);
    public final Setting.Slider scoreBgOpacity = new Setting.Slider("scoreBgOpacity", "Счёт: прозрачность фона, %", 0, 100, 5, 100);
    public final Setting.Bool scoreNumbers = new Setting.Bool("scoreNumbers", "Счёт: красные числа справа", true);
    public final Setting.Bool scoreShadow = new Setting.Bool("scoreShadow", "Счёт: тень текста", true);
    public final Setting.Slider scoreX = new Setting.Slider("scoreX", "Счёт: сдвиг по горизонтали", -1500, 1500, 1, 0);
    public final Setting.Slider scoreY = new Setting.Slider("scoreY", "Счёт: сдвиг по вертикали", -1000, 1000, 1, 0);
    public final Setting.Bool effects = new Setting.Bool("effects", "Показывать эффекты зелий", true);
    public final Setting.Slider effectsScale = new Setting.Slider("effectsScale", "Эффекты: размер", 0.5, 1.5, 0.05, 1.0);
    public final Setting.Slider effectsX = new Setting.Slider("effectsX", "Эффекты: сдвиг по горизонтали", -300, 300, 5, 0);
    public final Setting.Slider effectsY = new Setting.Slider("effectsY", "Эффекты: сдвиг по вертикали", -300, 300, 5, 0);
    public final Setting.Bool title = new Setting.Bool("title", "Показывать титры по центру (телепортация, режимы)", true);
    public final Setting.Slider titleScale = new Setting.Slider("titleScale", "Титры: размер", 0.3, 3.0, 0.05, 1.0);
    public final Setting.Slider titleX = new Setting.Slider("titleX", "Титры: сдвиг по горизонтали", -800, 800, 1, 0);
    public final Setting.Slider titleY = new Setting.Slider("titleY", "Титры: сдвиг по вертикали", -500, 500, 1, 0);
    public final Setting.Slider bossScale = new Setting.Slider("bossScale", "Полосы боссов: размер", 0.3, 3.0, 0.05, 1.0);
    public final Setting.Slider bossX = new Setting.Slider("bossX", "Полосы боссов: сдвиг по горизонтали", -800, 800, 1, 0);
    public final Setting.Slider bossY = new Setting.Slider("bossY", "Полосы боссов: сдвиг по вертикали", -500, 500, 1, 0);
    public final Setting.Slider overlayScale = new Setting.Slider("overlayScale", "Сообщение над хотбаром: размер", 0.3, 3.0, 0.05, 1.0);
    public final Setting.Slider overlayX = new Setting.Slider("overlayX", "Сообщение над хотбаром: сдвиг по горизонтали", -800, 800, 1, 0);
    public final Setting.Slider overlayY = new Setting.Slider("overlayY", "Сообщение над хотбаром: сдвиг по вертикали", -500, 500, 1, 0);
    public final Setting.Mode resizeKey = new Setting.Mode("resizeKey", "Менять размер элементов в чате", 0,
            "Ctrl + колесо", "Shift + колесо", "Alt + колесо", "Только колесо");

    // SKY
    public final Setting.Section secSky = new Setting.Section("КАСТОМНОЕ НЕБО");
    /**
     * Index 0 keeps the game sky; customSky() treats any index above 0 as custom, index 8 is the
     * transparent style, and skyColor() maps the other indices to colours.
     */
    public final Setting.Mode sky = new Setting.Mode("sky", "Стиль неба", 0,
            "Как в Minecraft", "Чёрное", "Белое", "Синее", "Ночное синее",
            "Фиолетовое", "Красное", "Зелёное", "Прозрачное", "Розовое",
            "Оранжевое", "Бирюзовое", "Золотое", "Серое",
            "Закат", "Радуга", "Океан");

    // РАЗДЕЛЫ
    public final Setting.Section secMc = new Setting.Section("ИНТЕРФЕЙС MINECRAFT");
    public final Setting.Section secFn = new Setting.Section("ФУНКЦИИ И ИХ НАСТРОЙКИ");
    public final Setting.Section secTitle = new Setting.Section("ТИТРЫ ПО ЦЕНТРУ");
    public final Setting.Section secBoss = new Setting.Section("ПОЛОСЫ БОССОВ");
    public final Setting.Section secOverlay = new Setting.Section("СООБЩЕНИЕ НАД ХОТБАРОМ");
    public final Setting.Section secScore = new Setting.Section("СЧЁТ СЕРВЕРА");

    // ФУНКЦИИ
    public final Setting.Bool bossBar = new Setting.Bool("bossbar", "Показывать полосы боссов", true);
    public final Setting.Bool hotbar = new Setting.Bool("hotbar", "Показывать хотбар", true);
    public final Setting.Slider hotbarScale = new Setting.Slider("hotbarScale", "Хотбар: размер", 0.5, 1.5, 0.05, 1.0);
    public final Setting.Slider hotbarX = new Setting.Slider("hotbarX", "Хотбар: сдвиг по горизонтали", -800, 800, 1, 0);
    public final Setting.Slider hotbarY = new Setting.Slider("hotbarY", "Хотбар: сдвиг по вертикали", -500, 500, 1, 0);
    public final Setting.Section secHotbar = new Setting.Section("ХОТБАР");
    public final Setting.Bool health = new Setting.Bool("health", "Показывать здоровье", true);
    public final Setting.Bool armor = new Setting.Bool("armor", "Показывать броню", true);
    public final Setting.Bool food = new Setting.Bool("food", "Показывать голод", true);
    public final Setting.Bool air = new Setting.Bool("air", "Показывать воздух", true);
    public final Setting.Bool xp = new Setting.Bool("xp", "Показывать опыт и уровень", true);
    public final Setting.Bool heldName = new Setting.Bool("heldname", "Показывать название предмета в руке", true);
    public final Setting.Bool subtitles = new Setting.Bool("subtitles", "Показывать субтитры", true);
    public final Setting.Bool overlayMessage = new Setting.Bool("overlay", "Показывать сообщения над хотбаром", true);

    public CustomHud() {
        super("customhud", "Custom HUD", "Настройка интерфейса игры: счёт на серверах, эффекты зелий, здоровье, голод, опыт и другое", "layout");
        INSTANCE = this;
        keybind.key = -1;
        // Settings are added in this exact order, which is the order the sections and their
        // options are listed in.
        for (Setting s : new Setting[]{
                secMc, resizeKey, font, scoreboard, effects, effectsScale, effectsX, effectsY,
                bossBar, title, hotbar, health, armor, food, air, xp, heldName, subtitles, overlayMessage,
                secSky, sky,
                secFn, secHotbar, hotbarScale, hotbarX, hotbarY, secScore, scoreScale, scoreX, scoreY, scoreBg, scoreBgOpacity, scoreBgColor, scoreNumbers, scoreShadow, scoreFont,
                secTitle, titleScale, titleX, titleY,
                secBoss, bossScale, bossX, bossY,
                secOverlay, overlayScale, overlayX, overlayY})
            settings.add(s);
        // Each group of options, its section header included, is shown only while its feature
        // toggle, read through Draft, is on, so hidden groups follow the toggle before it is
        // applied.
        for (Setting s : new Setting[]{effectsScale, effectsX, effectsY})
            s.showIf(() -> Draft.bool(effects));
        for (Setting s : new Setting[]{secScore, scoreScale, scoreX, scoreY, scoreBg, scoreNumbers, scoreShadow, scoreFont})
            s.showIf(() -> Draft.bool(scoreboard));
        for (Setting s : new Setting[]{secTitle, titleScale, titleX, titleY})
            s.showIf(() -> Draft.bool(title));
        for (Setting s : new Setting[]{secBoss, bossScale, bossX, bossY})
            s.showIf(() -> Draft.bool(bossBar));
        for (Setting s : new Setting[]{secOverlay, overlayScale, overlayX, overlayY})
            s.showIf(() -> Draft.bool(overlayMessage));
        for (Setting s : new Setting[]{secHotbar, hotbarScale, hotbarX, hotbarY})
            s.showIf(() -> Draft.bool(hotbar));
        // Background opacity and colour need two toggles: the scoreboard itself and its
        // background.
        scoreBgOpacity.showIf(() -> Draft.bool(scoreboard) && Draft.bool(scoreBg));
        scoreBgColor.showIf(() -> Draft.bool(scoreboard) && Draft.bool(scoreBg));
        effects.icon(class_1802.field_8574);
        bossBar.icon(class_1802.field_8712);
        health.icon(class_1802.field_8279);
        armor.icon(class_1802.field_8523);
        food.icon(class_1802.field_8176);
        air.icon(class_1802.field_8469);
        xp.icon(class_1802.field_8287);
        heldName.icon(class_1802.field_8448);
        title.icon(class_1802.field_8674);
        finishSettings();
    }

    /**
     * Lets wrap() take a setting accessor instead of a setting, so the setting is looked up on the
     * current INSTANCE at draw time rather than captured at registration.
     */
    @FunctionalInterface
    private interface Pick<T> {
        T get(CustomHud hud);
    }

    public static boolean customSky() {
        CustomHud hud = INSTANCE;
        // True for every non-default style, including transparent and the animated ones.
        return hud != null && hud.isActive() && hud.sky.index > 0;
    }

    public static boolean transparentSky() {
        CustomHud hud = INSTANCE;
        return hud != null && hud.isActive() && hud.sky.index == 8;
    }

    /**
     * Returns fallback when the module is missing or inactive, and also for index 0, the
     * transparent index 8, and any index with no case.
     */
    public static int skyColor(int fallback) {
        CustomHud hud = INSTANCE;
        if (hud == null || !hud.isActive()) return fallback;
        // стили 1-7 и 9-13 - просто цвет
        return switch (hud.sky.index) {
            case 1 -> 0xFF000000;
            case 2 -> 0xFFFFFFFF;
            case 3 -> 0xFF55A8FF;
            case 4 -> 0xFF07152F;
            case 5 -> 0xFF6D3BAF;
            case 6 -> 0xFF9B2535;
            case 7 -> 0xFF277A4A;
            case 9 -> 0xFFE06AA8;
            case 10 -> 0xFFE8833A;
            case 11 -> 0xFF1FA8A0;
            case 12 -> 0xFFC9A227;
            case 13 -> 0xFF6B7078;
            // стили 14-16 - анимированный цвет
            case 14 -> Palette.color(8, System.currentTimeMillis() / 20000.0, 255); // закат
            case 15 -> Palette.color(7, System.currentTimeMillis() / 12000.0, 255); // радуга
            case 16 -> Palette.color(9, System.currentTimeMillis() / 15000.0, 255); // океан
            default -> fallback;
        };
    }

    /**
     * Installs wrappers around the vanilla HUD elements; each wrapper decides per frame, from the
     * current settings, whether and how to call the original renderer.
     */
    public static void register() {
        // The scoreboard gets its own wrapper with anchor (1.0, 0.5), the right edge at
        // mid-height, which scoreboardRect() copies.
        HudElementRegistry.replaceElement(VanillaHudElements.SCOREBOARD, orig -> (c, tick) -> {
            CustomHud hud = INSTANCE;
            // Without a module instance the vanilla scoreboard is drawn untouched.
            if (hud == null) {
                orig.render(c, tick);
                return;
            }
            if (hud.isActive()) {
                // When the module is active and the scoreboard toggle is off, nothing is drawn.
                if (!hud.scoreboard.value) return; // счёт выключен в настройках
                render(c, tick, orig, (float) hud.scoreScale.value, (float) hud.scoreX.value, (float) hud.scoreY.value, 1.0f, 0.5f);
            } else {
                render(c, tick, orig, (float) hud.scoreScale.value, (float) hud.scoreX.value, (float) hud.scoreY.value, 1.0f, 0.5f);
            }
        });
        // Anchors are fractions of the screen size: effects scale around the top-right corner,
        // boss bars around top-centre, titles around the centre, the hotbar and overlay message
        // around bottom-centre.
        wrap(VanillaHudElements.STATUS_EFFECTS, h -> h.effects, h -> h.effectsScale, h -> h.effectsX, h -> h.effectsY, 1.0f, 0.0f);
        wrap(VanillaHudElements.BOSS_BAR, h -> h.bossBar, h -> h.bossScale, h -> h.bossX, h -> h.bossY, 0.5f, 0.0f);
        wrap(VanillaHudElements.TITLE_AND_SUBTITLE, h -> h.title, h -> h.titleScale, h -> h.titleX, h -> h.titleY, 0.5f, 0.5f);
        wrap(VanillaHudElements.HOTBAR, h -> h.hotbar, h -> h.hotbarScale, h -> h.hotbarX, h -> h.hotbarY, 0.5f, 1.0f);
        // These elements only support on/off; they keep their vanilla position and size.
        wrap(VanillaHudElements.HEALTH_BAR, h -> h.health);
        wrap(VanillaHudElements.ARMOR_BAR, h -> h.armor);
        wrap(VanillaHudElements.FOOD_BAR, h -> h.food);
        wrap(VanillaHudElements.AIR_BAR, h -> h.air);
        // One xp toggle controls both the experience bar element and the level number element.
        wrap(VanillaHudElements.INFO_BAR, h -> h.xp);
        wrap(VanillaHudElements.EXPERIENCE_LEVEL, h -> h.xp);
        wrap(VanillaHudElements.HELD_ITEM_TOOLTIP, h -> h.heldName);
        wrap(VanillaHudElements.SUBTITLES, h -> h.subtitles);
        wrap(VanillaHudElements.OVERLAY_MESSAGE, h -> h.overlayMessage, h -> h.overlayScale, h -> h.overlayX, h -> h.overlayY, 0.5f, 1.0f);
    }

    /**
     * Hides the element only when the module exists, is active and its toggle is off; in every
     * other case the original renderer runs.
     */
    private static void wrap(class_2960 id, Pick<Setting.Bool> on) {
        HudElementRegistry.replaceElement(id, orig -> (c, tick) -> {
            CustomHud hud = INSTANCE;
            if (hud != null && hud.isActive() && !on.get(hud).value) return;
            orig.render(c, tick);
        });
    }

    /**
     * Like the toggle-only wrap, but an active module also applies the picked scale and shift
     * around the anchor (ax, ay).
     */
    private static void wrap(class_2960 id, Pick<Setting.Bool> on, Pick<Setting.Slider> scale, Pick<Setting.Slider> shiftX, Pick<Setting.Slider> shiftY, float ax, float ay) {
        HudElementRegistry.replaceElement(id, orig -> (c, tick) -> {
            CustomHud hud = INSTANCE;
            // Shift and scale apply only while the module is active; otherwise the element looks
            // exactly as in the game.
            if (hud == null || !hud.isActive()) {
                // модуль выключен - рисуем элемент как в игре
                orig.render(c, tick);
                return;
            }
            if (!on.get(hud).value) return;
            render(c, tick, orig, (float) scale.get(hud).value, (float) shiftX.get(hud).value, (float) shiftY.get(hud).value, ax, ay);
        });
    }

    // рисуем элемент с размером вокруг точки-якоря (ax, ay) и сдвигом
    private static void render(class_332 c, class_9779 t, HudElement orig, float s, float sx, float sy, float ax, float ay) {
        // The anchor in pixels; for anchor (0.5, 1.0) on a 400 by 300 screen it is (200, 300).
        float ox = c.method_51421() * ax;
        float oy = c.method_51443() * ay;
        // Pushing here and popping after the draw keeps the transform from leaking into elements
        // drawn later.
        c.method_51448().pushMatrix();
        // The shift comes first, so it is in screen pixels and not multiplied by the scale.
        c.method_51448().translate(sx, sy);
        // Translate to the anchor, scale, translate back: a point p ends at shift + anchor + s·(p
        // − anchor). With anchor (400, 150), s = 0.5 and p = (380, 100), p lands at (390, 125)
        // plus the shift.
        c.method_51448().translate(ox, oy);
        c.method_51448().scale(s, s);
        c.method_51448().translate(-ox, -oy);
        orig.render(c, t);
        c.method_51448().popMatrix();
    }

    // ЭКРАННЫЙ ПРЯМОУГОЛЬНИК СКОРБОРДА
    // возвращает {x, y, ширина, высота} или null, если счёта нет
    public static float[] scoreboardRect(class_332 context) {
        CustomHud hud = INSTANCE;
        class_310 mc = class_310.method_1551();
        if (hud == null || mc.field_1687 == null || mc.field_1724 == null) return null;
        // A hidden scoreboard has no rectangle; when the module is inactive the box is still
        // computed.
        if (hud.isActive() && !hud.scoreboard.value) return null;
        class_269 board = mc.field_1687.method_8428();
        class_266 obj = board.method_1189(class_8646.field_45157);
        if (obj == null) return null;
        class_327 tr = mc.field_1772;
        // The width starts from the objective title and grows to the widest row.
        float w = tr.method_27525(obj.method_1114());
        int shown = 0;
        for (class_9011 e : board.method_1184(obj)) {
            // Entries for which this check is true are skipped and do not count toward the row
            // limit.
            if (e.method_55385()) continue;
            // At most 15 rows are measured; later entries are ignored.
            if (shown >= 15) break;
            shown++;
            class_5250 name = class_268.method_1142(board.method_1164(e.comp_2127()), e.method_55387());
            class_5250 val = e.method_55386(obj.method_55380(class_9025.field_47567));
            // A row is name plus, when the score text has width, a 2-pixel gap and that text; for
            // a 50-pixel name and 10-pixel score the row needs 62.
            w = Math.max(w, tr.method_27525(name) + (tr.method_27525(val) > 0 ? 2 + tr.method_27525(val) : 0));
        }
        float W = context.method_51421(), H = context.method_51443();
        // One 9-pixel line per row plus one for the title; three rows give h = 36.
        float h = (shown + 1) * 9f;
        w += 4;                                  // фон шире текста на 2 пикс с каждой стороны
        // Puts the box so a third of its height sits below mid-screen; with H = 300 and h = 36 the
        // top is 150 + 12 − 36 = 126.
        float y1 = H / 2f + h / 3f - h;
        // Right-aligned: the box ends at the screen's right edge before scaling.
        float x1 = W - w;
        float s = (float) hud.scoreScale.value;
        float cx = W, cy = H * 0.5f;             // якорь (1.0, 0.5), как в render()
        // порядок как в render(): сначала масштаб, потом сдвиг - в экранных координатах
        x1 = cx + (x1 - cx) * s + (float) hud.scoreX.value;
        y1 = cy + (y1 - cy) * s + (float) hud.scoreY.value;
        // Width and height scale with s but are not shifted, since the shift only moves the box.
        return new float[]{x1, y1, w * s, h * s};
    }

    // резайз счёта из чата
    public static void scaleScoreboard(int dir) {
        CustomHud hud = INSTANCE;
        if (hud == null) return;
        // Rounding to two decimals stops repeated 0.05 steps drifting, and the clamp keeps the
        // result within the slider range; at 0.3 a step of −1 gives 0.25 and is raised back to
        // 0.3.
        hud.scoreScale.value = Math.max(hud.scoreScale.min,
                Math.min(hud.scoreScale.max, Math.round((hud.scoreScale.value + dir * 0.05) * 100) / 100.0));
    }

    // сдвиг счёта из чата
    public static void moveScoreboard(float dx, float dy) {
        CustomHud hud = INSTANCE;
        if (hud == null) return;
        // Each axis is clamped to its own slider limits independently, so a move past one limit
        // still applies along the other axis.
        hud.scoreX.value = Math.max(hud.scoreX.min, Math.min(hud.scoreX.max, hud.scoreX.value + dx));
        hud.scoreY.value = Math.max(hud.scoreY.min, Math.min(hud.scoreY.max, hud.scoreY.value + dy));
    }
}
