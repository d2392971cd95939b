/*
 * Shows a chosen phrase above a player's head with glow, animation and sound, and registers its
 * settings in menu order under section headings. The custom text field appears only while the last
 * phrase entry is selected, and colour speed only while colour animation is on. A first key press
 * while the module is enabled computes a point above the local player and passes it, with this
 * module, to FxEffects.showPhrase.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Фраза над головой: текст со свечением, анимацией и звуком.
 * Видна над своим ником и/или у других игроков; длительность и размер — ползунками.
 */
public final class Phrase extends Module {

    public static Phrase INSTANCE;
    /**
     * The last entry is the custom choice: the custom text field is shown only when the selected
     * index equals PHRASES.length - 1, which is 10 with these 11 entries, so new presets must go
     * before it.
     */
    public static final String[] PHRASES = {"GG", "EZ", "LOL", "NICE", "WOW", "RIP",
            "BRUH", "GG WP", "NO WAY", "LET'S GO", "Своя"};
    public static final String[] ANIMATIONS = {"Всплытие", "Масштаб", "Пружина",
            "Вращение", "Волна", "Мигание"};

    public Phrase() {
        super("phrase", "Phrase", "Фраза над головой: текст со свечением, анимацией и звуком", "tag");
        INSTANCE = this;
        // своя клавиша: по умолчанию не назначена
        keybind.key = -1;

        // The settings are declared below the constructor, but Java runs field initializers before
        // this body, so each one referenced here already exists.
        settings.add(new Setting.Section("ФРАЗА"));
        settings.add(phrase);
        settings.add(custom);
        settings.add(theme);
        settings.add(new Setting.Section("ВНЕШНИЙ ВИД"));
        settings.add(anim);
        settings.add(size);
        settings.add(duration);
        settings.add(glow);
        settings.add(new Setting.Section("АНИМАЦИЯ"));
        settings.add(sound);
        settings.add(colorAnim);
        settings.add(colorSpeed);
        settings.add(new Setting.Section("КОМУ ПОКАЗЫВАТЬ"));
        settings.add(self);
        settings.add(others);

        // Both conditions read values through Draft rather than the settings themselves, and they
        // are registered before finishSettings is called.
        custom.showIf(() -> Draft.mode(phrase) == PHRASES.length - 1);
        colorSpeed.showIf(() -> Draft.bool(colorAnim));
        finishSettings();
    }

    public final Setting.Mode theme = new Setting.Mode("theme", "Тема свечения", 0, FxEffects.THEME10);
    public final Setting.Mode phrase = new Setting.Mode("phrase", "Фраза", 0, PHRASES);
    public final Setting.Text custom = new Setting.Text("custom", "Своя фраза");

    public final Setting.Mode anim = new Setting.Mode("anim", "Анимация", 0, ANIMATIONS);
    public final Setting.Slider size = new Setting.Slider("size", "Размер текста, %", 50, 300, 10, 100);
    public final Setting.Slider duration = new Setting.Slider("duration", "Время показа, сек", 1, 15, 0.5, 5.0);
    public final Setting.Bool sound = new Setting.Bool("sound", "Звук при появлении", true);
    public final Setting.Bool glow = new Setting.Bool("glow", "Свечение за текстом", true);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 20, 400, 10, 100);

    public final Setting.Bool self = new Setting.Bool("self", "Видеть свои фразы", true);
    public final Setting.Bool others = new Setting.Bool("others", "Видеть чужие фразы", true);

    /** Нажатие при включённом модуле показывает фразу над своей головой. */
    @Override
    public void onKey(boolean down, boolean once) {
        // Only the first press of a keydown shows a phrase, and only while enabled; that press
        // returns without reaching super.onKey. Every other event, including any press while
        // disabled, goes to the default handling.
        if (once && enabled) {
            class_310 client = class_310.method_1551();
            // With no world or no player nothing is shown, but the press is still consumed by the
            // return below.
            if (client.field_1687 != null && client.field_1724 != null) {
                // The point from method_73189 is moved only along Y, by method_17682() plus 0.5. X
                // and Z are unchanged.
                class_243 pos = client.field_1724.method_73189().method_1031(0.0, client.field_1724.method_17682() + 0.5, 0.0);
                FxEffects.showPhrase(this, pos);
            }
            return;
        }
        super.onKey(down, once);
    }
}
