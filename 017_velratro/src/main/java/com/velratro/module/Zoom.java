package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;

import net.minecraft.class_1802;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Zoom — приближает картинку по клавише. Два режима назначения клавиши:
 *  - «Удержание»  — зум пока клавиша зажата, отпустил — картинка возвращается;
 *  - «Переключение» — одно нажатие включает зум, второе — выключает.
 * Поддерживает плавный переход, изменение уровня прокруткой
 * и (опционально) подстройку чувствительности мыши во время зума.
 */
public final class Zoom extends Module {

    public static Zoom INSTANCE;

    public final Setting.Mode mode = new Setting.Mode("mode", "Режим клавиши", 0,
            "Удержание", "Переключение");
    public final Setting.Slider level = new Setting.Slider("level", "Увеличение", 1.5, 10.0, 0.5, 4.0);
    public final Setting.Bool smooth = new Setting.Bool("smooth", "Плавное приближение", true);
    public final Setting.Slider speed = new Setting.Slider("speed", "Скорость приближения", 1.0, 10.0, 1.0, 6.0);
    public final Setting.Bool scroll = new Setting.Bool("scroll", "Колесо меняет увеличение", true);
    public final Setting.Bool adaptSensitivity = new Setting.Bool("adaptSensitivity", "Подстраивать чувствительность", true);
    public final Setting.Slider sensitivity = new Setting.Slider("sensitivity", "Чувствительность при Zoom, %", 10, 200, 5, 100);

    private boolean zooming;        // активен сейчас (с учётом режима)
    private float cur = 1f;         // плавное текущее значение зума
    private long lastNs;

    public Zoom() {
        super("zoom", "Zoom", "Приближает картинку по клавише: удержание или переключение, колесо мыши меняет силу", "zoom");
        INSTANCE = this;
        keybind.key = GLFW.GLFW_KEY_C; // По умолчанию на C
        settings.add(mode); settings.add(level); settings.add(smooth); settings.add(speed); settings.add(scroll); settings.add(adaptSensitivity); settings.add(sensitivity);
        speed.showIf(() -> Draft.bool(smooth));
        sensitivity.showIf(() -> Draft.bool(adaptSensitivity));
        level.icon(class_1802.field_27070);
        finishSettings();
    }

    @Override
    public void onKey(boolean down, boolean once) {
        if (mode.index == 0) {
            // Удержание: активен пока клавиша зажата.
            zooming = down;
        } else {
            // Переключение: переворачиваем состояние только на момент нажатия.
            if (once) zooming = !zooming;
        }
    }

    /** Плавно сдвигает текущий зум к целевому значению (1 = без зума). */
    private void update() {
        long now = System.nanoTime();
        // The first call gets a zero step. Later steps are capped at 0.1 s, so a long gap between
        // frames cannot jump the zoom in one go.
        float dt = lastNs == 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        float target = (isActive() && zooming) ? (float) level.value : 1f;
        if (smooth.value) {
            // This is an exponential approach that does not depend on frame rate. For example,
            // speed 6 and dt 0.016 gives k = 1 − e^(−0.1152) ≈ 0.109, so the zoom covers about 11%
            // of the remaining gap this frame.
            float k = 1.0f - (float) Math.exp(-speed.value * 1.2 * dt);
            cur += (target - cur) * k;
        } else {
            cur = target;
        }
        // Snaps to the target so the approach does not creep forever and settles at exactly 1.
        if (Math.abs(target - cur) < 0.002f) cur = target;
    }

    /** Текущее значение зума (1 = без зума). */
    public float currentZoom() { return cur; }

    /** Множитель чувствительности мыши во время зума (1 = без изменений). */
    public double mouseScale() {
        // Values up to 1.001 count as no zoom, the same threshold used in apply.
        if (!isActive() || !zooming || !adaptSensitivity.value || cur <= 1.001f) return 1.0;
        // Чем сильнее зум, тем медленнее мышь: scale = (1/zoom) * (sensitivity/100)
        return (1.0 / cur) * (sensitivity.value / 100.0);
    }

    /** Преобразует FOV камеры (в градусах) с учётом зума. */
    public float apply(float fovDeg) {
        // The animation only advances when the FOV is requested.
        update();
        if (cur <= 1.001f) return fovDeg;
        double fov = Math.toRadians(fovDeg);
        // Divides the tangent of the half-angle, not the angle itself. For example, 70° at zoom 4:
        // tan 35° ≈ 0.700, divided by 4 gives 0.175, and the result is about 19.9°.
        double tan = Math.tan(fov / 2.0) / cur;
        return (float) Math.toDegrees(2.0 * Math.atan(tan));
    }

    /** Колесо мыши меняет уровень зума, пока активен режим. Возвращает true если колесо перехвачено. */
    public boolean handleScroll(double amount) {
        if (!isActive() || !zooming || !scroll.value) return false;
        if (class_310.method_1551().field_1755 != null) return false; // не мешаем прокрутке в меню
        // Each scroll event moves the level by 0.5, whatever the size of the amount.
        level.set(level.value + Math.signum(amount) * 0.5);
        BlConfig.save();
        return true;
    }
}
