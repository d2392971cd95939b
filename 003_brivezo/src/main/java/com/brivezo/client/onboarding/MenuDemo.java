/*
 * Draws an animated, scaled-down mock of the build menu, and everything it shows depends only on
 * the time within a twelve-second loop. render reduces the clock modulo LOOP and builds a fresh
 * Frame inside the callback given to PageArt.miniature, which supplies the context and Look. Frame
 * works out the shared geometry once, then draws the panels and nav tabs, one pane chosen by time,
 * the falling file and finally the cursor. The cursor is placed through spot from the PATH
 * keyframes, so it follows the same geometry methods the panes draw with. activePoint maps the
 * same clock to a step index from 0 to 5.
 */
package com.brivezo.client.onboarding;

import com.telrario.common.onboarding.OnboardingGlyphs;
import com.telrario.common.onboarding.OnboardingVisual;
import com.telrario.common.onboarding.PageArt;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.ScrollList;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitNumberBox;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.Look;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * The menu demonstration: a menu skeleton (nav rail, the placement panel, the local tiles) with a
 * single-point cursor that works it on a twelve-second loop. It picks a build, loads it, sets a
 * position and rotation, runs auto-place with its percentage counting, visits the marketplace to
 * hover a card, and drops another file onto the tile field.
 *
 * <p>All geometry is built from the live {@link Look} via {@link KitFrame}'s layout accessors, so
 * the demo follows every house.
 */
final class MenuDemo implements OnboardingVisual {
    /**
     * Virtual card width and height; PageArt.miniature scales this canvas into the real area, and
     * every coordinate below is in this space.
     */
    private static final int VW = 226;
    private static final int VH = 140;
    private static final long LOOP = 12_000L;

    /**
     * Event times in milliseconds within the loop. PATH, CLICKS, the tab choice and the pane
     * states all compare the reduced time against these, so shifting one moves the cursor and the
     * matching visual change together.
     */
    private static final long CLICK_TILE = 1500;
    private static final long CLICK_LOAD = 2300;
    private static final long TAB_LOADED = 2500;
    private static final long CLICK_XYZ = 3200;
    private static final long CLICK_ROTATE = 3800;
    private static final long CLICK_AUTO = 4600;
    private static final long AUTO_DONE = 5800;
    private static final long CLICK_MARKET = 7000;
    private static final long HOVER_CARD = 7800;
    private static final long DROP_START = 9000;
    private static final long DROP_END = 10_000;

    /** Panel geometry in card coordinates. */
    private static final int EDGE = 4, NAV_W = 76;
    private static final int PANEL_X = 84, PANEL_R = 222;
    private static final int BOTTOM = VH - 4;

    private enum Spot { REST, TILE, LOAD, XBOX, ROTATE, AUTO, MARKET_TAB, CARD, AWAY }

    /**
     * Cursor keyframes as {time, spot} pairs in ascending time order, covering 0 to LOOP so every
     * reduced time falls in some segment. Two rows with the same spot hold the cursor still, for
     * example at LOAD from 2200 to 2600 ms.
     */
    private static final Object[][] PATH = {
            {0L, Spot.REST},
            {700L, Spot.REST},
            {1400L, Spot.TILE},
            {CLICK_TILE, Spot.TILE},
            {2200L, Spot.LOAD},
            {CLICK_LOAD + 300, Spot.LOAD},
            {CLICK_XYZ - 100, Spot.XBOX},
            {CLICK_XYZ, Spot.XBOX},
            {CLICK_ROTATE - 100, Spot.ROTATE},
            {CLICK_ROTATE, Spot.ROTATE},
            {CLICK_AUTO - 100, Spot.AUTO},
            {AUTO_DONE + 400, Spot.AUTO},
            {CLICK_MARKET - 100, Spot.MARKET_TAB},
            {CLICK_MARKET, Spot.MARKET_TAB},
            {HOVER_CARD - 100, Spot.CARD},
            {HOVER_CARD + 1000, Spot.CARD},
            {DROP_START, Spot.AWAY},
            {LOOP, Spot.AWAY}
    };
    /**
     * Times at which the pointer is drawn pressed, each for 140 ms.
     */
    private static final long[] CLICKS = {CLICK_TILE, CLICK_LOAD, CLICK_XYZ, CLICK_ROTATE, CLICK_AUTO, CLICK_MARKET};

    private static final String[] FILES = {"house", "tower", "bridge"};
    private static final String DROPPED = "castle";
    private static final String[] MARKET = {"farm", "tavern", "lighthouse", "gate"};

    @Override
    public int activePoint(long millis) {
        // Each threshold closes a step, for example millis 13000 gives t 1000, which passes 700
        // but is below TAB_LOADED, so step 1 is returned.
        long t = millis % LOOP;
        if (t < 700) return 0;
        if (t < TAB_LOADED) return 1;
        if (t < CLICK_ROTATE + 100) return 2;
        if (t < AUTO_DONE + 500) return 3;
        if (t < DROP_START) return 4;
        return 5;
    }

    @Override
    public void render(Gfx ctx, Font font, int x, int y, int w, int h, long millis) {
        long t = millis % LOOP;
        // t is reduced once here, so the frame and every time comparison inside it see the same
        // instant.
        PageArt.miniature(ctx, x, y, w, h, VW, VH, (c, look) -> new Frame(c, font, look, t).draw());
    }

    /** One frame of the menu as it looks at time {@code t}, drawn under a given {@link Look}. */
    private static final class Frame {
        private final Gfx ctx;
        private final Font font;
        private final Look look;
        private final long t;
        /**
         * Whether the Look uses the house style; it switches paddings, tile backgrounds and text
         * shadow throughout.
         */
        private final boolean house;

        /** The active pane: 0 local, 1 loaded, 2 marketplace. */
        private final int tab;

        // Derived once from KitFrame at the demo size — the geometry every pane shares.
        private final int colTop, colX, colW;
        private final int inX, inR, inTop;

        Frame(Gfx ctx, Font font, Look look, long t) {
            this.ctx = ctx;
            this.font = font;
            this.look = look;
            this.t = t;
            this.house = KitFrame.house(look);
            // Local until the build is loaded, then Loaded, then Marketplace after the market
            // click, and back to Local from DROP_START so the dropped file can land on the tile
            // field; t 6000 gives 1.
            this.tab = t < TAB_LOADED ? 0 : t < CLICK_MARKET ? 1 : t < DROP_START ? 2 : 0;

            // The side column starts below the three nav tabs, each one navStep tall, plus a 4 px
            // gap.
            this.colTop = EDGE + 3 * KitFrame.navStep(look) + 4;
            int colPad = house ? 5 : 8;
            this.colX = EDGE + colPad;
            this.colW = NAV_W - 2 * colPad;
            int pad = KitFrame.inset(look);
            this.inX = PANEL_X + pad;
            this.inR = PANEL_R - pad;
            this.inTop = EDGE + pad;
        }

        void draw() {
            KitFrame.panel(ctx, look, PANEL_X, EDGE, PANEL_R - PANEL_X, BOTTOM - EDGE);
            KitFrame.panel(ctx, look, EDGE, colTop, NAV_W, BOTTOM - colTop);

            // The Loaded label shows a count of 1 from the Load click, 200 ms before the pane
            // itself switches at TAB_LOADED.
            Component[] names = {
                    Component.translatable("buildprint.tab.local"),
                    Component.translatable("buildprint.tab.loaded", t >= CLICK_LOAD ? 1 : 0),
                    Component.translatable("buildprint.tab.marketplace")};
            for (int i = 0; i < names.length; i++) {
                int pane = i;
                // Tabs stack down the rail at navStep intervals, and the selected one is whichever
                // index equals tab. The click action does nothing because the tabs are only drawn.
                widget(KitFrame.navTab(look, EDGE, EDGE + i * KitFrame.navStep(look),
                        NAV_W, PANEL_X, names[i], () -> tab == pane, () -> {}));
            }

            switch (tab) {
                case 0 -> drawLocal();
                case 1 -> drawLoaded();
                default -> drawMarket();
            }
            // The drop is drawn over the Local pane, which is active again from DROP_START.
            if (t >= DROP_START && t < DROP_END) drawDrop();
            drawPointer();
        }

        // --- Geometry -------------------------------------------------------------------------

        private int tileW() {
            // Two columns with a 6 px gutter fill the panel interior; with inX 90 and inR 216 each
            // tile is (216 - 90 - 6) / 2 = 60 wide. Odd remainders are dropped.
            return (inR - inX - 6) / 2;
        }

        private int tileH() {
            return 49;
        }

        private int tileX(int i) {
            // Tiles fill row by row, two per row: index 3 lands in the right column of the second
            // row.
            return inX + (i % 2) * (tileW() + 6);
        }

        private int tileY(int i) {
            return inTop + (i / 2) * (tileH() + 6);
        }

        // --- Local pane: click a tile, then Load ----------------------------------------------

        private void drawLocal() {
            // The first file stays selected from its click until the drop begins. After DROP_END
            // the dropped file is selected instead, and between 9000 and 10000 ms nothing is
            // selected and Load is inactive.
            boolean picked = t >= CLICK_TILE && t < DROP_START;
            boolean dropped = t >= DROP_END;
            // The dropped file appears as a fourth tile only once the drop animation has finished.
            int n = FILES.length + (dropped ? 1 : 0);
            for (int i = 0; i < n; i++) {
                String name = i < FILES.length ? FILES[i] : DROPPED;
                boolean chosen = picked && i == 0 || dropped && i == FILES.length;
                drawTile(tileX(i), tileY(i), tileW(), tileH(), name, i, chosen);
            }

            KitButton load = new KitButton(look, colX, loadY(), colW, 20,
                    Component.translatable("buildprint.detail.load"), () -> {});
            load.active = picked || dropped;
            // Only in house mode, and only while Load is active, the button is given a chosen
            // state before it is drawn.
            if (house && load.active) load.chosen(() -> true).toggle();
            widget(load);
        }

        private int loadY() {
            return colTop + (house ? 5 : 8);
        }

        /** A local-style tile: picture, name band, plate frame. */
        private void drawTile(int x, int y, int w, int h, String name, int picture, boolean chosen) {
            // The plate is drawn first so that the picture well and the label sit on top of it.
            KitFrame.plate(ctx, look, x, y, w, h, false, chosen);
            int px = x + 3, py = y + 3, pw = w - 6;
            ctx.fill(px, py, px + pw, py + PICTURE_H, house ? 0xFF1A1E26 : 0xFF2B2F38);
            // The picture's centre is horizontal, and its base sits 3 px above the bottom of the
            // 30 px picture well.
            Pictures.draw(ctx, picture, px + pw / 2, py + PICTURE_H - 3);
            int fg = KitFrame.plateText(look, false, chosen);
            boolean shadow = !house || House.SHADOW || chosen;
            ctx.text(font, Text.trim(font, name, w - 8), x + 4, py + PICTURE_H + 4, fg, shadow);
        }

        private static final int PICTURE_H = 30;

        // --- Loaded pane: a selected list entry, placement, position, rotation, auto-place ----

        private int rowW() {
            return inR - inX;
        }

        private int posY() {
            // 14 px for the group caption, a 4 px gap and an 11 px label line come before the
            // position row.
            return inTop + 14 + 4 + 11; // group caption, then the label above the row
        }

        private int rotY() {
            // 20 px for the position row, a 6 px gap and an 11 px label line come before the
            // rotation row.
            return posY() + 20 + 6 + 11;
        }

        private int boxW() {
            // Three boxes share what is left of the row after 8 px of padding, the auto button,
            // and the gaps; with rowW 120 and autoW 50 each box is (120 - 8 - 50 - 2 - 4) / 3 = 18
            // wide.
            return (rowW() - 8 - autoW() - 2 - 4) / 3;
        }

        private int autoW() {
            // At least 30 px, otherwise the translated label width plus 10 px of padding.
            return Math.max(30, font.width(Component.translatable("buildprint.manage.auto_place")) + 10);
        }

        private int autoX() {
            return inX + rowW() - 4 - autoW();
        }

        private void drawLoaded() {
            ScrollList<String> list = new ScrollList<>(s -> s, null);
            list.eyeToggle(s -> true, s -> {});
            list.skin(KitFrame.listSkin(look));
            // The list takes the column below the nav tabs, in the same slot as Load, and keeps
            // the same bottom padding as the top, with 18 px rows.
            list.setGeometry(colX, loadY(), colW, BOTTOM - (house ? 5 : 8) - loadY(), 18);
            list.setItems(List.of(FILES[0]));
            list.setSelectedIndex(0);
            list.render(ctx, font, -1, -1);

            KitFrame.caption(ctx, font, look, Component.translatable("buildprint.menu.group.placement"),
                    inX, inTop + 3, rowW());
            // The group card runs from below the caption to 4 px past the bottom of the 20 px
            // rotation button.
            int cardY = inTop + 14, cardH = rotY() + 20 + 4 - cardY;
            KitFrame.groupCard(ctx, look, inX, cardY, rowW(), cardH);

            int lx = inX + 4;
            int fg = KitFrame.text(look);
            boolean sh = KitFrame.shadow(look);
            ctx.text(font, Text.trim(font, Component.translatable("buildprint.menu.row.position").getString(),
                    rowW() - 8), lx, posY() - 10, fg, sh);
            ctx.text(font, Text.trim(font, Component.translatable("buildprint.menu.row.rotation").getString(),
                    rowW() - 8), lx, rotY() - 10, fg, sh);
            KitFrame.rule(ctx, look, inX + 1, rotY() - 14, rowW() - 2);

            // Three coordinate states: the initial values, the values after the position click,
            // and the values after auto-place finishes.
            int[] xyz = t >= AUTO_DONE ? new int[]{52, 71, -4}
                    : t >= CLICK_XYZ ? new int[]{48, 70, -9} : new int[]{40, 64, -6};
            for (int i = 0; i < 3; i++) {
                KitNumberBox box = new KitNumberBox(font, look, lx + i * (boxW() + 2), posY(),
                        boxW(), 18, Component.literal("#"));
                box.setNumber(xyz[i]);
                box.moveCursorToStart(false);
                widget(box);
            }

            // While auto-place runs, the label counts up over 1200 ms, for example t 5200 gives
            // (600 * 100) / 1200 = 50%. Outside that window the normal label shows.
            Component auto = t >= CLICK_AUTO && t < AUTO_DONE
                    ? Component.literal(Math.min(99, (t - CLICK_AUTO) * 100 / 1200) + "%")
                    : Component.translatable("buildprint.manage.auto_place");
            widget(new KitButton(look, autoX(), posY() - 1, autoW(), 20, auto, () -> {}));
            // The rotation button reads 0° until its click and 90° afterwards.
            widget(new KitButton(look, lx, rotY() - 1, rowW() - 8, 20,
                    Component.literal((t >= CLICK_ROTATE ? 90 : 0) + "\u00b0"), () -> {}));
        }

        // --- Marketplace pane: a sort button, then a two-wide gallery of tiles ---------------

        private void drawMarket() {
            KitButton sort = new KitButton(look, colX, loadY(), colW, 20,
                    Component.translatable("buildprint.market.sort.popular"), () -> {});
            widget(sort);

            for (int i = 0; i < MARKET.length; i++) {
                String name = Component.translatable("buildprint.onboarding.demo.build." + MARKET[i]).getString();
                // The second card lights up 300 ms before the cursor reaches it at HOVER_CARD -
                // 100.
                boolean hot = i == 1 && t >= HOVER_CARD - 300;
                KitFrame.plate(ctx, look, tileX(i), tileY(i), tileW(), tileH(), hot, false);
                int px = tileX(i) + 3, py = tileY(i) + 3, pw = tileW() - 6;
                ctx.fill(px, py, px + pw, py + PICTURE_H, house ? 0xFF1A1E26 : 0xFF2B2F38);
                // Market pictures start at index 4, so the four cards use the farm, house,
                // lighthouse and castle drawings.
                Pictures.draw(ctx, 4 + i, px + pw / 2, py + PICTURE_H - 3);
                ctx.text(font, Text.trim(font, name, tileW() - 8),
                        tileX(i) + 4, py + PICTURE_H + 4, KitFrame.plateText(look, hot, false),
                        !house || House.SHADOW || hot);
            }
        }

        // --- The drop ---------------------------------------------------------------------------

        private void drawDrop() {
            // Over one second the file falls from 20 px above the canvas to the slot the dropped
            // tile will occupy. Squaring k makes it accelerate: at 9500 ms k is 0.5 and the file
            // has covered a quarter of the distance.
            float k = Math.min(1f, (t - DROP_START) / 1000f);
            int tx = tileX(FILES.length) + tileW() / 2 - 8;
            int ty = tileY(FILES.length) + 8;
            int fy = (int) (-20 + k * k * (ty + 20));
            KitStyle.plate(ctx, OnboardingGlyphs.FILE, tx, fy, 16, true, Draw.Plate.ON);
        }

        // --- The cursor -------------------------------------------------------------------------

        private int[] spot(Spot s) {
            int step = KitFrame.navStep(look);
            // Target points are derived from the same geometry methods the panes use, so the
            // cursor follows any Look.
            return switch (s) {
                case REST -> new int[]{150, 90};
                case TILE -> new int[]{tileX(0) + tileW() / 2, tileY(0) + tileH() / 2};
                case LOAD -> new int[]{colX + colW / 2, loadY() + 10};
                case XBOX -> new int[]{inX + 4 + boxW() / 2, posY() + 9};
                case ROTATE -> new int[]{inX + rowW() / 2, rotY() + 9};
                case AUTO -> new int[]{autoX() + autoW() / 2, posY() + 9};
                // Centre of the third nav tab, the Marketplace one.
                case MARKET_TAB -> new int[]{EDGE + NAV_W / 2, EDGE + 2 * step + step / 2};
                case CARD -> new int[]{tileX(1) + tileW() / 2, tileY(1) + 15};
                // Off the canvas, so the cursor leaves the scene before the drop.
                case AWAY -> new int[]{VW + 20, VH + 20};
            };
        }

        private void drawPointer() {
            // No cursor from the drop onward, as its last segment has already carried it off the
            // canvas.
            if (t >= DROP_START) return;
            float mx = 0, my = 0;
            for (int i = 0; i < PATH.length - 1; i++) {
                long a = (long) PATH[i][0];
                long b = (long) PATH[i + 1][0];
                // At a shared boundary time the earlier segment matches first.
                if (t < a || t > b) continue;
                int[] pa = spot((Spot) PATH[i][1]);
                int[] pb = spot((Spot) PATH[i + 1][1]);
                float k = b == a ? 1f : (float) (t - a) / (b - a);
                // Smoothstep easing: k 0.25 becomes 0.15625 and k 0.5 stays 0.5, so movement
                // starts and ends slowly.
                k = k * k * (3 - 2 * k);
                mx = pa[0] + (pb[0] - pa[0]) * k;
                my = pa[1] + (pb[1] - pa[1]) * k;
                break;
            }
            boolean down = false;
            for (long c : CLICKS) if (t >= c && t < c + 140) down = true;
            PageArt.pointer(ctx, Math.round(mx), Math.round(my), down);
        }

        /** Renders a widget with the mouse off-screen. */
        private void widget(AbstractWidget w) {
            // The mouse is passed as -1, -1 so that no widget draws a hover state.
            VanillaCalls.render(w, ctx, -1, -1, 0f);
        }
    }

    /** Miniature pictures, by building kind. */
    private static final class Pictures {
        static void draw(Gfx ctx, int which, int cx, int base) {
            // Indices are taken modulo 8 and six drawings are shared across eight slots, with slot
            // 5 reusing the house and slots 3 and 7 the castle.
            switch (which % 8) {
                case 0 -> house(ctx, cx, base);
                case 1 -> tower(ctx, cx, base);
                case 2 -> bridge(ctx, cx, base);
                case 3 -> castle(ctx, cx, base);
                case 4 -> farm(ctx, cx, base);
                case 5 -> house(ctx, cx, base);
                case 6 -> lighthouse(ctx, cx, base);
                default -> castle(ctx, cx, base);
            }
        }

        private static void house(Gfx g, int cx, int base) {
            g.fill(cx - 10, base - 12, cx + 10, base, 0xFF9C7A4C);
            g.fill(cx - 2, base - 7, cx + 2, base, 0xFF4A3524);
            g.fill(cx - 8, base - 10, cx - 4, base - 6, 0xFFA8D0FF);
            g.fill(cx + 4, base - 10, cx + 8, base - 6, 0xFFA8D0FF);
            // Seven 2 px bars, each 2 px narrower per side and 2 px higher, form a stepped roof.
            for (int i = 0; i < 7; i++) g.fill(cx - 12 + i * 2, base - 13 - i * 2, cx + 12 - i * 2, base - 11 - i * 2, 0xFF5A3E2A);
        }

        private static void tower(Gfx g, int cx, int base) {
            g.fill(cx - 5, base - 22, cx + 5, base, 0xFF8A8A8A);
            g.fill(cx - 7, base - 25, cx + 7, base - 22, 0xFF6E6E6E);
            g.fill(cx - 2, base - 16, cx + 2, base - 12, 0xFFA8D0FF);
        }

        private static void bridge(Gfx g, int cx, int base) {
            g.fill(cx - 18, base - 10, cx + 18, base - 7, 0xFF9C7A4C);
            g.fill(cx - 14, base - 7, cx - 11, base, 0xFF8A8A8A);
            g.fill(cx + 11, base - 7, cx + 14, base, 0xFF8A8A8A);
            g.fill(cx - 11, base - 2, cx + 11, base, 0xFF3F76E4);
        }

        private static void castle(Gfx g, int cx, int base) {
            g.fill(cx - 14, base - 14, cx + 14, base, 0xFF8A8A8A);
            // Four 4 px merlons at 8 px spacing along the wall top.
            for (int i = 0; i < 4; i++) g.fill(cx - 14 + i * 8, base - 18, cx - 10 + i * 8, base - 14, 0xFF8A8A8A);
            g.fill(cx - 3, base - 8, cx + 3, base, 0xFF4A3524);
        }

        private static void farm(Gfx g, int cx, int base) {
            // Five 5 px furrows in alternating colours at 8 px spacing.
            for (int i = 0; i < 5; i++) g.fill(cx - 18 + i * 8, base - 4, cx - 13 + i * 8, base, i % 2 == 0 ? 0xFF6A8F4E : 0xFF8B6B4A);
            g.fill(cx - 4, base - 14, cx + 10, base - 4, 0xFF9C4A3A);
            g.fill(cx - 6, base - 16, cx + 12, base - 14, 0xFF5A3E2A);
        }

        private static void lighthouse(Gfx g, int cx, int base) {
            g.fill(cx - 4, base - 22, cx + 4, base, 0xFFE0E0E0);
            g.fill(cx - 4, base - 16, cx + 4, base - 12, 0xFFB03A3A);
            g.fill(cx - 4, base - 6, cx + 4, base - 2, 0xFFB03A3A);
            g.fill(cx - 3, base - 26, cx + 3, base - 22, 0xFFF0D060);
        }
    }
}
