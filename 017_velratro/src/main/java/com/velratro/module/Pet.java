/*
 * Declares the pet module's settings and registers them in display order under three section
 * headers. It then attaches the visibility rules and finally calls finishSettings. Field
 * initializers run before the constructor body, so the array built there already holds every
 * setting.
 */
package com.velratro.module;

import com.velratro.config.Draft;

/** Питомец рядом с игроком: вид, положение, свечение и анимации. */
public final class Pet extends Module {
    public Pet() {
        super("pet", "Pet", "Питомец рядом с вами: 10 существ, свечение и анимации",
                "sparkles");
        // Points at the most recently constructed Pet.
        INSTANCE = this;
        keybind.key = -1; // без клавиши по умолчанию
        for (Setting s : new Setting[] {
                new Setting.Section("ПИТОМЕЦ"),
                kind, place,
                theme, size,
                new Setting.Section("ПОВЕДЕНИЕ"),
                distance, animate, speed, idle,
                new Setting.Section("КОМУ ПОКАЗЫВАТЬ"),
                self, others}) settings.add(s);
        // Дистанция нужна только для «Рядом с игроком», скорость — только с анимацией.
        distance.showIf(() -> Draft.mode(place) == 0);
        speed.showIf(() -> Draft.bool(animate));
        // Called last, once the settings list and the showIf rules are complete.
        finishSettings();
    }

    public static Pet INSTANCE;

    /**
     * kind stores an index into this array, so the order decides which creature each stored value
     * means.
     */
    public static final String[] KINDS = {"Пчела", "Аллай", "Лиса", "Кот", "Попугай",
            "Летучая мышь", "Снифер", "Аксолотль", "Черепашка", "Кролик"};

    public final Setting.Mode kind = new Setting.Mode("kind", "Питомец", 0, KINDS);
    /** Рядом с игроком или на плече. */
    public static final String[] PLACES = {"Рядом с игроком", "На плече"};
    /**
     * Index 0 is the only placement for which the distance slider is shown.
     */
    public final Setting.Mode place = new Setting.Mode("place", "Положение", 0, PLACES);
    /**
     * Index 0 is the added «Нет», so every FxEffects.THEME10 entry sits one index higher.
     */
    public final Setting.Mode theme = new Setting.Mode("theme", "Тема свечения", 0,
            addNone(FxEffects.THEME10));
    public final Setting.Slider size = new Setting.Slider("size", "Размер, %",
            50, 200, 5, 100);
    public final Setting.Slider distance = new Setting.Slider(
            "distance", "Расстояние от игрока", 0.5, 3.0, 0.1, 1.2);
    public final Setting.Bool animate = new Setting.Bool(
            "animate", "Анимация движения", true);
    public final Setting.Slider speed = new Setting.Slider(
            "speed", "Скорость движения, %",
            20, 300, 10, 100);
    public final Setting.Bool idle = new Setting.Bool(
            "idle", "Анимация в покое", true);

    public final Setting.Bool self = new Setting.Bool("self", "Показывать мне", true);
    /**
     * Only showing the pet to yourself is on by default.
     */
    public final Setting.Bool others = new Setting.Bool(
            "others", "Показывать другим игрокам", false);

    /** Добавляет в начало списка вариант «Нет». */
    private static String[] addNone(String[] themes) {
        // One slot longer than the input: three themes become [«Нет», t0, t1, t2].
        String[] list = new String[themes.length + 1];
        list[0] = "Нет";
        System.arraycopy(themes, 0, list, 1, themes.length);
        return list;
    }
}
