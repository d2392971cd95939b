/*
 * Cosmetic module that declares halo appearance and visibility settings in two sections and
 * publishes the last constructed instance through a static field.
 */
package com.velratro.module;

public final class Nimb extends Module {
    /**
     * Set by each constructor call; the registry builds one Nimb.
     */
    public static Nimb INSTANCE;

    public final Setting.Mode style = new Setting.Mode("style", "Вид", 0, FxEffects.THEME10);
    public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 50, 200, 5, 100);
    public final Setting.Slider height = new Setting.Slider("height", "Высота над головой",
            0.0, 0.6, 0.02, 0.18);
    public final Setting.Bool sparks = new Setting.Bool("sparks", "Искры с кольца", true);
    public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
    public final Setting.Bool others = new Setting.Bool("others", "Показывать на других игроках", false);

    public Nimb() {
        super("nimb", "Nimb", "Нимб над головой: 10 материалов", "sun");
        INSTANCE = this;
        // Set before registration so ModuleManager.add records -1 as the default key.
        keybind.key = -1;
        settings.add(new Setting.Section("ВИД"));
        settings.add(style);
        settings.add(size);
        settings.add(height);
        settings.add(sparks);
        settings.add(new Setting.Section("КОМУ ПОКАЗЫВАТЬ"));
        settings.add(self);
        settings.add(others);
        // Called last so the keybind ends the settings list.
        finishSettings();
    }
}
