/*
 * Edits two browser overlay settings: the key or key combination that opens it, and whether the
 * last address is remembered. Clicking the key row sets listening, and the next key press is
 * captured in method_25404, encoded with at most one modifier and saved. Each row also has a small
 * icon button whose click runs its action and then saves the config.
 */
package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.gui.Gfx;
import com.velratro.module.BrowserOverlay;
import com.velratro.module.KeyInput;
import com.velratro.module.KeyNames;

import net.minecraft.class_11908;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Settings for the browser overlay. */
public final class BrowserSettingsScreen extends MenuBase {
    private final BrowserOverlay browser = BrowserOverlay.INSTANCE;
    /**
     * True between clicking the key row and the next non-modifier key press; while set the row
     * shows a prompt instead of the key name.
     */
    private boolean listening;

    public BrowserSettingsScreen(class_437 parent) {
        super("Настройки браузера", parent);
        fw = 760;
        fh = 560;
    }

    @Override
    protected void draw(class_332 graphics) {
        // frame returns the y where content may begin; the body starts 26 below it.
        float y = frame(graphics, fx, fy, fw, fh, "Настройки браузера", this::back, "browser-settings") + 26;
        float x = fx + 34;
        float w = fw - 68;
        Gfx.text(graphics, Gfx.Face.REGULAR, "Здесь настраивается открытие браузера.", x, y, th.muted, 14);
        y += 42;
        row(graphics, "Клавиша или сочетание", listening ? "Нажмите клавишу…" : KeyNames.name(browser.openKey.key),
                x, y, w, () -> listening = true);
        // The clear button is disabled when openKey.key is negative; clearing sets -1 and also
        // ends listening.
        icon(graphics, "browser-clear", "trash", x + w - 50, y + 7, browser.openKey.key < 0,
                () -> {
                    browser.openKey.key = -1;
                    listening = false;
                });
        y += 70;
        row(graphics, "Последний адрес", browser.rememberAddress.value ? "Запоминать" : "Не запоминать",
                x, y, w, () -> {
                    browser.rememberAddress.value = !browser.rememberAddress.value;
                    BlConfig.save();
                });
        // The reset icon is disabled while remembering is already on.
        icon(graphics, "browser-reset", "refresh", x + w - 50, y + 7, browser.rememberAddress.value,
                () -> browser.rememberAddress.value = true);
    }

    private void row(class_332 graphics, String title, String value, float x, float y, float width, Runnable action) {
        Gfx.box(graphics, x, y, width, 56, 11, th.control, th.border);
        Gfx.text(graphics, Gfx.Face.MEDIUM, title, x + 18, y + 28, th.text, 15);
        float controlW = 230;
        // The title is part of the hover key so each row's button animates independently.
        textButton(graphics, "browser-" + title, x + width - controlW - 50, y + 7, controlW, 42, value, false,
                action);
    }

    private void icon(class_332 graphics, String key, String icon, float x, float y, boolean disabled,
                      Runnable action) {
        // A disabled icon never reports hover, so its colours stay at the resting state.
        float state = hover(key, !disabled && mx >= x && mx < x + 42 && my >= y && my < y + 42);
        Gfx.box(graphics, x, y, 42, 42, 10, Gfx.lerp(th.control, th.selected, state),
                Gfx.lerp(th.border, borderHi(), state));
        Gfx.image(graphics, icon, x + 12, y + 12, 18, disabled ? Gfx.a(th.muted, 0.35f) : th.text);
        // Every icon click saves after running its action, which is why the clear and reset
        // lambdas do not save themselves.
        hits.add(new Hit(x, y, 42, 42, () -> {
            action.run();
            BlConfig.save();
        }));
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (listening) {
            // Key code 256 cancels listening and leaves the current binding as it was.
            if (input.comp_4795() == 256) {
                listening = false;
                return true;
            }
            int k = input.comp_4795();
            // Codes 340 to 347 are swallowed without binding, so holding only a modifier keeps
            // waiting for the main key.
            if (k >= 340 && k <= 347) return true;
            // Only one modifier is recorded, checked in the order method_74239, method_74240,
            // method_74238; with none held mod is 0.
            int mod = input.method_74239() ? 340 : input.method_74240() ? 341 : input.method_74238() ? 342 : 0;
            // The binding packs the modifier and key as mod * KeyInput.COMBO + k, so with no
            // modifier it is just k.
            browser.openKey.key = mod * KeyInput.COMBO + k;
            listening = false;
            BlConfig.save();
            return true;
        }
        return super.method_25404(input);
    }
}
