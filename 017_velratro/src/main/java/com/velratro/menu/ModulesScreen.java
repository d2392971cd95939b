/*
 * Draws a scrollable list of the non-hidden modules: each row shows icon, name, one line of
 * description and an enabled-state pill, and clicking a row opens the settings screen for that
 * module. Some rows also get a key chip, and clicking it puts the screen into listening mode, so
 * the next key press or mouse click is stored as that module's binding and the config is saved.
 * The wheel only moves a target offset, which draw clamps and the scroller eases toward.
 */
package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.BlScreen;
import com.velratro.gui.Gfx;
import com.velratro.module.KeyInput;
import com.velratro.module.KeyNames;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Меню модулей: список с иконкой, описанием и состоянием. */
public final class ModulesScreen extends MenuBase {
    /**
     * Smoothed scroll position; its pos is what rows are actually offset by.
     */
    private final Anim.Scroller sc = new Anim.Scroller();
    /**
     * Target scroll offset in pixels, may go out of range until the next draw clamps it.
     */
    private float scrollT;
    /**
     * Module whose binding is being captured, or null when not listening.
     */
    private Module listening;

    public ModulesScreen(net.minecraft.class_437 parent) {
        super("Список модулей", parent);
        fw = 940;
        fh = 740;
    }

    @Override protected void draw(class_332 g) {
        float cy = frame(g, fx, fy, fw, fh, "Список модулей", this::back, "md");
        List<Module> mods = ModuleManager.MODULES.stream().filter(m -> !m.hidden).collect(Collectors.toList());
        Gfx.text(g, Gfx.Face.REGULAR, "Всего модулей: " + mods.size() + ". Нажмите на модуль, чтобы открыть его настройки.", fx + 28, cy + 28, th.muted, 15f);

        float rowH = 92f, gap = 12f;
        float lx = fx + 28, lw = fw - 56, top = cy + 56, bottom = fy + fh - 22;
        // Total list height minus the visible band; e.g. 10 rows × 104 = 1040 against a 600 px
        // band gives 440, and a list that fits gives 0.
        float maxScroll = Math.max(0, mods.size() * (rowH + gap) - (bottom - top));
        // Clamping here is required because the wheel handler changes scrollT without bounds.
        scrollT = Math.max(0, Math.min(maxScroll, scrollT));
        // With animations off, mode 0 is passed instead of the user's scroll mode.
        sc.step(scrollT, dt, anims() ? GuiSettings.scrollMode.index : 0);

        Gfx.scissor(g, lx - 12, top - 2, lw + 24, bottom - top + 4);
        float yNow = top - sc.pos;
        for (int i = 0; i < mods.size(); i++) {
            Module m = mods.get(i);
            // Rows entirely outside the band (with a 4 px margin) are skipped but still advance
            // yNow.
            if (yNow + rowH > top - 4 && yNow < bottom + 4) {
                // Appear delay stops growing after the eighth row, so long lists don't fade in
                // slowly.
                float a = appear(Math.min(i, 7));
                float handle = begin(g, a, lx + lw / 2f, yNow + rowH / 2f);
                // The pointer must also be inside the list band, so a clipped part of a row never
                // counts as hovered.
                boolean hov = my > top && my < bottom && mx >= lx && mx < lx + lw && my >= yNow && my < yNow + rowH;
                float h = hover("mod-" + m.id, hov);
                Gfx.glow(g, lx, yNow, lw, rowH, 14, glowColor(), h * glow());
                Gfx.box(g, lx, yNow, lw, rowH, 14, Gfx.lerp(th.control, th.selected, h), Gfx.lerp(th.border, borderHi(), h));
                // Hits are only added while the pointer is within the band, which keeps clipped
                // row parts from taking clicks; the module id is stored as lastPage before the
                // settings screen opens.
                if (my > top && my < bottom) hits.add(new MenuBase.Hit(lx, yNow, lw, rowH, () -> { GuiSettings.lastPage = m.id; go(new BlScreen(this)); }));

                Gfx.image(g, m.icon, lx + 26, yNow + (rowH - 32) / 2f, 32, th.text);
                Gfx.text(g, Gfx.Face.BOLD, m.name, lx + 80, yNow + 32, th.text, 20f);
                // Width leaves 170 px on the right for the state pill and key chips; wrapping is
                // capped at one line.
                List<String> d = Gfx.wrap(Gfx.Face.REGULAR, m.description, 14f, lw - 80 - 170, 1);
                Gfx.text(g, Gfx.Face.REGULAR, d.get(0), lx + 80, yNow + 62, th.muted, 14f);

                // состояние модуля
                String st = m.enabled ? "Включён" : "Выключен";
                float sw = Gfx.width(Gfx.Face.MEDIUM, st, 14f) + 32;
                float toggleX = lx + lw - 24 - sw, ty = yNow + (rowH - 36) / 2f;
                Gfx.box(g, toggleX, ty, sw, 36, 18, m.enabled ? Gfx.a(acc(), .22f) : th.valueBg, m.enabled ? acc() : th.valueBorder);
                Gfx.text(g, Gfx.Face.MEDIUM, st, toggleX + 16, ty + 18, th.text, 14f);

                // бинд слева от состояния
                if (m.page == null && (!m.alwaysOn || m.keybind.key >= 0)) keyChips(g, m, toggleX - 12, ty, my > top && my < bottom);

                end(g, a, handle);
            }
            yNow += rowH + gap;
        }
        g.method_44380();
    }

    private void keyChips(class_332 g, Module m, float rx, float ty, boolean listActive) {
        // The chip is right-aligned to end at rx, split into a 124 px key part and a 36 px reset
        // part.
        float h = 36, keyW = 124, resetW = 36, w = keyW + resetW, x = rx - w;
        float x2 = x + keyW;
        boolean on = listening == m;
        String label = on ? "Нажмите клавишу" : m.keybind.key < 0 ? "Нет клавиши" : KeyNames.name(m.keybind.key);
        // By operator precedence the trailing "|| on" keeps the key part highlighted while
        // listening, even outside the list band.
        float hK = hover("key-" + m.id, listActive && (mx >= x && mx < x2 && my >= ty && my < ty + h) || on);
        float hR = hover("keyr-" + m.id, listActive && (mx >= x2 && mx < x2 + resetW && my >= ty && my < ty + h));
        Gfx.box(g, x, ty, w, h, 10, th.valueBg, on ? acc() : Gfx.lerp(th.valueBorder, borderHi(), Math.max(hK, hR)));
        if (hK > .01f) Gfx.rrect(g, x + 2, ty + 2, keyW - 3, h - 4, 8, Gfx.a(th.selected, hK));
        if (hR > .01f) Gfx.rrect(g, x2 + 1, ty + 2, resetW - 3, h - 4, 8, Gfx.a(th.selected, hR));
        Gfx.fillRect(g, x2, ty + 7, 1, h - 14, th.valueBorder);
        Gfx.text(g, Gfx.Face.MEDIUM, label, x + (keyW - Gfx.width(Gfx.Face.MEDIUM, label, 13f)) / 2f, ty + h / 2f, on ? th.text : th.muted, 13f);
        Gfx.image(g, "trash", x2 + 9, ty + 9, 18, m.keybind.key < 0 ? Gfx.a(th.muted, .45f) : th.text);
        // Clicking the key part toggles listening for this module, or moves it here from another
        // module.
        if (listActive) hits.add(new MenuBase.Hit(x, ty, keyW, h, () -> listening = on ? null : m));
        // Reset stores -1 (no key), ends listening and saves.
        if (listActive) hits.add(new MenuBase.Hit(x2, ty, resetW, h, () -> { m.keybind.key = -1; listening = null; BlConfig.save(); }));
    }

    @Override public boolean method_25402(class_11909 e, boolean dbl) {
        if (listening != null && !hasModal()) {
            // Mouse buttons are stored offset by MOUSE_BASE, so one field holds both mouse and
            // keyboard bindings.
            listening.keybind.key = KeyInput.MOUSE_BASE + e.method_74245();
            listening = null;
            BlConfig.save();
            return true;
        }
        return super.method_25402(e, dbl);
    }

    @Override public boolean method_25404(class_11908 e) {
        if (listening != null && !hasModal()) {
            int k = e.comp_4795();
            // Code 256 leaves the binding unchanged, 259 or 261 clear it to -1, and any other code
            // is stored; listening ends in every case.
            if (k != 256) {
                listening.keybind.key = (k == 259 || k == 261) ? -1 : k;
                BlConfig.save();
            }
            listening = null;
            return true;
        }
        return super.method_25404(e);
    }

    @Override public boolean method_25401(double sx, double sy, double dx, double dy) {
        // Each wheel unit moves the target by 80 px, and the event is always reported as handled.
        scrollT -= (float) dy * 80;
        return true;
    }
}
