/*
 * Declares the menu's own settings as static Setting objects grouped under section headers, plus a
 * few plain fields that keep menu state between openings. ALL fixes their display order and is the
 * list that Factory walks to remember and restore factory values. The static block makes the
 * visibility of dependent items follow the draft values of their master toggles, so hiding reacts
 * to edits that have not been applied yet. accentOverride turns the accent choice into a colour,
 * and applyStyle writes animation choices straight into live values.
 */
package com.velratro.config;

import com.velratro.gui.Anim;
import com.velratro.gui.Theme;
import com.velratro.module.Setting;

import java.util.List;

/**
 * Настройки самого меню.
 */
public final class GuiSettings {

    /** Названия вариантов для {@link #accent}. */
    public static final String[] ACCENT_NAMES = {
            "Авто (по теме)", "Синий", "Фиолетовый", "Зелёный", "Розовый", "Оранжевый", "Белый"};
    /** 0 — цвет берётся из темы. */
    public static final int[] ACCENTS = {
            0, -9597441, -6193921, -10692982, -34122, -23989, -657931};

    // ---------------------------------------------------------------------
    // Конфиги
    // ---------------------------------------------------------------------

    public static final Setting.Section secCfg = new Setting.Section("КОНФИГИ");

    /**
     * configs and secCfg are not in ALL, so Factory.remember and Factory.restore never touch them.
     */
    public static final Setting.Action configs = new Setting.Action(
            "configs", "Система конфигов", "Открыть");

    // ---------------------------------------------------------------------
    // Внешний вид
    // ---------------------------------------------------------------------

    public static final Setting.Section secLook = new Setting.Section("ВНЕШНИЙ ВИД");

    public static final Setting.Mode theme = new Setting.Mode("theme", "Тема", 0, Theme.names());

    public static final Setting.Mode language = new Setting.Mode("language",
            "Язык интерфейса", 0, "Русский", "English");

    /**
     * The chosen index is later used to read ACCENTS in accentOverride, so ACCENT_NAMES and
     * ACCENTS must keep the same length and order.
     */
    public static final Setting.Mode accent = new Setting.Mode("accent", "Цвет акцента", 0, ACCENT_NAMES);

    public static final Setting.Bool blur = new Setting.Bool("blur", "Размытие фона", true);

    public static final Setting.Bool hoverGlow = new Setting.Bool("hoverGlow", "Свечение при наведении", true);

    // ---------------------------------------------------------------------
    // Анимации: остальные пункты видны, только когда включён общий выключатель.
    // ---------------------------------------------------------------------

    public static final Setting.Section secAnim = new Setting.Section("АНИМАЦИИ");

    /**
     * Master toggle: the static block hides every animation item while its draft value is false,
     * and smoothResize from the window section is hidden with them.
     */
    public static final Setting.Bool animations = new Setting.Bool("animations", "Анимации", true);

    public static final Setting.Mode openAnim = new Setting.Mode(
            "openAnim", "Открытие окна", 3, Anim.APPEAR);

    public static final Setting.Mode closeAnim = new Setting.Mode(
            "closeAnim", "Закрытие окна", 3, Anim.APPEAR);

    public static final Setting.Mode itemsAnim = new Setting.Mode(
            "itemsAnim", "Появление объектов", 5, Anim.APPEAR);

    public static final Setting.Mode scrollMode = new Setting.Mode(
            "scrollMode", "Прокрутка списков", 3, Anim.SCROLL);

    public static final Setting.Mode hoverMode = new Setting.Mode(
            "hoverMode", "Наведение и переключатели", 4, Anim.HOVER);

    public static final Setting.Slider animSpeed = new Setting.Slider(
            "animSpeed", "Скорость анимаций, %", 50.0, 200.0, 10.0, 100.0);

    // ---------------------------------------------------------------------
    // Заставка
    // ---------------------------------------------------------------------

    public static final Setting.Section secBoot = new Setting.Section("ЗАПУСК");

    public static final Setting.Mode startupStyle = new Setting.Mode(
            "startupStyle", "Заставка запуска", 0, "Шёлк", "Сборка из частиц");

    // ---------------------------------------------------------------------
    // Анимации экранов меню
    // ---------------------------------------------------------------------

    public static final Setting.Section secMenu = new Setting.Section("МЕНЮ");

    public static final Setting.Mode menuOpenAnim = new Setting.Mode(
            "menuOpenAnim", "Открытие экранов меню", 3, Anim.APPEAR);

    public static final Setting.Mode menuCloseAnim = new Setting.Mode(
            "menuCloseAnim", "Закрытие экранов меню", 1, Anim.APPEAR);

    // ---------------------------------------------------------------------
    // Уведомления
    // ---------------------------------------------------------------------

    public static final Setting.Section secNotify = new Setting.Section("УВЕДОМЛЕНИЯ");

    public static final Setting.Bool toasts = new Setting.Bool(
            "toasts", "Всплывающие уведомления", true);

    public static final Setting.Bool toastSound = new Setting.Bool(
            "toastSound", "Звук уведомлений", true);

    /**
     * Shown only while both toasts and toastSound are on in the draft, so turning either off hides
     * this slider even before the edit is applied.
     */
    public static final Setting.Slider toastVolume = new Setting.Slider(
            "toastVolume", "Громкость звука, %", 0.0, 100.0, 5.0, 80.0);

    // ---------------------------------------------------------------------
    // Окно
    // ---------------------------------------------------------------------

    public static final Setting.Section secWindow = new Setting.Section("ОКНО");

    public static final Setting.Slider scale = new Setting.Slider(
            "scale", "Масштаб окна", 0.7, 1.2, 0.1, 1.0);

    public static final Setting.Bool smoothResize = new Setting.Bool(
            "smoothResize", "Плавное изменение размера", true);

    public static final Setting.Bool customMenu = new Setting.Bool(
            "customMenu", "Главное меню velratro", true);

    /** Открывает/закрывает меню из игры. */
    public static final Setting.Key menuKey = new Setting.Key(
            "menuKey", "Клавиша меню", 344);

    public static final Setting.Section secReset = new Setting.Section("СБРОС");

    public static final Setting.Action resetAll = new Setting.Action(
            "resetAll", "Все настройки мода", "Сбросить всё");

    /** Код клавиши меню; отрицательное значение заменяется клавишей по умолчанию. */
    public static int menuKeyCode() { return menuKey.key < 0 ? 344 : menuKey.key; }

    // ---------------------------------------------------------------------
    // Состояние меню между открытиями, не настройки.
    // ---------------------------------------------------------------------

    public static String lastPage = "none";

    /**
     * lastPage, lastTab and previewScene are not in ALL; Factory.everything resets only
     * previewScene, so the last page and tab survive a full reset.
     */
    public static int lastTab = 0;

    /** Сцена превью. */
    public static int previewScene = 0;

    /** Настройки меню в порядке показа; раздел конфигов сюда не входит. */
    public static final List<Setting> ALL = List.of(
            secLook, theme, language, accent, blur, hoverGlow,
            secAnim, animations, openAnim, closeAnim, itemsAnim, scrollMode, hoverMode, animSpeed,
            secBoot, startupStyle,
            secMenu, menuOpenAnim, menuCloseAnim,
            secNotify, toasts, toastSound, toastVolume,
            secWindow, scale, smoothResize, customMenu, menuKey,
            secReset, resetAll);

    public static final int STYLE = 1;

    static {
        // Each condition reads Draft.bool, not the live value, so flipping the master toggle in
        // the menu hides or shows these items at once, before the edit is applied.
        for (Setting s : List.of(openAnim, closeAnim, itemsAnim, scrollMode, hoverMode, animSpeed, menuOpenAnim, menuCloseAnim, smoothResize))
            s.showIf(() -> Draft.bool(animations));
        // The sound option depends on the toast toggle alone, while the volume below needs both
        // toggles on.
        toastSound.showIf(() -> Draft.bool(toasts));
        // With toasts on and toastSound off, the volume slider is hidden but the sound toggle
        // stays visible.
        toastVolume.showIf(() -> Draft.bool(toasts) && Draft.bool(toastSound));
    }

    /** Выставить набор анимаций стиля. */
    public static void applyStyle() {
        // Writes live indices directly and bypasses Draft, so any pending draft edit for these
        // settings still shows in the menu and wins when Draft.apply runs. Nothing here calls
        // settingsChanged or saves, and scrollMode and menuCloseAnim keep their current values.
        openAnim.index = 3;
        closeAnim.index = 3;
        itemsAnim.index = 5;
        hoverMode.index = 4;
        menuOpenAnim.index = 3;
    }

    /** Цвет, переопределяющий тему; 0 — берётся цвет темы. */
    public static int accentOverride() {
        // Reads the live index, not the draft, so an unapplied accent choice has no effect here.
        // The index must lie between 0 and 6, the range of ACCENT_NAMES. For example, index 0
        // returns 0, which means the theme colour, and index 1 returns the second entry of
        // ACCENTS.
        return ACCENTS[accent.index];
    }

    private GuiSettings() {}
}
