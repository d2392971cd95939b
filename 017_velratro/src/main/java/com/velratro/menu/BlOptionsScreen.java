/*
 * Combines a field-of-view slider with cards that open the language, resource pack, backdrop, mod
 * menu and classic-menu screens. The constructor records the screen to return to in
 * MenuState.settingsRoot unless it was opened from another settings screen, so moving between
 * settings pages keeps the original exit target. Each draw rebuilds the layout and hit areas; the
 * slider hit sets dragging, mouse drags then feed setFov, and the release clears dragging and
 * saves the options once.
 */
package com.velratro.menu;

import com.velratro.gui.BlScreen;
import com.velratro.gui.Gfx;

import net.minecraft.class_1077;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_429;
import net.minecraft.class_437;

/** Settings hub: a field-of-view slider plus shortcuts to the other settings screens. */
public final class BlOptionsScreen extends MenuBase {
    private boolean dragging;
    private float trackX;
    /**
     * Starts at 1 rather than 0 so setFov never divides by zero before the first draw has measured
     * the track.
     */
    private float trackW = 1;

    public BlOptionsScreen(class_437 parent) {
        super("Настройки Minecraft", parent);
        // Only a parent outside the settings screens (not another BlOptionsScreen, KeybindScreen
        // or an options BlVanillaMenu) becomes the settings root, so returning from a sub-screen
        // does not overwrite it.
        if (!(parent instanceof BlOptionsScreen) && !(parent instanceof KeybindScreen)
                && !(parent instanceof BlVanillaMenu menu && menu.isOptions())) MenuState.settingsRoot = parent;
    }

    @Override
    protected class_437 vanillaScreen() {
        // The vanilla equivalent is built with settingsRoot as its parent, so switching styles
        // keeps the same exit target.
        return new class_429(MenuState.settingsRoot, field_22787.field_1690);
    }

    @Override
    public void method_25419() {
        // Closing goes through leaveSettings instead of the default close behaviour.
        leaveSettings();
    }

    @Override
    protected void draw(class_332 graphics) {
        float[] shell = shell(graphics, "main", "Основные");
        float x = shell[0];
        float y = shell[1];
        float width = shell[2];
        title(graphics, "Обзор", x, y);
        y += 28;
        int fov = (Integer) field_22787.field_1690.method_41808().method_41753();
        Gfx.box(graphics, x, y, width, 92, 14, th.control, th.border);
        Gfx.text(graphics, Gfx.Face.MEDIUM, "Поле зрения", x + 20, y + 30, th.text, 16);
        String value = String.valueOf(fov);
        Gfx.text(graphics, Gfx.Face.BOLD, value, x + width - 20 - Gfx.width(Gfx.Face.BOLD, value, 18), y + 30, th.text, 18);
        trackX = x + 20;
        trackW = width - 40;
        // Maps the 30 to 110 range onto 0 to 1; a fov of 70 gives (70 - 30) / 80 = 0.5.
        float knobX = (fov - 30) / 80f;
        Gfx.rrect(graphics, trackX, y + 62, trackW, 6, 3, th.track);
        Gfx.rrect(graphics, trackX, y + 62, trackW * knobX, 6, 3, onColor());
        // The knob moves over trackW - 16 so the 16-wide knob stays inside the track at both ends.
        Gfx.rrect(graphics, trackX + (trackW - 16) * knobX, y + 57, 16, 16, 8, th.text | 0xff000000);
        // The hit area from y + 46, 40 tall, covers both track and knob; a click starts the drag
        // and also sets the value at once, so a plain click jumps there.
        hits.add(new Hit(x, y + 46, width, 40, () -> {
            dragging = true;
            setFov(mx);
        }));
        y += 116;
        title(graphics, "Внешний вид игры", x, y);
        y += 28;
        float half = (width - 14) / 2f;
        // The lookup can return null, in which case the language card shows an empty subtitle.
        class_1077 language = field_22787.method_1526().method_4668(field_22787.method_1526().method_4669());
        card(graphics, "lang", x, y, half, "Язык",
                language == null ? "" : language.comp_1199(), "translate",
                () -> go(new LanguageScreen(this)));
        card(graphics, "packs", x + half + 14, y, half, "Ресурс-паки",
                "Включить и расставить наборы", "puzzle",
                () -> go(new PacksScreen(this, field_22787.method_1520())));
        y += 98;
        card(graphics, "back", x, y, width, "Задний фон",
                "Картинка меню и окон загрузки", "sparkles",
                () -> go(new BackdropScreen(this)));
        y += 108;
        title(graphics, "velratro", x, y);
        y += 28;
        card(graphics, "mod", x, y, half, "Функции мода", "Открыть меню velratro", "sparkles",
                () -> go(new BlScreen(this)));
        card(graphics, "classic", x + half + 14, y, half, "Обычное меню Minecraft",
                "Сменить вид всех экранов", "swap", this::switchToVanilla);
        Gfx.text(graphics, Gfx.Face.REGULAR, "Всё сохраняется сразу. Esc закрывает настройки.",
                x, shell[3] - 12, th.muted, 13);
    }

    private void title(class_332 graphics, String text, float x, float y) {
        Gfx.text(graphics, Gfx.Face.BOLD, text, x + 2, y + 10, th.muted, 13);
    }

    private void card(class_332 graphics, String key, float x, float y, float width, String title,
                      String subtitle, String icon, Runnable action) {
        float h = 84;
        // The "card-" + key name keeps each card's hover animation separate from other hover keys
        // on this screen.
        float strength = hover("card-" + key, mx >= x && mx < x + width && my >= y && my < y + h);
        Gfx.glow(graphics, x, y, width, h, 14, glowColor(), strength * glow() * 0.60f);
        Gfx.box(graphics, x, y, width, h, 14,
                Gfx.lerp(th.control, th.selected, strength), Gfx.lerp(th.border, borderHi(), strength));
        Gfx.rrect(graphics, x + 18, y + 21, 42, 42, 11, Gfx.a(th.text, 0.08f + strength * 0.06f));
        Gfx.image(graphics, icon, x + 28, y + 31, 22, th.text);
        Gfx.text(graphics, Gfx.Face.BOLD, title, x + 76, y + 32, th.text, 16);
        Gfx.text(graphics, Gfx.Face.REGULAR, subtitle, x + 76, y + 55, th.muted, 13);
        hits.add(new Hit(x, y, width, h, action));
    }

    private void setFov(double mouseX) {
        // t is clamped to 0..1 so positions past either end pin the value; with trackX 100, trackW
        // 400 and mouse 300, t is 0.5 and the fov becomes 30 + 40 = 70.
        float t = Math.max(0, Math.min(1, (float) (mouseX - trackX) / trackW));
        field_22787.field_1690.method_41808().method_41748(30 + Math.round(t * 80));
    }

    @Override
    public boolean method_25403(class_11909 click, double horizontal, double vertical) {
        // While a slider drag is active every drag event is consumed here and never reaches the
        // base class.
        if (dragging) {
            setFov(click.comp_4798() / s);
            return true;
        }
        return super.method_25403(click, horizontal, vertical);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (dragging) {
            dragging = false;
            // Options are written once when the drag ends, not on every intermediate value.
            field_22787.field_1690.method_1640();
            return true;
        }
        return super.method_25406(click);
    }
}
