package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.gui.Theme;
import com.velratro.mixin.AbstractTextureAccessor;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Фоновые картинки всех меню. Шесть встроенных, ещё можно поставить любую свою.
 * В авто-режиме встроенные сменяют друг друга по кругу и плавно перетекают одна в другую.
 */
public final class Backdrop {

    private Backdrop() {}

    /** Встроенные картинки, имена файлов в ресурсах. */
    public static final String[] FILES = {"mountains", "forest", "hills", "snow", "desert", "jungle"};
    /** Подписи плиток в экране выбора. Порядок совпадает с FILES. */
    public static final String[] NAMES = {"Горы", "Лес", "Холмы", "Снежная долина", "Пустыня", "Джунгли"};

    /** Сколько держится одна картинка в авто-режиме и сколько длится перетекание, мс. */
    private static final long PERIOD = 24000L;
    private static final long FADE = 1600L;

    /** Что выбрал игрок. -1 = картинки меняются сами по кругу, 100 = своя из файла. */
    public static final int AUTO = -1;
    public static final int CUSTOM = 100;

    /** Выбор и настройки фона, меняются через экран фона. */
    public static int choice = AUTO;
    /** Насколько глубоко притемнить картинку, процентов. По умолчанию мягкое. */
    public static int dim = 20;
    /** Медленно двигать картинку или держать её неподвижной. */
    public static boolean motion = true;
    /** Если выключено, фон всегда цельный цвет темы, без картинок вообще. */
    public static boolean enabled = true;

    /**
     * Caches textures by key. A null value records a failed load, so a broken file is not re-read
     * on every frame.
     */
    private static final Map<String, Picture> LOADED = new HashMap<>();

    private static Path customFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("velratro").resolve("background.img");
    }

    /** Есть ли у игрока своя картинка. */
    public static boolean hasCustom() {
        return Files.isRegularFile(customFile());
    }

    public static void load(JsonObject root) {
        if (root.has("backScene")) choice = root.get("backScene").getAsInt();
        // The dim value is kept within 0..80 because the slider maps its full track to exactly
        // that range.
        if (root.has("backDim")) dim = Math.max(0, Math.min(80, root.get("backDim").getAsInt()));
        if (root.has("backMotion")) motion = root.get("backMotion").getAsBoolean();
        if (root.has("backEnabled")) enabled = root.get("backEnabled").getAsBoolean();
        // An unknown choice falls back to auto. CUSTOM is kept even if the file is missing;
        // wanted() handles that case.
        if (choice != AUTO && choice != CUSTOM && !(choice >= 0 && choice < FILES.length)) choice = AUTO;
    }

    public static void save(JsonObject root) {
        root.addProperty("backScene", choice);
        root.addProperty("backDim", dim);
        root.addProperty("backMotion", motion);
        root.addProperty("backEnabled", enabled);
    }

    public static void choose(int value) {
        choice = value;
        BlConfig.save();
    }

    /**
     * Ставит игроку файл с диска своим фоном. Сначала пробуем разобрать байты,
     * файл кладём лишь после успешного разбора.
     */
    public static boolean useCustom(Path source) {
        try {
            // The bytes are decoded under a separate id so the live "custom" texture stays
            // untouched if decoding fails. The finally block always unregisters this trial
            // texture.
            if (read(Files.readAllBytes(source), "custom-check") == null) return false;
            Files.createDirectories(customFile().getParent());
            Files.copy(source, customFile(), StandardCopyOption.REPLACE_EXISTING);
            // Drops the cached old custom picture so the next picture(CUSTOM) reads the newly
            // copied file.
            release("custom");
            choose(CUSTOM);
            return true;
        } catch (Exception e) {
            System.err.println("[velratro] Не удалось поставить свой фон: " + e);
            return false;
        } finally {
            release("custom-check");
        }
    }

    private static void release(String id) {
        // Removing the key also clears a null failure marker, so a later load is attempted again.
        Picture old = LOADED.remove(id);
        if (old != null) class_310.method_1551().method_1531().method_4615(old.id);
    }

    private record Picture(class_2960 id, int w, int h) {}

    private static Picture read(byte[] bytes, String id) {
        // stb reads from off-heap memory. The outer finally frees this buffer on every path,
        // including a decode failure.
        ByteBuffer in = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            in.put(bytes).flip();
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), ch = stack.mallocInt(1);
            // The last argument 4 forces RGBA output whatever the file holds, so every pixel is 4
            // bytes.
            ByteBuffer px = STBImage.stbi_load_from_memory(in, w, h, ch, 4);
            if (px == null) return null;
            try {
                int iw = w.get(0), ih = h.get(0);
                class_1043 tex = new class_1043("velratro_back", iw, ih, false);
                class_1011 img = tex.method_4525();
                for (int y = 0; y < ih; y++)
                    for (int x = 0; x < iw; x++) {
                        // Worked example: with iw = 10, pixel x = 2, y = 1 starts at byte (1*10 +
                        // 2)*4 = 48.
                        int i = (y * iw + x) * 4;
                        // У игры в памяти ABGR, а у stb RGBA, каналы местами и альфа всегда полная.
                        img.method_4305(x, y, 0xFF000000
                                | (px.get(i + 2) & 0xFF) << 16 | (px.get(i + 1) & 0xFF) << 8 | (px.get(i) & 0xFF));
                    }
                tex.method_4524();
                // Картинку растягиваем на весь экран, поэтому включаем линейную фильтрацию.
                ((AbstractTextureAccessor) tex).velratro$setSampler(RenderSystem.getSamplerCache()
                        .method_75294(FilterMode.LINEAR));
                // Each cache key gets its own texture id, e.g. "custom-check" becomes
                // "dyn/back_custom_check", so the trial and live custom textures never share one.
                class_2960 loc = class_2960.method_60655("velratro", "dyn/back_" + id.replace('-', '_'));
                class_310.method_1551().method_1531().method_4616(loc, tex);
                Picture pic = new Picture(loc, iw, ih);
                LOADED.put(id, pic);
                return pic;
            } finally {
                STBImage.stbi_image_free(px);
            }
        } finally {
            MemoryUtil.memFree(in);
        }
    }

    /**
     * idx must be CUSTOM or 0..FILES.length-1; any other value fails on the array index.
     */
    private static Picture picture(int idx) {
        String key = idx == CUSTOM ? "custom" : FILES[idx];
        Picture p = LOADED.get(key);
        // A stored null means an earlier failure, and it is returned without retrying.
        if (p != null || LOADED.containsKey(key)) return p;
        try {
            if (idx == CUSTOM) {
                p = read(Files.readAllBytes(customFile()), key);
            } else {
                try (InputStream stream = Backdrop.class.getResourceAsStream("/assets/velratro/textures/img/backgrounds/"
                        + key + ".jpg")) {
                    // A missing resource yields a null stream. The resulting NullPointerException
                    // is caught below and recorded as a failure.
                    p = read(stream.readAllBytes(), key);
                }
            }
        } catch (Exception e) {
            System.err.println("[velratro] Не удалось загрузить фон " + key + ": " + e);
        }
        if (p == null) LOADED.put(key, null);
        return p;
    }

    /** Какой фон сейчас на экране и какой был до него; -2 значит ещё ни одного. */
    private static int current = -2;
    /**
     * -2 is kept distinct from AUTO (-1) and from every valid index.
     */
    private static int previous = -2;
    private static long changedAt;

    private static int wanted(long now) {
        // CUSTOM without a file on disk falls through to the rotation below.
        if (choice == CUSTOM && hasCustom()) return CUSTOM;
        if (choice >= 0 && choice < FILES.length) return choice;
        // The rotation is driven by wall-clock time, e.g. 50000 ms gives 50000/24000 = 2, which is
        // "hills". Each picture holds for 24 s, and the full cycle is 144 s.
        return (int) ((now / PERIOD) % FILES.length);
    }

    /** Рисуем фон, растянув на весь экран, при смене картинки он плавно перетекает. */
    public static void draw(class_332 g, float alpha) {
        if (!enabled) {
            // Цельный цвет темы: для тех, кому даже спокойные картинки мешают.
            g.method_25294(0, 0, g.method_51421(), g.method_51443(), argb(alpha, Theme.current().main & 0xFFFFFF));
            return;
        }
        long now = System.currentTimeMillis();
        int want = wanted(now);
        if (want != current) {
            // On the first draw previous becomes -2, so no fade is played.
            previous = current;
            current = want;
            changedAt = now;
        }
        int w = g.method_51421(), h = g.method_51443();
        // t climbs from 0 to 1 over 1600 ms. At t = 0.25 smoothstep gives 0.156, and at t = 0.5 it
        // gives 0.5.
        float t = Math.min(1f, (now - changedAt) / (float) FADE);
        if (t < 1f && previous != -2) {
            // Новый слой проявляется поверх старого по smoothstep.
            layer(g, previous, w, h, alpha, now);
            layer(g, current, w, h, alpha * t * t * (3 - 2 * t), now);
        } else {
            layer(g, current, w, h, alpha, now);
        }
        // Поверх картинки притемняем: содержимое меню должно читаться.
        g.method_25294(0, 0, w, h, argb(alpha * dim / 100f, 0));
        // Снизу ещё градиентная тень.
        g.method_25296(0, h / 3, w, h, 0, argb(alpha * 0.8f, 0));
    }

    /** Складывает альфу, обрезанную до 0..1, с цветом без альфы. */
    private static int argb(float alpha, int rgb) {
        // Example: alpha 0.5 gives 127 in the top byte. A full alpha of 255 makes the int
        // negative, which is the expected ARGB form.
        return (int) (Math.max(0, Math.min(1, alpha)) * 255) << 24 | rgb;
    }

    private static void layer(class_332 g, int idx, int w, int h, float alpha, long now) {
        Picture p = picture(idx);
        // A picture that failed to load is replaced with a dark solid fill of the same alpha.
        if (p == null) { g.method_25294(0, 0, w, h, argb(alpha, 0x101318)); return; }
        // Cover со смещением больше, чем на "рамку", поэтому картинка и не кончается.
        float base = Math.max(w / (float) p.w, h / (float) p.h);
        // Два прогона на разных длинах, то вдох, то сдвиг, издалека не повторяется.
        float scale = motion ? 1.05f + 0.035f * (float) Math.sin((now % 46000) / 46000.0 * Math.PI * 2) : 1f;
        float dx = motion ? (float) Math.sin((now % 61000) / 61000.0 * Math.PI * 2) * w * 0.012f : 0;
        float dw = p.w * base * scale, dh = p.h * base * scale;
        // Push and pop keep the translate and scale local to this layer.
        g.method_51448().pushMatrix();
        g.method_51448().translate((w - dw) / 2f + dx, (h - dh) / 2f);
        g.method_51448().scale(dw / p.w, dh / p.h);
        // The image is drawn at its own pixel size; the matrix above stretches it to dw by dh. The
        // white tint only carries the alpha.
        g.method_25291(class_10799.field_56883, p.id, 0, 0, 0f, 0f, p.w, p.h, p.w, p.h, argb(alpha, 0xFFFFFF));
        g.method_51448().popMatrix();
    }
}
