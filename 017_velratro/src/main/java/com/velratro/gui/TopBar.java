package com.velratro.gui;

import com.velratro.config.Accounts;
import com.velratro.config.GuiSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_332;

/**
 * The bar over the menus: brand or title, the account switcher (launcher account and the offline
 * nicks of Accounts) and the gear that opens the menu settings. Coordinates are GUI pixels.
 */
public final class TopBar {
    private final Runnable onSettings;
    private final Runnable onSwitch;
    private final Supplier<String> subtitle;
    private final Supplier<String> title;
    private final boolean account;
    private final Runnable onAdd;
    private boolean open;
    private float openT;
    private final List<float[]> zones = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    /**
     * @param onSettings the gear button
     * @param onSwitch the "vanilla menu" button, or null for none
     * @param subtitle text after the title, or null for none
     * @param title the title; empty shows the brand, null none
     */
    public TopBar(Runnable onSettings, Runnable onSwitch, Supplier<String> subtitle, Supplier<String> title) {
        this(onSettings, onSwitch, subtitle, title, true, null);
    }

    /**
     * @param account whether the account switcher shows
     * @param onAdd the account list's "add a nick" row, or null for none
     */
    public TopBar(Runnable onSettings, Runnable onSwitch, Supplier<String> subtitle, Supplier<String> title, boolean account, Runnable onAdd) {
        this.onSettings = onSettings;
        this.onSwitch = onSwitch;
        this.subtitle = subtitle;
        this.title = title;
        this.account = account;
        this.onAdd = onAdd;
    }

    /** Height of the bar for this GUI size. */
    public static float height(int guiW, int guiH) {
        return Math.max(22f, Math.min(36f, guiH * 0.06f));
    }

    public boolean isOpen() { return open; }

    public void close() { open = false; }

    /** Runs the zone under the point; true when the bar took the click. */
    public boolean click(double guiX, double guiY) {
        for (int i = zones.size() - 1; i >= 0; i--) {
            float[] z = zones.get(i);
            if (guiX >= z[0] && guiX < z[0] + z[2] && guiY >= z[1] && guiY < z[1] + z[3]) {
                actions.get(i).run();
                return true;
            }
        }
        if (open) { open = false; return true; }
        return false;
    }

    private void zone(float x, float y, float w, float h, Runnable r) {
        zones.add(new float[] {x, y, w, h});
        actions.add(r);
    }

    public void render(class_332 g, int guiW, int guiH, int mouseX, int mouseY, float dt, float alpha) {
        zones.clear();
        actions.clear();
        Theme th = Theme.current();
        float h = height(guiW, guiH);
        float saved = Gfx.getAlpha();
        Gfx.beginGui();
        Gfx.setAlpha(alpha);
        Gfx.fillRect(g, 0, 0, guiW, h, (th.panel & 0x00FFFFFF) | 0xE0000000);
        Gfx.fillRect(g, 0, h - 1, guiW, 1, th.border);
        String t = title.get();
        String sub = subtitle.get();
        float ts = h * 0.42f;
        if (t != null) Gfx.text(g, Gfx.Face.BOLD, t.isEmpty() ? "velratro" : t, 12, h / 2f, th.text, ts);
        if (sub != null && !sub.isEmpty())
            Gfx.text(g, Gfx.Face.REGULAR, sub, 24 + Gfx.width(Gfx.Face.BOLD, t == null || t.isEmpty() ? "velratro" : t, ts), h / 2f, th.muted, ts * 0.85f);
        // gear
        float bs = h - 8;
        float gx = guiW - bs - 6;
        Gfx.box(g, gx, 4, bs, bs, 6, th.control, th.border);
        Gfx.image(g, "settings", gx + bs * 0.2f, 4 + bs * 0.2f, bs * 0.6f, th.text);
        zone(gx, 4, bs, bs, () -> { open = false; onSettings.run(); });
        float x = gx - 6;
        if (onSwitch != null) {
            String lbl = "Обычное меню";
            float w = Gfx.width(Gfx.Face.MEDIUM, lbl, ts * 0.85f) + 20;
            x -= w;
            Gfx.box(g, x, 4, w, bs, 6, th.control, th.border);
            Gfx.text(g, Gfx.Face.MEDIUM, lbl, x + 10, h / 2f, th.text, ts * 0.85f);
            zone(x, 4, w, bs, onSwitch);
            x -= 6;
        }
        if (!account) { Gfx.setAlpha(saved); return; }
        // account switcher
        String name = Accounts.currentName();
        float aw = Gfx.width(Gfx.Face.MEDIUM, name, ts * 0.85f) + 20;
        float ax = x - aw;
        Gfx.box(g, ax, 4, aw, bs, 6, open ? th.selected : th.control, open ? th.borderHi : th.border);
        Gfx.text(g, Gfx.Face.MEDIUM, name, ax + 10, h / 2f, th.text, ts * 0.85f);
        zone(ax, 4, aw, bs, () -> open = !open);
        openT = Anim.clamp01(openT + dt / 0.15f * (open ? 1 : -1));
        if (open || openT > 0) {
            Gfx.setAlpha(alpha * (GuiSettings.animations.value ? openT : 1f));
            List<String> names = new ArrayList<>();
            names.add("");
            names.addAll(Accounts.OFFLINE);
            float rw = Math.max(aw, 160), rh = bs;
            float rx = ax + aw - rw, ry = h + 4;
            int rows = names.size() + (onAdd != null ? 1 : 0);
            Gfx.box(g, rx, ry, rw, rows * (rh + 2) + 6, 6, (th.panel & 0x00FFFFFF) | 0xF4000000, th.border);
            for (int i = 0; i < names.size(); i++) {
                String n = names.get(i);
                float y = ry + 3 + i * (rh + 2);
                boolean cur = n.equals(Accounts.active);
                boolean over = mouseX >= rx && mouseX < rx + rw && mouseY >= y && mouseY < y + rh;
                if (cur || over) Gfx.fillRect(g, rx + 3, y, rw - 6, rh, cur ? th.selected : th.control);
                Gfx.text(g, Gfx.Face.MEDIUM, n.isEmpty() ? Accounts.launcherName() + " (лаунчер)" : n, rx + 10, y + rh / 2f, th.text, ts * 0.8f);
                if (open) {
                    zone(rx, y, rw - (n.isEmpty() ? 0 : rh), rh, () -> { open = false; Accounts.select(n); });
                    if (!n.isEmpty()) {
                        Gfx.text(g, Gfx.Face.BOLD, "×", rx + rw - rh + rh * 0.35f, y + rh / 2f, th.muted, ts * 0.85f);
                        zone(rx + rw - rh, y, rh, rh, () -> Accounts.remove(n));
                    }
                }
            }
            if (onAdd != null) {
                float y = ry + 3 + names.size() * (rh + 2);
                Gfx.text(g, Gfx.Face.MEDIUM, "+ Добавить ник", rx + 10, y + rh / 2f, th.muted, ts * 0.8f);
                if (open) zone(rx, y, rw, rh, () -> { open = false; onAdd.run(); });
            }
        }
        Gfx.setAlpha(saved);
    }

    /** A soft glow under the cursor while the custom cursor effect is on. */
    public void cursor(class_332 g, int guiW, int guiH, int mouseX, int mouseY, float dt, float alpha) {
        if (!GuiSettings.hoverGlow.value || alpha <= 0.01f) return;
        Gfx.beginGui();
        Gfx.cursorGlow(g, mouseX, mouseY, 40, Gfx.a(Theme.current().glow, 0.25f * alpha));
    }
}
