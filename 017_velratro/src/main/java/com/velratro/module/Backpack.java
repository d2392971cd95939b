/*
 * Holds only configuration for an accessory worn on the back, grouped into appearance, animation
 * and visibility sections in the order the settings are added. The constructor sets INSTANCE to
 * itself, so INSTANCE refers to the last constructed module and gives other code a static way to
 * read these settings. No drawing or tick logic appears here. The colorSpeed entry is hidden
 * unless colorAnim is on, and it is checked through Draft.
 */
package com.velratro.module;

import com.velratro.config.Draft;

/** A decorative accessory worn on the player's back. */
public final class Backpack extends Module {
    public static Backpack INSTANCE;

    /**
     * Labels for shape; its index picks one entry and defaults to 0, the first.
     */
    public static final String[] SHAPES = {"Рюкзак", "Сундук", "Бочка", "Кристалл",
            "Щит", "Крылья механика", "Ракета", "Книга", "Фонарь", "Портал"};

    public final Setting.Mode shape = new Setting.Mode("shape", "Форма", 0, SHAPES);
    public final Setting.Mode theme = new Setting.Mode("theme", "Тема", 0, FxEffects.THEME10);
    /**
     * Percent sliders take a min, max, step and default: size runs 50–200 by 5 starting at 100,
     * and alpha runs 20–100 by 5 starting at 85.
     */
    public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 50, 200, 5, 100);
    public final Setting.Slider alpha = new Setting.Slider("alpha", "Прозрачность, %", 20, 100, 5, 85);
    public final Setting.Bool bob = new Setting.Bool("bob", "Покачивание при движении", true);
    public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
    public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed",
            "Скорость переливания, %", 20, 400, 10, 100);
    public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
    public final Setting.Bool others = new Setting.Bool("others", "Показывать на других игроках", false);

    public Backpack() {
        super("backpack", "Backpack", "Аксессуар на спине: рюкзак, сундук, кристалл и другие", "cube");
        INSTANCE = this;
        keybind.key = -1;

        settings.add(new Setting.Section("ВИД"));
        settings.add(this.shape);
        settings.add(this.theme);
        settings.add(this.size);
        settings.add(this.alpha);
        settings.add(new Setting.Section("АНИМАЦИЯ"));
        settings.add(this.bob);
        settings.add(this.colorAnim);
        settings.add(this.colorSpeed);
        settings.add(new Setting.Section("КОМУ ПОКАЗЫВАТЬ"));
        settings.add(this.self);
        settings.add(this.others);

        // The visibility rule reads colorAnim through Draft.bool rather than its value field, and
        // it is registered before finishSettings.
        this.colorSpeed.showIf(() -> Draft.bool(this.colorAnim));
        finishSettings();
    }
}
