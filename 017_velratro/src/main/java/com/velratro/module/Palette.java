/*
 * Turns a color mode, a phase t and an alpha into an ARGB int: fixed colors, a rainbow, three-stop
 * gradients that loop over t, or the custom color.
 */
package com.velratro.module;

public final class Palette {

    // Режим с индексом за пределами списка (15 и выше) — собственный цвет custom
    public static final String[] NAMES = {
            "Белый", "Красный", "Зелёный", "Синий", "Жёлтый", "Фиолетовый", "Голубой",
            "Радуга", "Закат", "Океан", "Лёд", "Огонь", "Неон", "Лес", "Золото"
    };

    // Собственный цвет (RGB)
    public static int custom = 0xFFFFFF;

    /**
     * Example: mode 9 picks GRADIENTS[1]; t = 2.5 gives x = 0.5 × 3 = 1.5, so stops 1 and 2 are
     * mixed half and half. Alpha is clamped to 0–255, and a negative mode takes
     * Crosshair.COLORS[0].
     */
    public static int color(int mode, double t, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        if (mode >= NAMES.length) return a << 24 | custom;
        if (mode == 7) return WorldVisuals.hue((float) t, a); // радуга не имеет базовой палитры
        if (mode < 7) return a << 24 | Crosshair.COLORS[Math.max(0, mode)];
        int[] stops = GRADIENTS[Math.min(mode - 8, GRADIENTS.length - 1)];
        double x = (t - Math.floor(t)) * stops.length;
        int i = (int) x % stops.length;
        return a << 24 | mix(stops[i], stops[(i + 1) % stops.length], x - Math.floor(x));
    }

    // Линейная смесь двух RGB-цветов, t от 0 до 1
    public static int mix(int a, int b, double t) {
        // Each channel is cut to an int, so mixing 0x000000 and 0xFF0000 at 0.5 gives red 127
        // (127.5 truncated).
        return (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t) << 16
                | (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t) << 8
                | (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
    }

    private static final int[][] GRADIENTS = {
            {0xFF5F6D, 0xFFC371, 0xC471ED}, // закат
            {0x1A6DFF, 0x00D4FF, 0x00FFC8}, // океан
            {0xE8F7FF, 0x8FD3FF, 0x4B9BFF}, // лёд
            {0xFF2D00, 0xFF8A00, 0xFFE14B}, // огонь
            {0xFF00E5, 0x00F0FF, 0x7CFF00}, // неон
            {0x1F7A3A, 0x7BD66B, 0xC8F59A}, // лес
            {0xB8860B, 0xFFD700, 0xFFF3B0}, // золото
    };

    private Palette() {
    }
}
