package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Клиентский HUD: живая отрисовка элементов и редактор их расположения в экране чата.
 */
public final class HudRenderer {

    private HudRenderer() {}

    /** Живой HUD: показывается только включённым элементам. */
    public static void render(class_332 g) {
        class_310 mc = class_310.method_1551();
        // With the chat screen open, editor() renders the modules instead, so skipping them here
        // avoids drawing them twice.
        if (mc.field_1724 == null) return;
        boolean chat = mc.field_1755 instanceof class_408;
        ScreenExtras.LowHp.render(g);
        // Only active modules are drawn.
        for (HudModule m : HudModule.ALL) if (!chat && m.isActive()) m.render(g, false);
        Activity.renderMarks(g);
        PeerShare.renderWorld(g);
        // Предупреждение и тосты — только без открытого экрана.
        if (mc.field_1755 == null) ArmorHud.renderAlert(g);
        if (mc.field_1755 == null) Toasts.render(g);
    }

    // ─── Редактор (открыт экран чата) — перетаскивание мышью ───
    private static final int GRID = 10;
    private static HudModule drag;
    private static double offX, offY;
    private static boolean was;
    private static boolean sbDrag;
    private static double sbGrabX, sbGrabY;   // точка захвата на таблице очков

    public static void editor(class_437 screen, class_332 g, int mx, int my, float dt) {
        // The layout editor exists only on the chat screen.
        if (!(screen instanceof class_408)) return;
        class_310 mc = class_310.method_1551();
        int W = g.method_51421(), H = g.method_51443();
        Gfx.beginGui();
        Gfx.setAlpha(1f);
        // preview=true shows every element with its appearance already complete.
        for (HudModule m : HudModule.ALL) if (m.isActive()) m.render(g, true);

        // The button is polled directly each frame; 1 is GLFW_PRESS.
        boolean down = GLFW.glfwGetMouseButton(mc.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == 1;

        // Захват: запоминаем смещение курсора от угла, чтобы плашка не прыгала.
        float[] sb = CustomHud.scoreboardRect(g);
        // Reacts only on the press edge (down now, not down last frame).
        if (down && !was) {
            // The hit box is padded by 2 px on each side.
            for (int i = HudModule.ALL.size() - 1; i >= 0; i--) {   // последние добавленные сверху
                HudModule m = HudModule.ALL.get(i);
                if (!m.isActive()) continue;
                if (mx >= m.px - 2 && mx <= m.px + m.w + 2 && my >= m.py - 2 && my <= m.py + m.h + 2) {
                    // The grab offset stops the element's corner from jumping to the cursor.
                    drag = m; offX = mx - m.px; offY = my - m.py; break;
                }
            }
            // Ни один элемент не захвачен — пробуем таблицу очков.
            if (drag == null && sb != null && mx >= sb[0] - 2 && mx <= sb[0] + sb[2] + 2
                    && my >= sb[1] - 2 && my <= sb[1] + sb[3] + 2) {
                sbDrag = true; sbGrabX = mx - sb[0]; sbGrabY = my - sb[1];
            }
        }
        // Клик мимо элементов (не у нижнего края) в режиме правки руки — тащим руку своей половины экрана.
        if (down && !was && drag == null && !sbDrag && my < H - 20 && handEditing()) {
            handDrag = true;
            dragged = handAt(mx < W / 2);
        }
        // Рука сдвигается на приращение курсора за кадр.
        if (down && handDrag) {
            CustomHand.Side s = dragged;
            // Moving the cursor the full screen height shifts the hand by 1.008. At H=360, 10 px
            // gives 0.028.
            double per = 1.008 / H;
            // On the press frame lastX/lastY belong to no drag, so no movement is applied. Y is
            // inverted: moving the mouse down lowers the value.
            if (was) {
                s.x.value = clamp(s.x, s.x.value + (mx - lastX) * per);
                s.y.value = clamp(s.y, s.y.value - (my - lastY) * per);
            }
        }
        if (!down && handDrag) { handDrag = false; BlConfig.save(); }
        // Updated every frame, so the deltas above are per-frame movements.
        lastX = mx; lastY = my;

        boolean dragging = down && (drag != null || sbDrag);
        // Сетка и центральные линии — только пока что-то тащим.
        if (dragging) {
            // Grid lines every 10 px. Multiples of 50 get alpha 0x12|0x14 = 0x16 and look slightly
            // brighter.
            for (int gx = 0; gx <= W; gx += GRID) Gfx.fillRect(g, gx, 0, 0.01f, H, 0x12ffffff | (gx % 50 == 0 ? 0x14000000 : 0));
            for (int gy = 0; gy <= H; gy += GRID) Gfx.fillRect(g, 0, gy, W, 0.01f, 0x12ffffff | (gy % 50 == 0 ? 0x14000000 : 0));
            Gfx.fillRect(g, W / 2f, 0, 0.01f, H, 0x666D8DFF);
            Gfx.fillRect(g, 0, H / 2f, W, 0.01f, 0x666D8DFF);
        }
        boolean snapX = false, snapY = false;
        if (down && drag != null) {
            double nx = mx - offX, ny = my - offY;
            // Snaps to 5 px: 123 → round(24.6)=25 → 125.
            nx = Math.round(nx / 5) * 5;           // шаг 5 пикселей
            ny = Math.round(ny / 5) * 5;
            // Примагничивание к центру экрана.
            if (Math.abs(nx + drag.w / 2f - W / 2.0) < 6) { nx = W / 2.0 - drag.w / 2f; snapX = true; }
            if (Math.abs(ny + drag.h / 2f - H / 2.0) < 6) { ny = H / 2.0 - drag.h / 2f; snapY = true; }
            // The clamp comes after snapping. If the element is wider than the screen, it is
            // pinned to 0.
            nx = Math.max(0, Math.min(W - drag.w, nx));
            ny = Math.max(0, Math.min(H - drag.h, ny));
            // Stored as a fraction of the screen, like hx/hy in HudModule.
            drag.hx = nx / W;
            drag.hy = ny / H;
        }
        if (down && sbDrag && sb != null) {
            // Таблица очков сдвигается на смещение курсора от точки захвата.
            CustomHud.moveScoreboard((float) (mx - sbGrabX - sb[0]), (float) (my - sbGrabY - sb[1]));
        }
        // Releasing ends both kinds of drag and saves once.
        if (!down && was && (drag != null || sbDrag)) { drag = null; sbDrag = false; BlConfig.save(); }
        // Updated only after all edge checks for this frame.
        was = down;
        for (HudModule m : HudModule.ALL) {
            if (!m.isActive()) continue;
            boolean hov = mx >= m.px - 2 && mx <= m.px + m.w + 2 && my >= m.py - 2 && my <= m.py + m.h + 2;
            boolean act = m == drag;
            if (!hov && !act) continue;
            Gfx.box(g, m.px - 2, m.py - 2, m.w + 4, m.h + 4, 4,
                    act ? 0x226D8DFF : 0, act ? 0xFF6D8DFF : 0xAaffffff);
        }
        if (sb != null && ((mx >= sb[0] - 2 && mx <= sb[0] + sb[2] + 2
                && my >= sb[1] - 2 && my <= sb[1] + sb[3] + 2) || sbDrag)) {
            Gfx.box(g, sb[0] - 2, sb[1] - 2, sb[2] + 4, sb[3] + 4, 4,
                    sbDrag ? 0x226D8DFF : 0, sbDrag ? 0xFF6D8DFF : 0xAaffffff);
        }
        // Линии выравнивания рисуем поверх всего.
        if (snapX) Gfx.fillRect(g, W / 2f, 0, 0.01f, H, 0xFFffffff);
        if (snapY) Gfx.fillRect(g, 0, H / 2f, W, 0.01f, 0xFFffffff);
    }

    private static boolean handDrag;
    private static CustomHand.Side dragged;
    private static int lastX, lastY;

    /** Рука по половине экрана: левая — -1, правая — 1. */
    private static CustomHand.Side handAt(boolean left) { return CustomHand.INSTANCE.side(left ? -1 : 1); }

    /** Правка руки: модуль активен, рука не скрыта и зажат левый Ctrl. */
    private static boolean handEditing() {
        CustomHand ch = CustomHand.INSTANCE;
        return ch != null && ch.isActive() && !ch.hide.value
                && KeyInput.modifierDown(class_310.method_1551().method_22683(), GLFW.GLFW_KEY_LEFT_CONTROL);
    }

    private static double clamp(Setting.Slider s, double v) { return Math.max(s.min, Math.min(s.max, v)); }

    /** Прокрутка в редакторе: масштаб руки, перетаскиваемого элемента или таблицы очков. */
    public static boolean scroll(double vy) {
        // Масштаб руки той половины экрана, над которой курсор (шаг 0.05).
        if (vy != 0 && drag == null && !sbDrag
                && class_310.method_1551().field_1755 instanceof class_408
                && handEditing()) {
            class_310 mc = class_310.method_1551();
            CustomHand.Side s = handAt(mc.field_1729.method_1603() < mc.method_22683().method_4480() / 2.0);
            // Step 0.05, rounded to two decimals to avoid drift: 1.0 → 1.05.
            s.scale.value = clamp(s.scale, Math.round((s.scale.value + (vy > 0 ? 0.05 : -0.05)) * 100) / 100.0);
            BlConfig.save();
            return true;
        }
        // Otherwise scrolling only resizes while something is being dragged.
        if ((drag == null && !sbDrag) || vy == 0) return false;
        // Масштаб перетаскиваемого требует зажатого модификатора (Ctrl, Shift или Alt), если он выбран.
        class_1041 win = class_310.method_1551().method_22683();
        // Indexes 0–2 need Ctrl, Shift or Alt held; 3 and above need no modifier. Without
        // CustomHud, Ctrl is required.
        int sc = CustomHud.INSTANCE == null ? 0 : CustomHud.INSTANCE.resizeKey.index;
        if (sc < 3 && !KeyInput.modifierDown(win,
                new int[]{GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT}[sc])) return false;
        int dir = vy > 0 ? 1 : -1;
        if (drag != null) {
            // Step 0.1, rounded to one decimal and clamped to the slider's range.
            drag.scale.value = Math.max(drag.scale.min, Math.min(drag.scale.max,
                    Math.round((drag.scale.value + dir * 0.1) * 10) / 10.0));
        } else {
            CustomHud.scaleScoreboard(dir);
        }
        return true;
    }

}
