/*
 * Shows the menu background settings over a live preview of the background itself. Each draw call
 * lays out a power switch, a grid of picture tiles, a dim slider and a motion switch, and
 * registers a Hit for each clickable area with a callback that changes Backdrop's static fields.
 * Switch, tile and reset clicks save the config straight away. A click on the dim track sets
 * dragging, so later drag events keep moving the slider, and the config is saved only once the
 * button is released.
 */
package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.nio.file.Path;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Настройки фона: включить его или вообще отключить, выбрать картинку или поставить свою,
 * притемнить её и включить движение.
 */
public final class BackdropScreen extends MenuBase {
    /**
     * Set by a press on the dim track and cleared on release; while true, drag and release events
     * go to the slider instead of the base class.
     */
    private boolean dragging;
    /**
     * Written on every draw so setDim can map mouse x onto the track; trackW starts at 1 so a
     * division before the first draw cannot be by zero.
     */
    private float trackX, trackW = 1;

    public BackdropScreen(class_437 parent) {
        super("Задний фон", parent);
        fw = 780;
        fh = 640;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float a) {
        // Вместо стандартного фона игры рисуем свой, чтобы выбор было сразу видно.
        Backdrop.draw(g, 1f);
    }

    @Override
    protected void draw(class_332 g) {
        // Без картинки окно короче: остаётся только переключатель.
        fh = Backdrop.enabled ? 716 : 190;
        float top = frame(g, fx, fy, fw, fh, "Задний фон", this::back, "bg");
        float left = fx + 28, w = fw - 56, y = top + 20;
        // Three columns with two 12 px gaps: with w = 724 each tile is (724 - 24) / 3 ≈ 233.3 px
        // wide.
        float tile = (w - 24) / 3;

        Gfx.box(g, left, y, w, 56, 12, th.control, th.border);
        Gfx.text(g, Gfx.Face.MEDIUM, "Картинка на фоне", left + 18, y + 28, th.text, 15);
        Gfx.rrect(g, left + w - 100, y + 16, 42, 24, 12, Backdrop.enabled ? onColor() : th.track);
        Gfx.rrect(g, left + w - 100 + (Backdrop.enabled ? 21 : 3), y + 19, 18, 18, 9,
                Backdrop.enabled ? onText() : th.knobOff);
        // The whole row is clickable, not just the switch, and each flip is saved at once.
        hits.add(new Hit(left, y, w, 56, () -> { Backdrop.enabled = !Backdrop.enabled; BlConfig.save(); }));
        // Enabled is the default, so the reset button is greyed out while the picture is on.
        reset(g, "bg-enabled", left + w - 46, y + 12, Backdrop.enabled, () -> Backdrop.enabled = true);

        if (!Backdrop.enabled) {
            // Вместо плиток только подсказка.
            Gfx.text(g, Gfx.Face.REGULAR, "Фон меню окрашен в выбранную тему", left + 4, y + 82, th.muted, 14);
            return;
        }

        // Плитки: авто, встроенные картинки, своя.
        float gy = y + 76;
        // Six built-in pictures plus the auto tile and the custom tile, so 8 tiles.
        int cards = Backdrop.NAMES.length + 2;
        for (int n = 0; n < cards; n++) {
            // Tile 0 maps to AUTO, the last tile to CUSTOM, and tile n in between to built-in
            // index n - 1, e.g. tile 3 to index 2.
            int value = n == 0 ? Backdrop.AUTO : n == cards - 1 ? Backdrop.CUSTOM : n - 1;
            String title = n == 0 ? "Меняется сам" : n == cards - 1 ? "Своя картинка" : Backdrop.NAMES[n - 1];
            // Column is n % 3 and row is n / 3, with rows 66 px apart (54 px tile plus 12 px gap);
            // tile 4 lands in column 1, row 1.
            float tx = left + n % 3 * (tile + 12), ty = gy + n / 3 * 66;
            boolean on = Backdrop.choice == value;
            float hv = hover("bg" + n, mx >= tx && mx < tx + tile && my >= ty && my < ty + 54);
            Gfx.glow(g, tx, ty, tile, 54, 12, glowColor(), hv * glow() * 0.6f);
            Gfx.box(g, tx, ty, tile, 54, 12, on ? onColor() : Gfx.lerp(th.control, th.selected, hv),
                    on ? onColor() : Gfx.lerp(th.border, borderHi(), hv));
            Gfx.text(g, Gfx.Face.MEDIUM, title,
                    tx + (tile - Gfx.width(Gfx.Face.MEDIUM, title, 15)) / 2, ty + 27, on ? onText() : th.text, 15);
            hits.add(new Hit(tx, ty, tile, 54, () -> pick(value)));
        }

        // (cards + 2) / 3 rounds up to whole rows: 8 tiles give 3 rows, so the dim block starts 3
        // * 66 + 14 = 212 px below the grid.
        float dy = gy + ((cards + 2) / 3 * 66 + 14);
        Gfx.box(g, left, dy, w, 84, 12, th.control, th.border);
        Gfx.text(g, Gfx.Face.MEDIUM, "Затемнение", left + 18, dy + 28, th.text, 15);
        String pct = Backdrop.dim + "%";
        Gfx.text(g, Gfx.Face.BOLD, pct, left + w - 60 - Gfx.width(Gfx.Face.BOLD, pct, 15), dy + 28, th.text, 15);
        trackX = left + 18;
        trackW = w - 36;
        // Dim runs from 0 to 80, so the default 20 fills a quarter of the track.
        float frac = Backdrop.dim / 80f;
        Gfx.rrect(g, trackX, dy + 56, trackW, 6, 3, th.track);
        Gfx.rrect(g, trackX, dy + 56, trackW * frac, 6, 3, onColor());
        // The knob travels over trackW - 16 so the 16 px knob stays inside the track at both ends.
        Gfx.rrect(g, trackX + (trackW - 16) * frac, dy + 51, 16, 16, 8, th.text | 0xFF000000);
        hits.add(new Hit(left, dy + 42, w, 36, () -> { dragging = true; setDim(mx); }));
        reset(g, "bg-dim", left + w - 46, dy + 12, Backdrop.dim == 20, () -> Backdrop.dim = 20);

        float my2 = dy + 96;
        Gfx.box(g, left, my2, w, 56, 12, th.control, th.border);
        Gfx.text(g, Gfx.Face.MEDIUM, "Плавное движение картинки", left + 18, my2 + 28, th.text, 15);
        Gfx.rrect(g, left + w - 100, my2 + 16, 42, 24, 12, Backdrop.motion ? onColor() : th.track);
        Gfx.rrect(g, left + w - 100 + (Backdrop.motion ? 21 : 3), my2 + 19, 18, 18, 9,
                Backdrop.motion ? onText() : th.knobOff);
        hits.add(new Hit(left, my2, w, 56, () -> { Backdrop.motion = !Backdrop.motion; BlConfig.save(); }));
        reset(g, "bg-motion", left + w - 46, my2 + 12, Backdrop.motion, () -> Backdrop.motion = true);
    }

    /** Кнопка возврата к значению по умолчанию, погашена, пока менять нечего. */
    private void reset(class_332 g, String key, float x, float y, boolean def, Runnable go) {
        float hv = hover(key, !def && mx >= x && mx < x + 32 && my >= y && my < y + 32);
        Gfx.glow(g, x, y, 32, 32, 8, glowColor(), hv * glow());
        Gfx.box(g, x, y, 32, 32, 8, Gfx.lerp(th.control, th.selected, hv), Gfx.lerp(th.border, borderHi(), hv));
        Gfx.image(g, "refresh", x + 8, y + 8, 16, def ? Gfx.a(th.muted, 0.35f) : th.text);
        hits.add(new Hit(x, y, 32, 32, () -> { go.run(); BlConfig.save(); }));
    }

    /**
     * Auto and built-in choices are applied and saved directly; only the custom tile opens a file
     * dialog. A cancelled dialog returns null and changes nothing, while an unreadable file leaves
     * the old choice and shows an error.
     */
    private void pick(int value) {
        if (value != Backdrop.CUSTOM) { Backdrop.choose(value); return; }
        try {
            Path file = FileDialogs.chooseImage("Картинка для фона", Path.of(System.getProperty("user.home", ".")));
            if (file != null && !Backdrop.useCustom(file))
                Toasts.show("Картинку не получилось прочитать", Toasts.Kind.ERROR);
        } catch (Throwable t) {
            // Окно выбора файла не открылось.
            Toasts.show("Окно выбора файла недоступно (на Linux нужен zenity или kdialog)",
                    Toasts.Kind.ERROR);
        }
    }

    /** Переводит положение мыши на дорожке в процент затемнения. */
    private void setDim(double mouseX) {
        // Clamps the position to the track and scales it to 0..80; the middle of the track gives
        // 0.5 * 80 = 40.
        Backdrop.dim = Math.round(Math.max(0, Math.min(1, (float) (mouseX - trackX) / trackW)) * 80);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // The drag x is divided by s before it reaches setDim.
        if (dragging) { setDim(click.comp_4798() / s); return true; }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Saving here, not on each drag step, writes the config once per slider drag.
        if (dragging) { dragging = false; BlConfig.save(); return true; }
        return super.method_25406(click);
    }
}
