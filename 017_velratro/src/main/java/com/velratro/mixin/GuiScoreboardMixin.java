/*
 * Reroutes the scoreboard sidebar's background fills and its first three text draws in
 * class_329.method_1757 through the CustomHud settings. Every redirect reads CustomHud.INSTANCE
 * afresh on each call. When that instance is null or inactive, fills are drawn unchanged and text
 * is drawn with the vanilla arguments. Apart from the CRISP font reference, the class keeps no
 * state between calls.
 */
package com.velratro.mixin;

import com.velratro.module.CustomHud;
import com.velratro.module.Palette;

import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_329.class)
public abstract class GuiScoreboardMixin {

    /** Крисп-шрифт для таблицы очков. */
    private static final class_11719 CRISP =
            new class_11719.class_11721(
                    class_2960.method_60655("velratro", "crisp"));

    private static final String SB =
            "displayScoreboardSidebar";
    private static final String FILL =
            "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V";
    private static final String STR =
            "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)V";

    /**
     * Replaces every method_25294 fill call inside method_1757 with the same rectangle and a
     * recoloured ARGB value.
     */
    @Redirect(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25294(IIIII)V"))
    private void velratro$fill(class_332 g, int x1, int y1, int x2, int y2, int color) {
        CustomHud h = CustomHud.INSTANCE;
        // With the module active and scoreBg off, the method returns before any fill, so the
        // background is not drawn at all.
        if (h == null || !h.isActive()) { g.method_25294(x1, y1, x2, y2, color); return; }
        if (!h.scoreBg.value) return; // скрыть полностью
        // The vanilla alpha is scaled by the opacity percentage. For example, a vanilla alpha of
        // 0x80 (128) at 50 gives round(128 * 0.5) = 64. At 100 the vanilla alpha is kept.
        int a = Math.round(((color >>> 24) & 0xFF) * (float) (h.scoreBgOpacity.value / 100.0));
        int rgb;
        rgb = switch (h.scoreBgColor.index) {
            case 1  -> 0;                                      // чёрный
            case 2  -> 0x444444;                               // тёмно-серый
            case 3  -> 0x1E3A8A;                               // синий
            case 4  -> 0x4C1D95;                               // фиолет
            case 5  -> 0x14532D;                               // зелёный
            case 6  -> 0x7F1D1D;                               // тёмно-красный
            case 7  -> 0x9D174D;                               // розовый
            case 8  -> 0x9A3412;                               // оранжевый
            case 9  -> 0x115E59;                               // бирюзовый
            case 10 -> 0x854D0E;                               // горчичный
            case 11 -> 0x0B1530;                               // ночное небо
            case 12 -> 0x4A2C17;                               // коричневый
            case 13 -> 0xE5E7EB;                               // светло-серый
            // Elapsed milliseconds divided by 12000 advance the palette input by one unit every 12
            // seconds. The result is masked to RGB, so the alpha computed above still applies.
            case 14 -> Palette.color(7, System.currentTimeMillis() / 12000.0, 255) & 0xFFFFFF; // цикл
            // Index 0 and any unlisted index keep the vanilla RGB and change only the alpha.
            default -> color & 0xFFFFFF;                       // как в ваниле
        };
        g.method_25294(x1, y1, x2, y2, (a << 24) | rgb);
    }

    /**
     * Ordinal 0 is the first drawString call in method_1757. Ordinals 1 and 2 below take the
     * second and third calls, and all three share velratro$draw.
     */
    @Redirect(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V", ordinal = 0))
    private void velratro$title(class_332 g, class_327 f, class_2561 t, int x, int y, int c, boolean s) {
        velratro$draw(g, f, t, x, y, c, s);
    }

    @Redirect(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V", ordinal = 1))
    private void velratro$name(class_332 g, class_327 f, class_2561 t, int x, int y, int c, boolean s) {
        velratro$draw(g, f, t, x, y, c, s);
    }

    @Redirect(method = "method_1757", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51439(Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIZ)V", ordinal = 2))
    private void velratro$score(class_332 g, class_327 f, class_2561 t, int x, int y, int c, boolean s) {
        CustomHud h = CustomHud.INSTANCE;
        if (h != null && h.isActive()) {
            // The hide check applies only while the module is active. When the module is null or
            // inactive, this third text is always drawn.
            if (!h.scoreNumbers.value) return; // цифры очков скрыты
        }
        velratro$draw(g, f, t, x, y, c, s);
    }

    /** Кастом-шрифт по настройке; выкл → ванильный. Тень — по настройке. */
    private static void velratro$draw(class_332 g, class_327 f, class_2561 t, int x, int y, int c, boolean s) {
        CustomHud h = CustomHud.INSTANCE;
        // The component is copied with method_27661 before its styles are rewritten, so the
        // original is left as is. Only styles whose font is null or equal to field_61972 get
        // CRISP, and every other font is kept.
        if (h != null && h.isActive() && h.scoreFont.index == 1)
            t = t.method_27661().method_27694(st -> st.method_27708() == class_11719.field_61972
                    || st.method_27708() == null ? st.method_27704(CRISP) : st);
        // Пока модуль активен, тень берётся из его настройки.
        g.method_51439(f, t, x, y, c, h != null && h.isActive() ? h.scoreShadow.value : s);
    }
}
