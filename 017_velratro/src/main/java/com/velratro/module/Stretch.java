/*
 * Computes the projection aspect ratio the renderer should use, blending from the native ratio
 * toward a stretched one. Each aspect call first runs update, which moves a blend factor t toward
 * 1 while the module is active and toward 0 otherwise, timed by the real gap between calls. The
 * preset picks a fixed ratio from RATIOS, and preset 0 multiplies the native ratio by amount
 * instead.
 */
package com.velratro.module;

import com.velratro.config.Draft;

/**
 * Растягивает картинку по ширине, подменяя соотношение сторон проекции:
 * по пресету или своим множителем, с плавным переходом при включении и
 * выключении.
 */
public final class Stretch extends Module {
    public static Stretch INSTANCE;

    /** 0 - «Своё», тогда берётся amount. */
    public final Setting.Mode preset = new Setting.Mode("preset", "Пропорции", 1,
            "Своё", "4:3", "5:4", "3:2", "16:10", "16:9", "21:9", "1:1");
    public final Setting.Slider amount = new Setting.Slider("amount", "Своё растяжение", 0.5, 1.5, 0.05, 0.75);
    public final Setting.Bool smooth = new Setting.Bool("smooth", "Плавный переход", true);
    public final Setting.Slider speed = new Setting.Slider("speed", "Скорость перехода", 1.0, 10.0, 1.0, 5.0);

    private float t; // 0 - родной размер, 1 - полное растяжение
    /**
     * Zero means aspect has not been called yet, so the first step gets dt 0.
     */
    private long lastNs;

    /**
     * Indexed in the same order as the preset names; entry 0 is unused because the custom preset
     * derives its ratio from amount.
     */
    private static final double[] RATIOS = {0, 4.0 / 3.0, 5.0 / 4.0, 3.0 / 2.0, 16.0 / 10.0, 16.0 / 9.0, 21.0 / 9.0, 1.0};

    public Stretch() {
        super("stretch", "Stretch",
                "Растягивает картинку по ширине, как растянутое разрешение: 4:3, 5:4 и другие пропорции",
                "stretch");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(preset);
        settings.add(amount);
        settings.add(smooth);
        settings.add(speed);
        // «своё» показываем только когда оно и выбрано
        amount.showIf(() -> Draft.mode(preset) == 0);
        speed.showIf(() -> Draft.bool(smooth));
        finishSettings();
    }

    private void update() {
        long now = System.nanoTime();
        // Capping dt at 0.1 s keeps a long gap between frames from finishing the transition in one
        // step.
        float dt = lastNs == 0 ? 0 : Math.min(0.1f, (now - lastNs) / 1e9f);
        lastNs = now;
        float target = isActive() ? 1f : 0f;
        if (smooth.value) {
            // With speed 5 at 60 fps, dt is about 0.0167 and k = 1 - e^(-0.1), about 0.095, so t
            // covers roughly 9.5% of the remaining gap each frame.
            float k = 1f - (float) Math.exp(-speed.value * 1.2 * dt);
            t += (target - t) * k;
        } else {
            t = target;
        }
        // The exponential approach never lands exactly, so t snaps to the target once it is this
        // close.
        if (Math.abs(target - t) < 0.002f) t = target;
    }

    /** Итоговое соотношение сторон: родное или уже растянутое. */
    public float aspect(float nativeAspect) {
        update();
        if (t <= 0.001f) return nativeAspect;
        // With native 16:9 (about 1.778), preset 4:3 and t = 0.5, the result is 1.778 + (1.333 -
        // 1.778) * 0.5, about 1.556.
        double wanted = preset.index == 0 ? nativeAspect * amount.value : RATIOS[preset.index];
        return (float) (nativeAspect + (wanted - nativeAspect) * t);
    }
}
