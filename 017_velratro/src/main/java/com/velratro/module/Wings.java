/*
 * Defines the wings module: a style picked from FxEffects.WINGS, size and flap-speed percentages,
 * and switches for showing the wings on yourself or on other players, grouped under two settings
 * sections.
 */
package com.velratro.module;

/** Крылья за спиной — выбираемые стили (светящиеся узоры). */
public final class Wings extends Module {

    /**
     * Set by the constructor, so it holds the most recently constructed instance.
     */
    public static Wings INSTANCE;

    public final Setting.Mode style = new Setting.Mode("style", "Вид", 0, FxEffects.WINGS);
    public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 50, 200, 5, 100);
    public final Setting.Slider speed = new Setting.Slider("speed", "Скорость взмахов, %", 20, 300, 10, 100);
    public final Setting.Bool self = new Setting.Bool("self", "Показывать на себе", true);
    public final Setting.Bool others = new Setting.Bool("others", "Показывать на других игроках", false);

    public Wings() {
        super("wings", "Wings", "Светящиеся крылья за спиной: 10 видов", "sparkles");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(new Setting.Section("ВИД")); settings.add(style); settings.add(size); settings.add(speed);
        settings.add(new Setting.Section("КОМУ ПОКАЗЫВАТЬ")); settings.add(self); settings.add(others);
        // Called only after every section and setting has been added.
        finishSettings();
    }
}
