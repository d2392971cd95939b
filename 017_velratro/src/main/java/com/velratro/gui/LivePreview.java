package com.velratro.gui;

import com.velratro.mixin.GameRendererCameraAccessor;
import com.velratro.module.PreviewStage;

/**
 * Живой 3D-пример модуля в интерфейсе: сцена примера ({@link PreviewStage})
 * рендерится в отдельный offscreen-таргет, который затем выводится текстурой.
 */
public final class LivePreview {
    private LivePreview() {}

    /** Угол поворота вида примера. */
    public static float turn = 150f;

    /** Наклон камеры примера: сверху (32°) для наземных сцен, иначе 12°. */
    public static float pitch() {
        return wanted != null && PreviewStage.ground(wanted) ? 32f : 12f;
    }

    private static final net.minecraft.class_2960 VIEW = net.minecraft.class_2960.method_60655("velratro", "live_preview");

    /** Камера отрисовки примера (отдельная, чтобы не трогать основную). */
    private static final net.minecraft.class_4184 camera = new net.minecraft.class_4184();

    private static net.minecraft.class_6367 target;
    private static Frame texture;

    /** Модуль, для которого запрошен пример, и время последнего запроса. */
    private static com.velratro.module.Module wanted;
    private static long asked;
    private static long next;
    private static boolean capturing;

    public static boolean capturing() { return capturing; }
    private static boolean ready;

    /** Модули, для которых есть живой пример. */
    static boolean supports(com.velratro.module.Module module) {
        return module instanceof com.velratro.module.WorldVisuals.ChinaHat
                || module instanceof com.velratro.module.Nimb
                || module instanceof com.velratro.module.Wings
                || module instanceof com.velratro.module.Aura
                || module instanceof com.velratro.module.BodyGlow
                || module instanceof com.velratro.module.Cape
                || module instanceof com.velratro.module.Backpack
                || module instanceof com.velratro.module.Pet
                || module instanceof com.velratro.module.Atmosphere.SelfNametag
                || module instanceof com.velratro.module.Atmosphere.World
                || module instanceof com.velratro.module.Atmosphere.Particles
                || PreviewStage.supports(module);
    }

    /** Рисуем фон и, если кадр уже готов, снимок примера. */
    static void draw(net.minecraft.class_332 graphics, com.velratro.module.Module module, float x, float y, float w, float h) {
        if (wanted != module) {
            // Начальный угол для нового модуля: плащ и рюкзак — со спины (0°),
            // трейл — сбоку (100°), остальное — 150°.
            turn = (module instanceof com.velratro.module.Cape || module instanceof com.velratro.module.Backpack)
                    ? 0f
                    : (module instanceof com.velratro.module.Trails ? 100f : 150f);
            ready = false; // у нового модуля свой угол/состояние — не мигаем старым
        }
        wanted = module;
        asked = System.nanoTime();

        int sx = Math.round(Gfx.guiX(x)), sy = Math.round(Gfx.guiY(y));
        int ex = Math.round(Gfx.guiX(x + w)), ey = Math.round(Gfx.guiY(y + h));
        // Ширина кадра по соотношению сторон окна, но не уже области.
        var window = net.minecraft.class_310.method_1551().method_22683();
        // Example: a 100x100 area in a 1920x1080 window gives vw = 178, so the frame is wider than
        // the area and its sides get cropped.
        int vw = Math.max(ex - sx, Math.round((float) (ey - sy) * window.method_4489()
                / Math.max(1, window.method_4506())));
        graphics.method_25294(sx, sy, ex, ey, 0xFF101319);
        // Наземные сцены увеличиваются меньше, остальные — сильнее.
        float zoom = !PreviewStage.ground(module) ? 1.9f : 1.15f;
        int scaledW = Math.round(vw * zoom);
        int scaledH = Math.round((ey - sy) * zoom);
        if (ready) {
            // Кадр таргета перевёрнут по вертикали (отрицательная высота региона);
            // вырезаем центральную часть увеличенного кадра.
            graphics.method_25302(net.minecraft.class_10799.field_56883,
                    VIEW, sx, sy, (scaledW - (ex - sx)) / 2f, (scaledH + (ey - sy)) / 2f,
                    ex - sx, ey - sy, ex - sx, -(ey - sy), scaledW, scaledH);
        }
    }

    /** На каждом кадре игры: обновляем пример ТОЛЬКО если он видим (и раз в 50 мс). */
    public static void capture(net.minecraft.class_9779 counter, net.minecraft.class_757 gameRenderer) {
        var client = net.minecraft.class_310.method_1551();
        long now = System.nanoTime();
        // Пример считается видимым, пока его запрашивали не позже 200 мс назад.
        if (capturing || wanted == null || client.field_1687 == null || client.field_1724 == null
                || now - asked > 200_000_000L) {
            if (now - asked > 200_000_000L) ready = false;
            return;
        }
        if (now < next) return;
        // At most one capture every 50 ms, about 20 per second.
        next = now + 50_000_000L;

        var window = client.method_22683();
        // Height is capped at 480 px and width follows the window's aspect ratio: a 1920x1080
        // window gives 853x480.
        int ph = Math.min(480, window.method_4506());
        int pw = Math.max(1, ph * window.method_4489() / Math.max(1, window.method_4506()));
        // The target is created once and resized only when the window size changes.
        if (target == null) {
            target = new net.minecraft.class_6367("velratro preview", pw, ph, true);
        } else if (target.field_1482 != pw || target.field_1481 != ph) {
            target.method_1234(pw, ph);
        }
        if (texture == null) {
            texture = new Frame();
            client.method_1531().method_4616(VIEW, texture);
        }
        // Rebound on every capture so the texture follows the target's current buffers after a
        // resize.
        texture.use(target);

        // The local copy makes the finally block restore the same module that was changed here.
        final var module = wanted;
        boolean wasEnabled = module.enabled;
        // Временно включаем «self», чтобы пример показывал эффект на своём игроке.
        java.util.List<com.velratro.module.Setting.Bool> selfOn = new java.util.ArrayList<>();
        var previousTarget = client.method_1522();
        var accessor = (GameRendererCameraAccessor) gameRenderer;
        var previousCamera = accessor.velratro$getMainCamera();
        try {
            com.velratro.config.Draft.preview(module.settings, () -> {
                try {
                capturing = true;
                module.enabled = true;
                for (com.velratro.module.Setting setting : module.settings) {
                    // Only flags that were off are collected, so the restore below turns off just
                    // those.
                    if (setting.id.equals("self") && setting instanceof com.velratro.module.Setting.Bool flag && !flag.value) {
                        flag.value = true;
                        selfOn.add(flag);
                    }
                }
                ((com.velratro.mixin.MinecraftAccessor) client).velratro$setMainRenderTarget(target);
                accessor.velratro$setMainCamera(camera);
                float tickDelta = counter.method_60637(true);
                // Ставим камеру по игроку, прогоняем несколько её тиков,
                // чтобы положение устоялось, и ставим ещё раз.
                camera.method_19321(client.field_1687, client.field_1724, true, false, tickDelta);
                // Eight camera ticks let its position settle before the second setup.
                for (int i = 0; i < 8; i++) camera.method_19317();
                camera.method_19321(client.field_1687, client.field_1724, true, false, tickDelta);
                // Сцена примера на время кадра; после рендера откатывается.
                Runnable sceneReset = PreviewStage.apply(module);
                try {
                    gameRenderer.method_3188(counter);
                } finally {
                    // Runs even if the render throws, so the preview scene never outlives the
                    // frame.
                    sceneReset.run();
                }
                // Set only after a completed render, so draw() never shows a target that was never
                // drawn.
                ready = true;
                } finally {
                    // Временные включения живут ровно один кадр.
                    for (var flag : selfOn) flag.value = false;
                    module.enabled = wasEnabled;
                }
            });
        } catch (Throwable ex) {
            System.err.println("[velratro] Пример не нарисовался: " + ex);
            // After a failure the next attempt waits 2 s instead of 50 ms; ready keeps its
            // previous value.
            next = now + 2_000_000_000L; // пауза перед следующей попыткой
            return;
        } finally {
            accessor.velratro$setMainCamera(previousCamera);
            ((com.velratro.mixin.MinecraftAccessor) client).velratro$setMainRenderTarget(previousTarget);
            // Cleared last so capture can run again on the next frame.
            capturing = false;
        }
    }

    /** Текстура, показывающая цветовой буфер offscreen-таргета. */
    private static final class Frame extends net.minecraft.class_1044 {
        void use(net.minecraft.class_276 fb) {
            // Ссылаемся на ресурсы таргета, не владея ими.
            field_56974 = fb.method_30277();
            field_60597 = fb.method_71639();
            field_63613 = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                    .method_75294(com.mojang.blaze3d.textures.FilterMode.LINEAR);
        }

        @Override
        public void close() {
            // ничего: ресурсы принадлежат таргету
        }
    }
}
