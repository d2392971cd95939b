package com.velratro.module;

import com.velratro.gui.LivePreview;

import net.minecraft.class_310;

/**
 * Свободный обзор: клавиша уводит камеру за спину и вращает вокруг игрока мышью,
 * тело при этом стоит как стояло.
 */
public final class FreeLook extends Module {
    public static FreeLook INSTANCE;

    public final Setting.Mode mode = new Setting.Mode("mode", "Режим клавиши", 0, "Удержание", "Переключение");
    public final Setting.Slider distance = new Setting.Slider("distance", "Расстояние камеры", 1, 20, 1, 4);
    public final Setting.Slider sens = new Setting.Slider("sens", "Чувствительность, %", 20, 200, 5, 100);

    private boolean looking;
    public float yaw, pitch;

    public FreeLook() {
        super("freelook", "Free Look", "По клавише камера уходит за спину и вращается вокруг персонажа мышью, сам персонаж стоит как стоял", "eye");
        INSTANCE = this;
        // левый Alt
        keybind.key = 342;
        settings.add(mode);
        settings.add(distance);
        settings.add(sens);
        finishSettings();
    }

    @Override
    public void onKey(boolean down, boolean once) {
        boolean was = looking;
        // In hold mode the view follows the key exactly. In the other mode the key state is
        // ignored.
        if (mode.index == 0) looking = down;
        else if (once) looking = !looking;
        // при входе в обзор берём текущий угол игрока
        if (looking && !was) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                yaw = client.field_1724.method_36454();
                pitch = client.field_1724.method_36455();
            }
        }
    }

    @Override
    protected void onToggle() {
        // Disabling the module drops the view, so re-enabling never resumes a stale orbit.
        if (!enabled) looking = false;
    }

    /**
     * @return {@code true}, если камера сейчас в свободном обзоре
     */
    public static boolean active() {
        FreeLook self = INSTANCE;
        class_310 client = class_310.method_1551();
        // An open screen suspends the view without clearing looking, so it resumes when the screen
        // closes.
        return self != null && self.enabled && self.looking && client.field_1724 != null
                && client.field_1755 == null;
    }

    /**
     * @param client клиент
     * @return {@code true}, если вид от первого лица, нет свободного обзора и не идёт захват превью
     */
    public static boolean firstPerson(class_310 client) {
        return client.field_1690.method_31044().method_31034() && !active() && !LivePreview.capturing();
    }

    /**
     * Поворачивает камеру свободного обзора по движению мыши, не меняя угол взгляда игрока.
     *
     * @param dx дельта мыши по горизонтали
     * @param dy дельта мыши по вертикали
     */
    public static void turn(double dx, double dy) {
        // INSTANCE is not checked here, so callers must have a constructed module.
        FreeLook self = INSTANCE;
        // At 100% one mouse unit turns 0.15 degrees; at 50% it turns 0.075.
        float mult = 0.15F * (float) (self.sens.value / 100.0);
        self.yaw += (float) dx * mult;
        // Pitch is clamped to ±90 so the camera cannot flip over the top. Yaw is left unbounded.
        self.pitch = Math.max(-90F, Math.min(90F, self.pitch + (float) dy * mult));
    }
}
