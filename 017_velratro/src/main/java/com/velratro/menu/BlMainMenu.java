/*
 * Draws one centered panel holding a wordmark, a version line, a wide button for each ITEMS row
 * and a centered row of square icon buttons for each SMALL row, and it registers a Hit for every
 * button on each draw. Wide buttons dispatch by index through action and icon buttons through
 * iconAction; each opens a screen via go with this menu as parent, except the last icon, which
 * asks for confirmation before calling field_22787.method_1592. Every element is wrapped in its
 * own begin/end pair with a staggered appear index so the parts animate in one after another.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.module.VersionCheck;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

/** Main menu: velratro wordmark, version and the stack of mode buttons under it. */
public final class BlMainMenu extends MenuBase {
    /**
     * Each row is {label, icon name}; the row index is what action switches on, so reordering rows
     * changes which screen a button opens.
     */
    private static final String[][] ITEMS = {
            {"Одиночная игра", "user"},
            {"Сетевая игра", "users"},
    };
    /**
     * Same {label, icon name} layout; the label is only shown as a hover hint, and iconAction
     * sends any index other than 0 to the exit confirmation.
     */
    private static final String[][] SMALL = {
            {"Параметры Minecraft", "tweak"},
            {"Выход из игры", "exit"},
    };

    public BlMainMenu() {
        super("velratro", null);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    protected class_437 vanillaScreen() {
        return new class_442();
    }

    @Override
    protected boolean showTopBar() {
        return true;
    }

    @Override
    protected boolean showBrand() {
        return false;
    }

    @Override
    protected void draw(class_332 graphics) {
        float w = 525;
        // Height is the 114 header, 87 per wide button, a 6 gap, the 58 icon row and 28 of bottom
        // padding; with two items that is 114 + 174 + 6 + 58 + 28 = 380.
        float h = 114 + ITEMS.length * 87 + 6 + 58 + 28;
        float x = fx + (DW - w) / 2f;
        // The panel is centered in the DH area, but y never goes below 96, so on short windows it
        // sits lower instead of overlapping the top bar.
        float y = Math.max(96, fy + (DH - h) / 2f);
        float scale = appear(0);
        // The value returned by begin must be handed back to the matching end; the header is
        // closed before the buttons so each button can animate on its own.
        float rev = begin(graphics, scale, x + w / 2, y + h / 2);
        Gfx.glow(graphics, x, y, w, h, 15, glowColor(), 0.20f);
        Gfx.box(graphics, x, y, w, h, 15, th.panel | 0xff000000, th.border);
        Gfx.imageH(graphics, "wordmark", x + (w - Gfx.widthAtHeight("wordmark", 44)) / 2f, y + 28, 44, th.text);
        String version = "Версия " + VersionCheck.currentVersion();
        Gfx.text(graphics, Gfx.Face.REGULAR, version, x + (w - Gfx.width(Gfx.Face.REGULAR, version, 15)) / 2f, y + 88, th.muted, 15);
        end(graphics, scale, rev);
        float bx = x + 25;
        float bw = w - 50;
        float bh = 75;
        for (int i = 0; i < ITEMS.length; i++) {
            // Rows step by 87 while each button is 75 tall, leaving a 12 gap between them.
            float by = y + 114 + i * 87;
            float local = appear(i + 1);
            float localRev = begin(graphics, local, bx + bw / 2, by + bh / 2);
            // Copies the loop index into an effectively final local so the Hit lambda can capture
            // it.
            int action = i;
            // The "m" + i key gives each button its own smoothed hover strength, which drives both
            // the glow and the colour blends below.
            float strength = hover("m" + i, over(bx, by, bw, bh));
            Gfx.glow(graphics, bx, by, bw, bh, 14, glowColor(), strength * glow() * 0.60f);
            Gfx.box(graphics, bx, by, bw, bh, 14,
                    Gfx.lerp(th.control, th.selected, strength), Gfx.lerp(th.border, borderHi(), strength));
            Gfx.image(graphics, ITEMS[i][1], bx + 18, by + (bh - 26) / 2f, 26, th.text);
            Gfx.text(graphics, Gfx.Face.BOLD, ITEMS[i][0], bx + 58, by + bh / 2f, th.text, 20);
            hits.add(new Hit(bx, by, bw, bh, () -> action(action)));
            end(graphics, local, localRev);
        }
        float small = 58;
        float gap = 12;
        // Two icons give 2 * 58 + 12 = 128, and sx centers that width in the panel.
        float total = SMALL.length * small + (SMALL.length - 1) * gap;
        float sx = x + (w - total) / 2f;
        float sy = y + 114 + ITEMS.length * 87 + 6;
        String hintText = null;
        float hintX = 0;
        for (int i = 0; i < SMALL.length; i++) {
            float ix = sx + i * (small + gap);
            // Animation indices 1 and 2 are used by the wide buttons, so the icons start at 5 to
            // appear after them.
            float local = appear(5 + i);
            float localRev = begin(graphics, local, ix + small / 2, sy + small / 2);
            final int action = i;
            iconButton(graphics, "i" + i, ix, sy, small, small, SMALL[i][1], 26, () -> iconAction(action));
            // When several icons qualify the last one checked sets the hint; the hint is drawn
            // after the loop so it lies over every button.
            if (over(ix, sy, small, small)) {
                hintText = SMALL[i][0];
                hintX = ix + small / 2;
            }
            end(graphics, local, localRev);
        }
        if (hintText != null) {
            float tw = Gfx.width(Gfx.Face.REGULAR, hintText, 14) + 24;
            Gfx.box(graphics, hintX - tw / 2, sy + small + 8, tw, 30, 8, th.control, th.border);
            Gfx.text(graphics, Gfx.Face.REGULAR, hintText, hintX - tw / 2 + 12, sy + small + 23, th.text, 14);
        }
    }

    private boolean over(float x, float y, float w, float h) {
        // Bounds are half-open, so a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void action(int index) {
        switch (index) {
            case 0 -> go(new SinglePlayerScreen(this));
            default -> go(new MultiplayerScreen(this));
        }
    }

    private void iconAction(int index) {
        switch (index) {
            case 0 -> go(new BlOptionsScreen(this));
            default -> confirm("Выйти из Minecraft?",
                    "Игра будет закрыта. Несохранённые настройки velratro не пропадут.",
                    "Выйти", () -> field_22787.method_1592());
        }
    }
}
