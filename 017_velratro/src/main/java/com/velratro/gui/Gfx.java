package com.velratro.gui;

import com.velratro.mixin.AbstractTextureAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Графические примитивы в пиксельно-правильном и сглаженном виде. Числа — в «единицах дизайна»,
 * но выведены на пиксели так, что:
 *
 * <ul>
 *   <li>граница каждой фигуры лежит на целом пикселе экрана — без полупиксельного «расплывания»;</li>
 *   <li>размеры берутся как разница округлённых границ, а не как округление размера — так текст
 *       и сами фигуры стоят строго по сетке, без дрейфа на ±1 px;</li>
 *   <li>края скруглённых фигур и контуры букв сглажены по площади пикселя (SDF).</li>
 * </ul>
 *
 * SDF-фигуры кэшируются в динамические текстуры; растеризатор шрифта (stb_truetype из LWJGL)
 * кладёт контуры глифов в атлас-текстуры — пиксели считаются один раз, а не каждый кадр.
 */
public final class Gfx {

    private Gfx() {}

    /** Смещение окна и GUI-масштаб формы, заданные {@link #begin}. */
    private static float ox, oy, guiScale = 1f;

    /** Счётчик уникальных имён динамических текстур. */
    private static int counter;

    /** Общая прозрачность отрисовки (0..1): альфа всех цветов умножается на неё.
     *  По умолчанию — полностью непрозрачно. */
    private static float alpha = 1f;

    /**
     * Clamped to 0..1.
     */
    public static void setAlpha(float a) { alpha = Math.max(0f, Math.min(1f, a)); }

    public static float getAlpha() { return alpha; }

    /** Включает текущую общую прозрачность в альфа цвета — все примитивы и глифы идут через это. */
    private static int c(int color) {
        // At full opacity the colour is returned bit-for-bit. Otherwise, for example, alpha 0.5
        // turns 0xFF into 0x80 (127.5 rounds to 128).
        return alpha >= 0.999f ? color : a(color, alpha);
    }

    /** Координата точки дизайна в GUI-координатах текущего окна формы. */
    public static float guiX(float x) { return ox + x * guiScale; }

    public static float guiY(float y) { return oy + y * guiScale; }

    /** Задаёт окно формы и GUI-масштаб; все координаты и размеры далее — в единицах дизайна. */
    public static void begin(float x, float y, float scale) {
        ox = x;
        oy = y;
        guiScale = scale;
    }

    /** Окно формы на весь экран: единица = px GUI. */
    public static void beginGui() {
        begin(0f, 0f, 1f);
    }

    /** Экранных пикселей на единицу GUI (GUI-масштаб окна, не меньше 1). */
    private static float pixelScale() {
        // Clamped to at least 1 so the 1/pixelScale divisor in inPixelSpace stays finite.
        return Math.max(1, class_310.method_1551().method_22683().method_4495());
    }

    /** Экранных пикселей на единицу дизайна: по нему задаётся итоговый размер текстур. */
    public static float unit() {
        return guiScale * pixelScale();
    }

    /** Сетка: экранный пиксель = (начало окна + дизайн · масштаб) · pixelScale — единая формула
     *  на всех путях, поэтому раскладка текста и фигур не пляшет.
     *  @param x координата точки дизайна по оси X
     *  @return экранная координата в пикселях */
    private static int toPixelX(float x) {
        // The absolute edge is rounded, never the size, so neighbouring shapes sharing an edge
        // land on the same pixel. For example, with pixelScale 2.5, x = 0.3 and w = 1: left =
        // round(0.75) = 1, right = round(3.25) = 3, width 2.
        return Math.round((ox + x * guiScale) * pixelScale());
    }

    /* …аналог для оси Y. */
    private static int toPixelY(float y) {
        return Math.round((oy + y * guiScale) * pixelScale());
    }

    /** Выполняет отрисовку в пространстве экранных пикселей: координаты внутри совпадают
     *  с пикселями экрана. */
    private static void inPixelSpace(class_332 g, Runnable draw) {
        // Scaling by 1/pixelScale makes integer coordinates inside draw equal screen pixels. The
        // push/pop pair leaves the caller's matrix unchanged.
        float inv = 1f / pixelScale();

        g.method_51448().pushMatrix();

        g.method_51448().scale(inv, inv);
        draw.run();
        g.method_51448().popMatrix();
    }

    /** Умножает альфа-канал цвета на {@code a}. */
    public static int a(int color, float a) {
        // The unsigned shift keeps the alpha byte from sign-extending. The clamp covers factors
        // above 1.
        int alpha = Math.round((color >>> 24 & 0xFF) * a);

        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF);
    }

    /** Контрастный текст к заливке: на светлом фоне — тёмный, на тёмном — светлый. */
    public static int contrast(int bg) {
        // Rec. 601 luma weights. Backgrounds brighter than 0.6 get near-black text.
        float luma = (0.299f * (bg >> 16 & 0xFF) + 0.587f * (bg >> 8 & 0xFF) + 0.114f * (bg & 0xFF)) / 255f;

        return luma > 0.6f ? 0xFF111111 : 0xFFFFFFFF;
    }

    /** Линейная интерполяция между цветами. */
    public static int lerp(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));

        int result = 0;
        // Walks the channels from alpha (shift 24) down to blue (shift 0), each interpolated
        // separately. For example, 0x00 → 0xFF at t = 0.5 gives 128.
        for (int shift = 24; shift >= 0; shift -= 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;

            result |= (Math.round(a + (b - a) * t) & 0xFF) << shift;
        }

        return result;
    }

    /** Закрашенный прямоугольник с пиксельно-ровными границами. */
    public static void fillRect(class_332 g, float x, float y, float w, float h, int color) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);
        int a = c(color);

        // Each side is forced to at least one pixel, so thin lines never vanish after rounding.
        inPixelSpace(g, () -> g.method_25294(x1, y1, Math.max(x2, x1 + 1), Math.max(y2, y1 + 1), a));
    }

    /** Включает обрезку отрисовки по прямоугольнику. */
    public static void scissor(class_332 g, float x, float y, float w, float h) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);

        inPixelSpace(g, () -> g.method_44379(x1, y1, x2, y2));
    }

    /** Вертикальный градиент (сплошная заливка при равных цветах). */
    public static void gradient(class_332 g, float x, float y, float w, float h, int top, int bottom) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);
        int a = c(top), b = c(bottom);

        inPixelSpace(g, () -> g.method_25296(x1, y1, x2, y2, a, b));
    }

    /** Отрисовывает текстуру целиком квадратом {@code size}.
     *  {@code texW}/{@code texH} — исходный размер текстуры в пикселях. */
    public static void texture(class_332 g, class_2960 id, int texW, int texH, float x, float y, float size) {
        // Size is rounded from the design size and position from the edge; the texture is at least
        // 1×1 px.
        int px = Math.max(1, Math.round(size * unit()));
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int a = c(0xFFFFFFFF);

        inPixelSpace(g, () -> g.method_25293(class_10799.field_56883, id, x1, y1, 0f, 0f,
                px, px, texW, texH, texW, texH, a));
    }

    /** Квадратный регион текстуры (спрайт-лист): u/v в пикселях исходной текстуры,
     *  сторона региона — {@code regionSize}. */
    public static void textureRegion(class_332 g, class_2960 id, int texW, int texH,
                                     int u, int v, int regionSize, float x, float y, float size) {
        int px = Math.max(1, Math.round(size * unit()));
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int a = c(0xFFFFFFFF);

        inPixelSpace(g, () -> g.method_25293(class_10799.field_56883, id, x1, y1, (float) u, (float) v,
                px, px, regionSize, regionSize, texW, texH, a));
    }

    /** Текстура целиком в прямоугольник {@code w×h}. */
    public static void textureRect(class_332 g, class_2960 id, int texW, int texH, float x, float y,
                                   float w, float h) {
        int pw = Math.max(1, Math.round(w * unit()));
        int ph = Math.max(1, Math.round(h * unit()));
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int a = c(0xFFFFFFFF);

        inPixelSpace(g, () -> g.method_25293(class_10799.field_56883, id, x1, y1, 0f, 0f,
                pw, ph, texW, texH, texW, texH, a));
    }

    /** Сцена для фона: PNG из ассетов (scenes/&lt;name&gt;.png) с cover-кропом
     *  в рамку (как object-fit: cover) и скруглением углов.
     *  Кэшируется под точный размер, радиус и позицию кадра. */
    private static final Map<String, class_1011> SCENES = new HashMap<>();

    private static final Map<String, class_2960> COVERS = new HashMap<>();

    private static class_1011 sceneSource(String name) {
        // HashMap.computeIfAbsent stores nothing when the function returns null, so a scene that
        // failed to load is tried again on every call.
        return SCENES.computeIfAbsent(name, n -> {
            try (InputStream in = Gfx.class.getResourceAsStream(
                    "/assets/velratro/textures/img/scenes/" + n + ".png")) {
                return class_1011.method_4309(in);
            } catch (Exception e) {
                System.err.println("[velratro] Не удалось загрузить сцену " + n + ": " + e);
                return null;
            }
        });
    }

    /**
     * @param w ширина цели в дизайн-единицах
     * @param r радиус скругления
     * @param focus 0..1 — смещение кропа по X (0 = левый край, 1 = правый, 0.5 = центр).
     *              По Y кроп всегда чуть ниже центра (0.55). */
    public static void scene(class_332 g, String name, float x, float y, float w, float h, float r, float focus) {
        int dw = Math.max(1, Math.round(w * unit()));
        int dh = Math.max(1, Math.round(h * unit()));
        int rr = Math.round(r * unit());
        String key = name + "@" + dw + "x" + dh + "r" + rr + "p" + focus;

        /* Кэш ограничен: при переполнении сбрасывается целиком. */
        if (COVERS.size() > 48 && !COVERS.containsKey(key)) {
            for (class_2960 old : COVERS.values()) {
                class_310.method_1551().method_1531().method_4615(old);
            }

            COVERS.clear();
        }

        class_2960 id = COVERS.get(key);
        if (id == null) {
            class_1011 src = sceneSource(name);
            if (src == null) {
                rrect(g, x, y, w, h, r, 0xFF3A4452);

                return;
            }

            class_1043 tex = new class_1043("velratro_scene", dw, dh, true);
            class_1011 out = tex.method_4525();

            /* object-fit: cover; по X — focus, по Y — 55%. */
            double scale = Math.max(dw / (double) src.method_4307(), dh / (double) src.method_4323());
            double offX = (src.method_4307() - dw / scale) * focus;
            double offY = (src.method_4323() - dh / scale) * 0.55;

            for (int py = 0; py < dh; py++) {
                for (int px2 = 0; px2 < dw; px2++) {
                    // Samples are taken at output pixel centres. The −0.5 below moves them onto
                    // source texel centres. The clamp to size − 1.001 keeps sx0 + 1 and sy0 + 1
                    // inside the image.
                    double sx = (px2 + 0.5) / scale + offX;
                    double sy = (py + 0.5) / scale + offY;

                    /* Билинейная выборка исходника. */
                    sx = Math.max(0, Math.min(src.method_4307() - 1.001, sx - 0.5));
                    sy = Math.max(0, Math.min(src.method_4323() - 1.001, sy - 0.5));

                    int sx0 = (int) sx, sy0 = (int) sy;
                    float fx = (float) (sx - sx0), fy = (float) (sy - sy0);
                    int c00 = src.method_61940(sx0, sy0), c10 = src.method_61940(sx0 + 1, sy0);
                    int c01 = src.method_61940(sx0, sy0 + 1), c11 = src.method_61940(sx0 + 1, sy0 + 1);

                    int color = lerp(lerp(c00, c10, fx), lerp(c01, c11, fx), fy);
                    // The rounded-rect mask is centred in the target with half-sizes equal to half
                    // the target. Its coverage replaces the source alpha entirely.
                    double cover = cov(sdf(px2 + 0.5, py + 0.5, dw / 2.0, dh / 2.0, dw / 2.0, dh / 2.0, rr));

                    out.method_61941(px2, py, (color & 0x00FFFFFF) | ((int) Math.round(cover * 255) << 24));
                }
            }

            tex.method_4524();
            id = register("scene", tex);
            COVERS.put(key, id);
        }

        class_2960 sceneId = id;
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int a = c(0xFFFFFFFF);

        inPixelSpace(g, () -> blitShape(g, sceneId, x1, y1, dw, dh, a));
    }

    /** Холсты {@link #canvas}: текстура под размер, перерисовывается при смене ключа контента. */
    private static final Map<String, Canvas> CANVASES = new HashMap<>();

    /** Точка отсчёта монотонного времени для {@link #seconds}. */
    private static final long T0 = System.nanoTime();

    /** SDF-фигуры и растушёвка кэшируются в динамические текстуры: {@code kind} — вид фигуры,
     *  {@code e} — ширина обводки (для свечения — растекание наружу). */
    private static final Map<SKey, class_2960> SHAPES = new HashMap<>();

    /** Суммарное число пикселей закэшированных фигур. */
    private static long shapePx;

    /** Декодированные PNG стикеров. */
    private static final Map<String, class_1011> SOURCES = new HashMap<>();

    public static class_1011 source(String name) {
        // Only successful decodes are cached; a missing sticker is looked up again on every call.
        class_1011 img = SOURCES.get(name);

        if (img != null) return img;

        try (InputStream in = Gfx.class.getResourceAsStream(
                "/assets/velratro/textures/img/stickers/" + name + ".png")) {
            class_1011 read = class_1011.method_4309(in);

            SOURCES.put(name, read);

            return read;
        } catch (Exception | Error ignored) {
            return null;
        }
    }

    /** Уменьшенные копии стикеров, по ключу «имя@ширина x высота». */
    private static final Map<String, class_2960> IMAGES = new HashMap<>();

    /** Стикер квадратом {@code size}. */
    public static void image(class_332 g, String name, float x, float y, float size, int color) {
        float px = size * unit();
        int w = Math.max(1, Math.round(px)), h = w;

        blitImage(g, name, w, h, x, y, color);
    }

    /** По высоте с сохранением пропорций — возвращает ширину в тех же единицах. */
    public static float imageH(class_332 g, String name, float x, float y, float h, int color) {
        float w = h * aspect(name);
        int ph = Math.max(1, Math.round(h * unit()));

        blitImage(g, name, Math.max(1, Math.round(w * unit())), ph, x, y, color);

        return w;
    }

    /** Ширина в дизайн-единицах при заданной высоте, без отрисовки — для расчёта раскладки. */
    public static float widthAtHeight(String name, float h) {
        return h * aspect(name);
    }

    private static float aspect(String name) {
        class_1011 img = source(name);

        // A missing image counts as square.
        return img == null ? 1f : (float) img.method_4307() / img.method_4323();
    }

    private static void blitImage(class_332 g, String name, int w, int h, float x, float y, int color) {
        // The key includes the pixel size, so every drawn size gets its own downscaled copy. A
        // null result is not stored and is retried.
        class_2960 id = IMAGES.computeIfAbsent(name + "@" + w + "x" + h, key -> scaled(name, w, h));

        if (id == null) return;

        int x1 = toPixelX(x), y1 = toPixelY(y);
        int a = c(color);

        inPixelSpace(g, () -> g.method_25293(class_10799.field_56883, id, x1, y1, 0f, 0f, w, h, w, h, w, h, a));
    }

    /** Уменьшает PNG до {@code w×h} усреднением по площади с весом по альфе
     *  и регистрирует результат как текстуру. */
    private static class_2960 scaled(String name, int w, int h) {
        try {
            class_1011 src = source(name);

            if (src == null) return null;

            int sw = src.method_4307(), sh = src.method_4323();
            class_1043 tex = new class_1043("velratro_img", w, h, true);
            class_1011 out = tex.method_4525();
            // Source pixels per output pixel on each axis. For example, a 64×64 sticker drawn at
            // 16×16 gives sx = sy = 4, so every output pixel averages a 4×4 block.
            double sx = sw / (double) w, sy = sh / (double) h;

            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    double y0 = py * sy, y1 = y0 + sy, x0 = px * sx, x1 = x0 + sx;

                    double aSum = 0;
                    double rSum = 0, gSum = 0, bSum = 0;
                    for (int sy0 = (int) Math.floor(y0); sy0 < Math.min(sh, (int) Math.ceil(y1)); sy0++) {
                        // Each source pixel is weighted by how much of it falls inside the output
                        // pixel's footprint, so non-integer ratios stay exact. For example, with
                        // sx = 1.5, output pixel 1 spans [1.5, 3): source pixel 1 gets weight 0.5
                        // and source pixel 2 gets weight 1.
                        double wy = Math.min(sy0 + 1.0, y1) - Math.max(sy0, y0);

                        for (int sx0 = (int) Math.floor(x0); sx0 < Math.min(sw, (int) Math.ceil(x1)); sx0++) {
                            double wt = wy * (Math.min(sx0 + 1.0, x1) - Math.max(sx0, x0));
                            int argb = src.method_61940(sx0, sy0);
                            // Colour sums are weighted by alpha, so the RGB of fully transparent
                            // pixels never leaks into the average and darkens edges.
                            double wa = wt * (argb >>> 24);

                            aSum += wa;
                            rSum += wa * (argb >> 16 & 255);
                            gSum += wa * (argb >> 8 & 255);
                            bSum += wa * (argb & 255);
                        }
                    }
                    if (aSum <= 0) {
                        out.method_61941(px, py, 0);
                    } else {
                        // Alpha is the area-weighted mean (alpha sum divided by footprint area).
                        // RGB is divided by the alpha sum, which undoes the weighting. A footprint
                        // with no alpha at all becomes transparent black.
                        out.method_61941(px, py, (Math.min(255, (int) Math.round(aSum / (sx * sy))) << 24)
                                | ((int) Math.round(rSum / aSum) << 16) | ((int) Math.round(gSum / aSum) << 8)
                                | (int) Math.round(bSum / aSum));
                    }
                }
            }

            tex.method_4524();
            return register("img_" + name, tex);
        } catch (Exception | Error e) {
            System.err.println("[velratro] Не удалось загрузить изображение " + name + ": " + e);

            return null;
        }
    }

    /** Монотонное время в секундах для анимаций. */
    public static float seconds() {
        return (System.nanoTime() - T0) / 1_000_000_000f;
    }

    /** Текущий GUI-масштаб формы. */
    public static float scale() {
        return guiScale;
    }

    /** Закрашенный скруглённый прямоугольник. */
    public static void rrect(class_332 g, float x, float y, float w, float h, float r, int color) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);
        int a = c(color);

        inPixelSpace(g, () -> rrectPx(g, x1, y1, x2, y2, Math.round(r * unit()), a));
    }

    /** Плашка с обводкой: заливка внутри, по краю — сглаженное кольцо. */
    public static void box(class_332 g, float x, float y, float w, float h, float r, int fill, int edge) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);
        int rr = Math.round(r * unit());
        // The ring is 0.75 design units thick, but never thinner than one screen pixel.
        int th = Math.max(1, Math.round(unit() * 0.75f));
        int fa = c(fill), ea = c(edge);

        inPixelSpace(g, () -> {
            // The fill is inset by the ring thickness, and its radius is shrunk by the same amount
            // so the arcs stay concentric. Semi-transparent fill and edge colours therefore never
            // overlap.
            rrectPx(g, x1 + th, y1 + th, x2 - th, y2 - th, Math.max(0, rr - th), fa);

            ringPx(g, x1, y1, x2, y2, rr, th, ea);
        });
    }

    /** Мягкое свечение вокруг плашки. */
    public static void glow(class_332 g, float x, float y, float w, float h, float r, int color, float power) {
        if (power <= 0.01f) return;

        // The glow spreads at least 4 px. At full power its colour alpha is scaled to 34 %.
        int ext = Math.max(4, Math.round(9 * unit())), rr = Math.round(r * unit());
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);
        int a = a(c(color), 0.34f * Math.min(1f, power));

        inPixelSpace(g, () -> {
            int iw = x2 - x1, ih = y2 - y1;
            if (iw <= 0 || ih <= 0) return;

            class_2960 id = shape(2, iw, ih, Math.min(rr, Math.min(iw, ih) / 2), ext);

            if (id != null) blitShape(g, id, x1 - ext, y1 - ext, iw + 2 * ext, ih + 2 * ext, a);
        });
    }

    /** Блик: скруглённая заливка, затухающая сверху вниз. */
    public static void sheen(class_332 g, float x, float y, float w, float h, float r, int color) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int x2 = toPixelX(x + w), y2 = toPixelY(y + h);
        int a = c(color);

        inPixelSpace(g, () -> {
            int iw = x2 - x1, ih = y2 - y1;
            if (iw <= 0 || ih <= 0) return;

            class_2960 id = shape(3, iw, ih, Math.min(Math.round(r * unit()), Math.min(iw, ih) / 2), 0);

            if (id != null) blitShape(g, id, x1, y1, iw, ih, a);
        });
    }

    /** Применяет позу анимации вокруг точки (x, y) и умножает прозрачность;
     *  возвращает прежнюю прозрачность для {@link #popPose}. */
    public static float pushPose(class_332 g, Anim.Pose p, float x, float y) {
        float a = alpha;
        float cx = guiX(x), cy = guiY(y);

        g.method_51448().pushMatrix();

        /* Сдвиг позы, затем поворот и масштаб вокруг точки (cx, cy). */
        g.method_51448().translate(cx + p.dx * guiScale, cy + p.dy * guiScale);

        if (p.rot != 0) {
            g.method_51448().rotate((float) Math.toRadians(p.rot));
        }

        g.method_51448().scale(p.sx, p.sy);
        g.method_51448().translate(-cx, -cy);

        // Transparency compounds across nested poses. For example, 0.5 outside and 0.5 inside
        // gives 0.25. The returned value must reach popPose, or the outer alpha is lost.
        setAlpha(a * p.a);

        return a;
    }

    /** Снимает матрицу и восстанавливает общую прозрачность — в паре с {@link #pushPose}. */
    public static void popPose(class_332 g, float prevAlpha) {
        g.method_51448().popMatrix();

        setAlpha(prevAlpha);
    }

    /** Блит готовой текстуры фигуры один к одному. */
    private static void blitShape(class_332 g, class_2960 id, int x, int y, int w, int h, int color) {
        g.method_25293(class_10799.field_56883, id, x, y, 0f, 0f, w, h, w, h, w, h, color);
    }

    /** Скруглённый прямоугольник в экранных пикселях; без радиуса — обычная заливка. */
    private static void rrectPx(class_332 g, int x1, int y1, int x2, int y2, int rr, int color) {
        int w = x2 - x1, h = y2 - y1;

        if (w <= 0 || h <= 0) return;

        // The radius is clamped to half the shorter side; the SDF below assumes r ≤ half-size.
        int r = Math.min(rr, Math.min(w, h) / 2);
        // A radius of zero needs no texture; a plain rectangle is filled instead.
        class_2960 id = r <= 0 ? null : shape(0, w, h, r, 0);

        if (id == null) {
            g.method_25294(x1, y1, x2, y2, color);

            return;
        }

        blitShape(g, id, x1, y1, w, h, color);
    }

    /** Обводка толщиной {@code th} в экранных пикселях; слишком узкая фигура заливается целиком. */
    private static void ringPx(class_332 g, int x1, int y1, int x2, int y2, int rr, int th, int color) {
        int w = x2 - x1, h = y2 - y1;

        if (w <= 0 || h <= 0) return;

        // A ring at least as thick as half the shape leaves no hole, so it becomes a solid fill.
        if (w <= 2 * th || h <= 2 * th) {
            g.method_25294(x1, y1, x2, y2, color);

            return;
        }

        class_2960 id = shape(1, w, h, Math.min(rr, Math.min(w, h) / 2), th);

        if (id != null) blitShape(g, id, x1, y1, w, h, color);
    }

    /** Регистрирует динамическую текстуру с линейной фильтрацией под уникальным именем. */
    private static class_2960 register(String name, class_1043 tex) {
        // The counter makes every registered name distinct; names are never reused, even after
        // their textures are dropped.
        class_2960 id = class_2960.method_60655("velratro", "dyn/" + name + "_" + (counter++));
        ((AbstractTextureAccessor) tex).velratro$setSampler(RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR));

        class_310.method_1551().method_1531().method_4616(id, tex);

        return id;
    }

    /** Signed distance до скруглённого прямоугольника с центром (cx,cy) и полу-размерами
     *  (hx,hy) при радиусе r. Отрицательное — внутри. */
    private static double sdf(double px, double py, double cx, double cy, double hx, double hy, double r) {
        double qx = Math.abs(px - cx) - (hx - r), qy = Math.abs(py - cy) - (hy - r);

        return Math.hypot(Math.max(qx, 0), Math.max(qy, 0)) + Math.min(Math.max(qx, qy), 0) - r;
    }

    /** Покрытие пикселя по дистанции: переход шириной в один пиксель. */
    private static double cov(double d) {
        // A one-pixel ramp: d = −0.5 gives coverage 1, d = 0 gives 0.5, d = 0.5 gives 0.
        return Math.max(0, Math.min(1, 0.5 - d));
    }

    /**
     * Record equality covers all five fields, so each kind, size, radius and extent gets its own
     * texture.
     */
    private record SKey(int kind, int w, int h, int r, int e) {}

    private static class_2960 shape(int kind, int w, int h, int r, int e) {
        SKey key = new SKey(kind, w, h, r, e);
        class_2960 cached = SHAPES.get(key);

        if (cached != null) return cached;

        /* Свечение раздувает текстуру на e с каждой стороны. */
        int tw = kind == 2 ? w + 2 * e : w;
        int th = kind == 2 ? h + 2 * e : h;

        // Callers treat null as "no texture": rrectPx falls back to a flat fill, and the others
        // skip drawing.
        if ((long) tw * th > 6_000_000L) return null; // Слишком большая фигура не кэшируется.

        /* Потолок суммы пикселей кэша: при превышении кэш сбрасывается целиком. */
        if (shapePx > 48_000_000L) clearShapes();

        class_1043 tex = new class_1043("velratro_shape", tw, th, true);
        class_1011 pix = tex.method_4525();
        double cx = w / 2.0, cy = h / 2.0;

        for (int py = 0; py < th; py++) {
            for (int px = 0; px < tw; px++) {
                double x = px + 0.5, y = py + 0.5;
                double g = switch (kind) {
                    case 0 -> cov(sdf(x, y, cx, cy, cx, cy, r));

                    /* Обводка: заливка минус её же сжатое на e ядро. */
                    case 1 -> Math.max(0, cov(sdf(x, y, cx, cy, cx, cy, r))
                            - cov(sdf(x, y, cx, cy, cx - e, cy - e, Math.max(0, r - e))));

                    case 2 -> { /*
                     * Свечение: внутри фигуры — полностью, снаружи затухает
                     * степенью 2.2 на расстоянии e.
                     */
                        double d = sdf(x, y, tw / 2.0, th / 2.0, cx, cy, r);

                        // Outside the shape, d runs from 0 to e. For example, d = e/2 gives
                        // 0.5^2.2 ≈ 0.22. glow always passes e ≥ 4, so d/e is defined.
                        yield d <= 0 ? 1 : Math.pow(Math.max(0, 1 - d / e), 2.2);
                    }
                    case 4 -> { /*
                     * Слабое радиальное пятно: линейно спадает от центра к краю.
                     */
                        double d = Math.hypot(x - cx, y - cy) / cx; // 0 в центре, 1 на краю

                        // Alpha 0.06 at the centre falls to 0.03 at half radius, then to 0 at the
                        // edge. The two branches meet at d = 0.5. The peak is about 15 of 255.
                        yield d < 0.5 ? 0.06 - 0.06 * d : d < 1 ? 0.06 * (1 - d) : 0;
                    }
                    case 5 -> { /*
                     * Мягкое пятно: альфа ∝ (1 − d)^2.4 от центра.
                     */
                        double d = Math.hypot(x - cx, y - cy) / cx;

                        // The peak alpha is 0.5 (about 128 of 255) at the centre and reaches 0 at
                        // the radius.
                        yield d < 1 ? 0.5 * Math.pow(1 - d, 2.4) : 0;
                    }
                    // Any other kind, including 3 from sheen, is a rounded fill fading with (1 −
                    // y/h)^1.7: full at the top row, near 0 at the bottom.
                    default -> cov(sdf(x, y, cx, cy, cx, cy, r)) * Math.pow(1 - y / h, 1.7);
                };

                // Shapes store white with coverage in alpha, so the colour passed to the blit
                // tints them.
                pix.method_61941(px, py, 0xFFFFFF | ((int) Math.round(g * 255) << 24));
            }
        }

        tex.method_4524();
        class_2960 id = register("shape" + kind, tex);

        SHAPES.put(key, id);
        shapePx += (long) tw * th;

        return id;
    }

    /** Сбрасывает кэш фигур и освобождает их текстуры; нужные фигуры пересоздадутся при отрисовке. */
    private static void clearShapes() {
        for (class_2960 id : SHAPES.values()) {
            class_310.method_1551().method_1531().method_4615(id);
        }

        SHAPES.clear();
        shapePx = 0;
    }

    /*  Скины: лицо 8×8 из текстуры 64×64 и слой шляпы поверх. */
    public static void skinFace(class_332 g, class_2960 skin, float x, float y, float head) {
        /* Размер лица кратен 8, остаток делится поровну по краям. */
        int headSize = Math.max(8, Math.round(head * unit()) / 8 * 8);
        int x1 = toPixelX(x);
        int y1 = toPixelY(y);
        int dx = Math.round(head * unit()) - headSize;

        inPixelSpace(g, () -> {
            // Regions (8,8) and (40,8), each 8×8 in the 64×64 skin, are the face and the hat layer
            // in the standard skin layout.
            g.method_25293(class_10799.field_56883, skin, x1 + dx / 2, y1 + dx / 2,
                    8f, 8f, headSize, headSize, 8, 8, 64, 64, c(0xFFFFFFFF));
            /* Слой шляпы рисуется поверх лица. */
            g.method_25293(class_10799.field_56883, skin, x1 + dx / 2, y1 + dx / 2,
                    40f, 8f, headSize, headSize, 8, 8, 64, 64, c(0xFFFFFFFF));
        });
    }

    public static void skinPart(class_332 g, class_2960 skin, float x, float y, float w, float h,
                                int u, int v, int uw, int uh, int color) {
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int px = Math.max(1, Math.round(w * unit()));
        int py = Math.max(1, Math.round(h * unit()));

        inPixelSpace(g, () -> g.method_25293(class_10799.field_56883, skin, x1, y1, u, v, px, py, uw, uh, 64, 64, c(color)));
    }

    /* =========================================================================
     *  Шрифты: stb_truetype из LWJGL растеризует TTF Inter/Manrope/Onest.
     *  Глифы кладутся в атласы, набор — на шрифт×размер, с кириллицей.
     * ========================================================================= */
    /** Атлас глифов: белый цвет, покрытие — в альфа-канале. */
    private static final class Atlas {
        static final int SIZE = 512;

        /**
         * Field order matters: tex must exist before register(…, tex) runs on the next line.
         */
        final class_1043 tex = new class_1043("velratro_font", SIZE, SIZE, true);
        final class_2960 id = register("font", tex);

        int x, y, rowH;
    }

    private static final class FontData {
        ByteBuffer data;
        STBTTFontinfo info;
    }

    private record Glyph(Atlas atlas, int u, int v, int w, int h, int xoff, int yoff, float adv) {}

    /** Шрифт — семейство и насыщенность. */
    public enum Face {
        REGULAR("inter-regular.ttf"), MEDIUM("inter-medium.ttf"),
        LABEL("manrope-semibold.ttf"), BOLD("onest-bold.ttf");

        final String file;

        Face(String file) { this.file = file; }
    }

    /** Загруженные TTF. */
    private static final Map<Face, FontData> FONTS = new EnumMap<>(Face.class);

    /** Шрифты, которые не удалось загрузить: для них используется стандартный шрифт игры. */
    private static final Set<Face> FAILED = EnumSet.noneOf(Face.class);

    private static FontData font(Face face) {
        // A face that failed once is not retried, so the error is logged only once.
        if (FAILED.contains(face)) return null;
        var cached = FONTS.get(face);

        if (cached != null) return cached;

        try (InputStream in = Gfx.class.getResourceAsStream("/assets/velratro/font/" + face.file)) {
            byte[] bytes = in.readAllBytes();
            var fd = new FontData();
            // stb_truetype reads through a pointer to this off-heap buffer, so it stays referenced
            // from FontData for as long as info is used.
            fd.data = MemoryUtil.memAlloc(bytes.length);
            fd.data.put(bytes).flip();
            fd.info = STBTTFontinfo.create();

            if (!STBTruetype.stbtt_InitFont(fd.info, fd.data)) throw new IllegalStateException("stbtt_InitFont");

            FONTS.put(face, fd);
            return fd;
        } catch (Exception | Error e) {
            /* Шрифт не загрузился — дальше используется стандартный. */
            System.err.println("[velratro] Шрифт " + face.file + " не загрузился, используется стандартный: " + e);

            FAILED.add(face);

            return null;
        }
    }

    /** Глифы одного шрифта одного размера (dw px на em) в атласах. */
    private static final class GlyphSet {
        final FontData fd;
        final float scale;
        final Map<Integer, Glyph> map = new HashMap<>();
        final List<Atlas> atlases = new ArrayList<>();

        GlyphSet(FontData fd, float dw) {
            this.fd = fd;
            this.scale = STBTruetype.stbtt_ScaleForMappingEmToPixels(fd.info, dw);

            // ASCII, Cyrillic and a few punctuation marks are rasterised up front, so a typical
            // string needs no glyph to be added while drawing.
            for (int cp = 32; cp < 127; cp++) make(cp);

            for (int cp = 0x410; cp <= 0x44F; cp++) make(cp); // Кириллица А–я.

            for (int cp : new int[]{0x401, 0x451, 0x2026, 0x2014, 0x00B7, 0x00B0, 0x2022, 0x2116}) make(cp);

            for (Atlas a : atlases) a.tex.method_4524(); // Загрузка атласов одним проходом.
        }

        Glyph get(int cp) {
            Glyph g = map.get(cp);

            if (g == null) { g = make(cp); for (Atlas a : atlases) a.tex.method_4524(); }

            return g;
        }

        private Glyph make(int cp) {
            Glyph g = map.get(cp);

            if (g != null) return g;

            try (var stack = MemoryStack.stackPush()) {
                IntBuffer adv = stack.mallocInt(1), lsb = stack.mallocInt(1);

                STBTruetype.stbtt_GetCodepointHMetrics(fd.info, cp, adv, lsb);

                float advance = adv.get(0) * scale;
                IntBuffer x0 = stack.mallocInt(1), y0 = stack.mallocInt(1), x1 = stack.mallocInt(1), y1 = stack.mallocInt(1);

                STBTruetype.stbtt_GetCodepointBitmapBox(fd.info, cp, scale, scale, x0, y0, x1, y1);

                int w = x1.get(0) - x0.get(0), h = y1.get(0) - y0.get(0);

                // Glyphs with no outline (such as space) or absent from the font keep only their
                // advance and have no atlas.
                if (w <= 0 || h <= 0 || STBTruetype.stbtt_FindGlyphIndex(fd.info, cp) == 0) {
                    g = new Glyph(null, 0, 0, 0, 0, 0, 0, advance);
                } else {
                    // Only the newest atlas is tried. Once place() fails, earlier atlases are
                    // treated as full and a fresh one is started.
                    Atlas at = atlases.isEmpty() ? null : atlases.get(atlases.size() - 1);
                    int[] pos = at == null ? null : place(at, w, h);

                    if (pos == null) {
                        at = new Atlas();
                        atlases.add(at);
                        pos = place(at, w, h);
                    }

                    // The bitmap uses a row stride of w and is freed right after it is copied into
                    // the atlas.
                    ByteBuffer bmp = MemoryUtil.memAlloc(w * h);

                    STBTruetype.stbtt_MakeCodepointBitmap(fd.info, bmp, w, h, w, scale, scale, cp);

                    class_1011 img = at.tex.method_4525();

                    for (int yy = 0; yy < h; yy++) {
                        for (int xx = 0; xx < w; xx++) {
                            // The byte is masked to read coverage as 0..255 rather than a signed
                            // value.
                            int cov = bmp.get(yy * w + xx) & 0xFF;

                            img.method_61941(pos[0] + xx, pos[1] + yy, (cov << 24) | 0xFFFFFF);
                        }
                    }

                    MemoryUtil.memFree(bmp);

                    g = new Glyph(at, pos[0], pos[1], w, h, x0.get(0), y0.get(0), advance);
                }
            }

            map.put(cp, g);

            return g;
        }

        /** Полка упаковщика (строки атласа): {@code [x, y]} или null, если атлас полон. */
        private static int[] place(Atlas at, int w, int h) {
            // Each glyph reserves one extra pixel column and row. The gutter keeps linear
            // filtering from sampling a neighbouring glyph.
            if (at.x + w + 1 > Atlas.SIZE) {
                at.x = 0;
                at.y += at.rowH;
                at.rowH = 0;
            }

            if (at.y + h + 1 > Atlas.SIZE) return null;

            int[] pos = {at.x, at.y};

            at.x += w + 1;
            at.rowH = Math.max(at.rowH, h + 1);

            return pos;
        }
    }

    /** Наборы глифов по ключу шрифт×размер (с шагом 0.5 px); при переполнении сбрасываются целиком. */
    private static final Map<Integer, GlyphSet> SETS = new HashMap<>();

    private static GlyphSet set(Face face, float px) {
        FontData fd = font(face);

        if (fd == null) return null;

        // The key packs face and size in half-pixel steps. For example, REGULAR at 13.3 px gives
        // round(26.6) = 27; MEDIUM at the same size gives 100027. Faces stay distinct while px·2
        // is below 100000.
        int key = face.ordinal() * 100000 + Math.round(px * 2);
        GlyphSet gs = SETS.get(key);

        if (gs == null) {
            // Past 40 sets, every set is dropped together with its atlases.
            if (SETS.size() > 40) {
                for (GlyphSet old : SETS.values()) {
                    for (Atlas a : old.atlases) {
                        class_310.method_1551().method_1531().method_4615(a.id);
                    }
                }

                SETS.clear();
            }

            // The size is snapped to the same 0.5 px step as the key, so every size that maps to
            // one key renders identically.
            gs = new GlyphSet(fd, Math.round(px * 2) / 2f);
            SETS.put(key, gs);
        }

        return gs;
    }

    /** Ширина строки в дизайн-единицах; без своего шрифта — по стандартному шрифту игры. */
    public static float width(Face face, String text, float sf) {
        text = Lang.tr(text);
        GlyphSet gs = set(face, sf * unit());

        // The game font is treated as 9 units tall, so sf / 9 converts its width to the requested
        // size.
        if (gs == null) return class_310.method_1551().field_1772.method_1727(text) * sf / 9f;

        float[] w = {0};

        text.codePoints().forEach(cp -> w[0] += gs.get(cp).adv);

        // Advances are in screen pixels; dividing by unit gives design units.
        return w[0] / unit();
    }

    /** Строка текста; {@code y} — вертикальный центр строки. Глифы блитятся в экранных пикселях,
     *  при отказе шрифта — стандартный шрифт игры. */
    public static void text(class_332 g, Face face, String text, float x, float y, int color, float sf) {
        String line = Lang.tr(text);
        int a = c(color);
        float px = sf * unit();
        GlyphSet gs = set(face, px);

        if (gs == null) { /* Запасной путь: стандартный шрифт. */
            class_310 mc = class_310.method_1551();
            float r = sf / 9f;

            g.method_51448().pushMatrix();
            // Shifting up by 4.5·r centres the 9-unit line on y.
            g.method_51448().translate(ox + x * guiScale, oy + (y - 4.5f * r) * guiScale);
            g.method_51448().scale(r * guiScale, r * guiScale);
            g.method_51433(mc.field_1772, line, 0, 0, a, false);
            g.method_51448().popMatrix();

            return;
        }

        /* Базовая линия — на 0.36 размера шрифта ниже центра строки. */
        float sx = toPixelX(x);
        int sy = toPixelY(y) + Math.round(0.36f * px);

        inPixelSpace(g, () -> {
            float[] pen = {sx};

            for (int cp : line.codePoints().toArray()) {
                Glyph gl = gs.get(cp);

                if (gl.atlas != null) {
                    g.method_25293(class_10799.field_56883, gl.atlas.id,
                            Math.round(pen[0]) + gl.xoff, sy + gl.yoff, gl.u, gl.v, gl.w, gl.h, gl.w, gl.h,
                            Atlas.SIZE, Atlas.SIZE, a);
                }

                pen[0] += gl.adv;
            }
        });
    }

    public static List<String> wrap(Face face, String text, float sf, float maxW, int maxLines) {
        return wrapLine(face, text, sf, maxW, maxLines);
    }

    public static List<String> bullets(Face face, String text, float sf, float maxW, int cap) {
        text = Lang.tr(text);

        List<String> out = new ArrayList<>();

        // Splits after . ! or ? followed by whitespace and then an uppercase Latin or Cyrillic
        // letter, a digit or «. The lookarounds keep the punctuation with its sentence.
        for (String sent : text.split("(?<=[.!?])\\s+(?=[A-ZА-ЯЁ0-9«])")) {
            // Every sentence gets exactly one bullet prefix and may wrap to at most 12 lines.
            out.addAll(wrapLine(face, "• " + (sent.startsWith("• ") ? sent.substring(2) : sent), sf, maxW, 12));
        }

        if (out.size() <= cap) return out;

        List<String> trimmed = new ArrayList<>(out.subList(0, cap));
        String last = trimmed.get(cap - 1);

        while (last.length() > 1 && width(face, last + "…", sf) > maxW) last = last.substring(0, last.length() - 1);

        trimmed.set(cap - 1, last + "…");

        return trimmed;
    }

    /** Мягкое круглое пятно с центром в (x, y). */
    public static void softGlow(class_332 g, float x, float y, float size, int color) {
        int p = Math.max(8, Math.round(size * unit()));
        int x1 = toPixelX(x) - p / 2, y1 = toPixelY(y) - p / 2;
        int a = c(color | 0xFF000000);

        inPixelSpace(g, () -> {
            class_2960 id = shape(5, p, p, 0, 0);

            if (id != null) blitShape(g, id, x1, y1, p, p, a);
        });
    }

    /** Слабое свечение вокруг курсора с центром в (x, y). */
    public static void cursorGlow(class_332 g, float x, float y, float size, int color) {
        int p = Math.max(8, Math.round(size * unit()));
        int x1 = Gfx.toPixelX(x) - p / 2;
        int y1 = Gfx.toPixelY(y) - p / 2;
        int a = c(color | 0xFF000000);

        inPixelSpace(g, () -> {
            class_2960 id = shape(4, p, p, 0, 0);

            if (id != null) blitShape(g, id, x1, y1, p, p, a);
        });
    }

    private static List<String> wrapLine(Face face, String text, float sf, float maxW, int maxLines) {
        text = Lang.tr(text);

        var lines = new ArrayList<String>();
        var sb = new StringBuilder();

        for (String word : text.split(" ")) {
            String test = sb.length() == 0 ? word : sb + " " + word;

            // A word wider than maxW still goes on a line of its own; words are never split.
            if (width(face, test, sf) <= maxW || sb.length() == 0) {
                sb = new StringBuilder(test);
            } else {
                lines.add(sb.toString());

                sb = new StringBuilder(word);
            }
        }

        if (sb.length() > 0) lines.add(sb.toString());

        if (lines.size() > maxLines) {
            List<String> trimmed = new ArrayList<>(lines.subList(0, maxLines));
            String last = trimmed.get(maxLines - 1);

            while (last.length() > 1 && width(face, last + "…", sf) > maxW) last = last.substring(0, last.length() - 1);

            trimmed.set(maxLines - 1, last + "…");

            return trimmed;
        }

        return lines;
    }

    /** Холст: текстура размера кадра; {@code key[0]} — ключ нарисованного контента. */
    private record Canvas(class_2960 id, class_1043 tex, int w, int h, String[] key) {}

    /** Рисует произвольный контент из {@link Painter} в текстуру под размер кадра и блитит её.
     *  Перерисовка — только при смене размера или ключа контента {@code full}. */
    static void canvas(class_332 g, String k, String full, float x, float y, float w, float h, Painter painter) {
        float unit = unit();
        int dw = Math.max(1, Math.round(w * unit));
        int dh = Math.max(1, Math.round(h * unit));
        Canvas c = CANVASES.get(k);

        // On a size change the texture is recreated. The new record's key starts null, so the
        // content is always repainted.
        if (c == null || c.w != dw || c.h != dh) {
            if (c != null) class_310.method_1551().method_1531().method_4615(c.id);

            class_1043 t = new class_1043("velratro_model", dw, dh, true);

            c = new Canvas(register("model", t), t, dw, dh, new String[1]);

            CANVASES.put(k, c);
        }

        if (!full.equals(c.key[0])) {
            c.key[0] = full;

            // The painter must return at least dw·dh ARGB values, row by row.
            int[] px = painter.paint(dw, dh, unit);
            class_1011 img = c.tex.method_4525();

            for (int yy = 0; yy < dh; yy++) {
                for (int xx = 0; xx < dw; xx++) {
                    img.method_61941(xx, yy, px[yy * dw + xx]);
                }
            }

            c.tex.method_4524();
        }

        class_2960 bakeId = c.id;
        int x1 = toPixelX(x), y1 = toPixelY(y);
        int a = c(0xFFFFFFFF);

        inPixelSpace(g, () -> blitShape(g, bakeId, x1, y1, dw, dh, a));
    }

    /** Отрисовка холста: возвращает пиксели {@code w×h} построчно в ARGB;
     *  {@code px} — экранных пикселей на единицу дизайна. */
    interface Painter {
        int[] paint(int w, int h, float px);
    }
}
