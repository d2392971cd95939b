/*
 * Draws the live sample shown inside one option card of a mode setting's picker. The branch is
 * chosen first by the owning module and then by the setting id. A null owner means a GUI-wide
 * setting such as the animations, theme or accent. draw runs every frame with a growing time value
 * t, and the card's PState carries the scroller, hover level and last time between those calls so
 * moving samples can step by frame delta. For module previews, the hovered option replaces only
 * its own setting, while the module's other settings are read through Draft, so the sample matches
 * what applying that option would give.
 */
package com.velratro.gui;

import com.velratro.config.Draft;
import com.velratro.config.GuiSettings;
import com.velratro.module.Activity;
import com.velratro.module.AutoSprint;
import com.velratro.module.Crosshair;
import com.velratro.module.CrosshairRenderer;
import com.velratro.module.ItemSwap;
import com.velratro.module.PotionsHud;
import com.velratro.module.Setting;
import com.velratro.module.Stretch;
import com.velratro.module.Palette;
import com.velratro.module.Trajectory;
import com.velratro.module.WorldVisuals;

import java.util.Arrays;
import java.util.function.BiFunction;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Live preview panels for the options of a {@link Setting.Mode}. {@link #draw} renders the
 *  visual sample for one option; {@link #animated(Setting)} says whether that sample moves. */
final class Previews {

    /**
     * Only static members; no instances are made.
     */
    private Previews() {}

    /** Per-card animation state of a preview. */
    static final class PState {
        /**
         * Kept per card across frames; only the scrollMode preview moves it.
         */
        final Anim.Scroller scroller = new Anim.Scroller();
        /**
         * hover is the eased hover level fed back into Anim.hoverStep each frame; lastT is the t
         * seen on the previous draw, used to derive the frame delta.
         */
        float hover, lastT;

        /**
         * Zeroing everything restarts the sample from rest; with lastT at 0, the next draw's delta
         * is its t capped at 0.1.
         */
        void reset() {
            scroller.snap(0);
            hover = 0;
            lastT = 0;
        }
    }

    /** Whether {@code setting}'s preview animates. */
    static boolean animated(Setting setting) {
        // Matches on the id alone, so any setting with one of these ids counts as animated
        // whatever module owns it.
        return switch (setting.id) {
            case "openAnim", "closeAnim", "itemsAnim", "scrollMode", "hoverMode",
                    "menuOpenAnim", "menuCloseAnim", "markAnim", "markStyle", "markColor", "mode", "clouds" -> true;
            default -> false;
        };
    }

    /**
     * index picks the option in mode.modes and must be a valid index there; t is the preview's
     * elapsed time and st the card's own state, shared across frames.
     */
    static void draw(class_332 g, Setting.Mode mode, com.velratro.module.Module owner, int index,
                     float x, float y, float w, float h, float t, PState st, Theme th) {
        // A negative step (t restarted) becomes 0 and a long gap is capped at 0.1, so the scroller
        // and hover never jump; e.g. t going from 0.30 to 0.95 gives dt = 0.1.
        float dt = Math.max(0, Math.min(0.1f, t - st.lastT));
        st.lastT = t;

        // Card background with corner radius 10, drawn before any branch so every preview sits on
        // it.
        Gfx.box(g, x, y, w, h, 10, th.control, th.border);

        // Visual modules get the preview scene drawn dimmed behind the sample in the centre.
        if (owner != null && owner.category <= 1) {
            // Modules with category 0 or 1 get the scene at half strength, then a 290-wide panel
            // centred on the card and inset 6 top and bottom; alpha is forced to full before Gfx.a
            // so the panel shows even if the theme colour carries no alpha.
            Gfx.scene(g, VisualModulePreviews.scene(), x, y, w, h, 10, 0.5F);
            Gfx.rrect(g, x + w / 2 - 145, y + 6, 290, h - 12, 10,
                    Gfx.a(th.panel | 0xFF000000, 0.82F));
        }

        // Clip 2 px inside the card so scrolled rows and moving samples cannot spill over its
        // border.
        Gfx.scissor(g, x + 2, y + 2, w - 4, h - 4);
        float cx = x + w / 2, cy = y + h / 2;
        String choice = mode.modes[index];

        // No owner: the GUI's own settings, chosen by id.
        if (owner == null) {
            switch (mode.id) {
                case "openAnim", "menuOpenAnim" -> { // panel opening animation
                    // Progress reaches 1 at t = 0.6, e.g. t = 0.3 gives 0.5; index selects which
                    // animation Anim.eval plays.
                    Anim.Pose a = Anim.eval(index, Anim.clamp01(t / 0.6f), 0.55f);
                    // The pose is pushed around the card centre and must be popped after the mock
                    // window so later drawing is not transformed.
                    var p = Gfx.pushPose(g, a, cx, cy);
                    mini(g, th, cx - 95, cy - 60, 190, 120, th.toggleOn);
                    Gfx.popPose(g, p);
                }
                case "closeAnim", "menuCloseAnim" -> { // panel closing animation, then a replay hint
                    // Waits 0.55 then closes over 0.5: t = 0.8 gives e = 0.5, and from t = 1.05 on
                    // only the replay hint is shown.
                    float e = Anim.clamp01((t - 0.55f) / 0.5f);
                    if (e >= 1) hint(g, th, cx, cy, "Нажмите «Показать ещё раз»");
                    else {
                        // Runs the same pose backwards, from fully shown (1) to hidden (0),
                        // through the eased progress.
                        var p = Gfx.pushPose(g, Anim.eval(index, 1 - Anim.easeInOut(e), 0.55f), cx, cy);
                        mini(g, th, cx - 95, cy - 60, 190, 120, th.toggleOn);
                        Gfx.popPose(g, p);
                    }
                }
                case "itemsAnim" -> { // settings rows cascading in, one after another
                    for (int i = 0; i < 4; i++) {
                        // Each row starts 0.12 after the one above: row 0 animates from t = 0.15
                        // to 0.65, row 3 from 0.51 to 1.01.
                        float a = Anim.clamp01((t - 0.15f - i * 0.12f) / 0.5f);
                        // Rows are 40 apart starting 78 above centre; the pose pivots at each
                        // row's middle, ry + 15, half its 30 height.
                        float ry = cy - 78 + i * 40;
                        var p = Gfx.pushPose(g, Anim.eval(index, a, 0.5f), cx, ry + 15);
                        Gfx.box(g, cx - 130, ry, 260, 30, 8, th.control, th.border);
                        Gfx.rrect(g, cx - 118, ry + 8, 14, 14, 4, th.text);
                        Gfx.rrect(g, cx - 94, ry + 8, 110, 6, 3, th.text);
                        Gfx.rrect(g, cx - 94, ry + 19, 70, 4, 2, th.muted);
                        Gfx.popPose(g, p);
                    }
                }
                case "scrollMode" -> { // a long column you wheel through
                    // The target switches once at t = 0.4; the scroller then eases toward it using
                    // dt, with index choosing how it moves.
                    float target = t < 0.4f ? 0 : 216; // after a short pause, scroll to the end
                    st.scroller.step(target, dt, index);
                    for (int i = 0; i < 12; i++) {
                        // Rows 36 apart, shifted up by the current scroll position.
                        float ry = y + 12 - st.scroller.pos + i * 36;
                        // Rows wholly outside the card are skipped; partly visible ones are cut by
                        // the clip.
                        if (ry > y + h || ry + 30 < y) continue;
                        Gfx.box(g, cx - 130, ry, 260, 30, 8, th.control, th.border);
                        Gfx.text(g, Gfx.Face.MEDIUM, "Элемент " + (i + 1), cx - 112, ry + 15, th.text, 12.5f);
                    }
                }
                case "hoverMode" -> { // a button that re-coloured on hover
                    // The pointer is treated as over the button from t = 0.5 until 1.6.
                    boolean hovered = t >= 0.5f && t < 1.6f;
                    // The eased level is stored back in st so the next frame continues from it.
                    st.hover = Anim.hoverStep(st.hover, hovered, dt, index, 1);
                    // f drives both the glow strength and the colour blend from normal to
                    // selected.
                    float f = Anim.hoverShape(index, st.hover);
                    Gfx.glow(g, cx - 85, cy - 22, 170, 44, 8, th.glow, f);
                    Gfx.box(g, cx - 85, cy - 22, 170, 44, 8,
                            Gfx.lerp(th.control, th.selected, f), Gfx.lerp(th.border, th.borderHi, f));
                    Gfx.text(g, Gfx.Face.BOLD, "Кнопка", cx - 22, cy, th.text, 14);
                    if (hovered) Gfx.text(g, Gfx.Face.MEDIUM, "курсор на кнопке", cx - 48, cy + 42, th.muted, 11.5f);
                }
                case "theme" -> { // a whole screen repainted in each theme
                    // index is used directly as a Theme.ALL slot, so the option list must follow
                    // that array's order.
                    Theme preview = Theme.ALL[index];
                    // Backdrop grey depends on the previewed theme: one shade for glass themes,
                    // another when its opaque main colour equals the fixed light value, else a
                    // dark one.
                    Gfx.rrect(g, x + 2, y + 2, w - 4, h - 4, 8,
                            preview.glass ? 0xFF3A3F4A : (preview.main | 0xFF000000) == 0xFFF4F4F4 ? 0xFF8A8F99 : 0xFF222222);
                    // Drawn with the previewed theme, not the current one.
                    mini(g, preview, cx - 100, cy - 62, 200, 124, preview.toggleOn);
                }
                case "accent" -> { // the picked colour applied to sample controls
                    // Option 0 uses the current theme's accent and knob colour; any other index
                    // reads ACCENTS[index], so that array must line up with the option list.
                    int ac = index == 0 ? th.accent : GuiSettings.ACCENTS[index];
                    Gfx.rrect(g, cx - 90, cy - 40, 42, 24, 12, ac);
                    // Offset 21 puts the knob on the right half of the 42-wide switch, the
                    // switched-on look.
                    Gfx.rrect(g, cx - 90 + 21, cy - 37, 18, 18, 9, index == 0 ? th.knobOn : -1);
                    Gfx.rrect(g, cx - 30, cy - 31, 120, 6, 3, th.track);
                    Gfx.rrect(g, cx - 30, cy - 31, 70, 6, 3, ac);
                    Gfx.glow(g, cx + 33, cy - 35, 14, 14, 7, ac, 0.8f);
                    Gfx.rrect(g, cx + 33, cy - 35, 14, 14, 7, -1);
                    Gfx.box(g, cx - 90, cy + 4, 180, 38, 8, Gfx.lerp(th.control, ac, 0.22f), ac);
                    Gfx.text(g, Gfx.Face.BOLD, "Выбранная кнопка", cx - 60, cy + 23, th.text, 13);
                }
                default -> generic(g, th, cx, cy, choice);
            }
        } else if (owner instanceof Trajectory trajectory) {
            // Trajectory draws its own arc sample.
            trajectory(g, th, trajectory, mode, index, x, y, w, h, t);
        } else if (owner instanceof ItemSwap itemSwap) {
            // The stack is only used to choose the hint text below.
            class_1799 stack = itemSwap.previewFor(mode, index);
            // When no icon can be drawn, a large muted "?" takes its place.
            if (!itemSwap.drawPreviewIcon(g, mode, index, cx - 40, cy - 54, 80))
                Gfx.text(g, Gfx.Face.BOLD, "?", cx - 10, cy - 12, th.muted, 40);
            // The stack's method_7960 result picks which of the two hint lines is shown.
            String hint = stack.method_7960() ? "Значок по присланному примеру" : "Предмет из инвентаря";
            // Centring by subtracting half the measured width at the same size, as the other
            // labels here do.
            Gfx.text(g, Gfx.Face.BOLD, choice, cx - Gfx.width(Gfx.Face.BOLD, choice, 17) / 2, cy + 52, th.text, 17);
            Gfx.text(g, Gfx.Face.REGULAR, hint, cx - Gfx.width(Gfx.Face.REGULAR, hint, 12) / 2, cy + 79, th.muted, 12);
        } else if (owner instanceof Activity && mode.id.startsWith("mark")) {
            // Live 3D marker built from lines only; the option under the cursor is shown live,
            // the other marker settings as currently applied.
            int style = mode.id.equals("markStyle") ? index : Draft.mode(((Activity)owner).markStyle);
            // Each of the three values comes from index when it is the setting being hovered,
            // otherwise from the module's current Draft value.
            int animMode = mode.id.equals("markAnim") ? index : Draft.mode(((Activity)owner).markAnim);
            int ci = mode.id.equals("markColor") ? index : Draft.mode(((Activity)owner).markColor);
            // Colour 0 is a fixed blue-ish value, 8 cycles through rainbow, and the rest take
            // Crosshair.COLORS[ci - 1] made opaque; e.g. ci = 3 uses COLORS[2].
            int col = ci == 0 ? 0xFF6D8DFF : ci == 8 ? rainbow(t) : 0xFF000000 | Crosshair.COLORS[ci - 1];
            // Base size 46, lowered 6 px so the bobbing and tall shapes stay inside the card.
            mark3d(g, cx, cy + 6, style, animMode, col, t, 46);
            Gfx.text(g, Gfx.Face.MEDIUM, choice, cx - Gfx.width(Gfx.Face.MEDIUM, choice, 13) / 2, y + h - 16, th.muted, 13);
        } else if (owner instanceof PotionsHud && mode.id.equals("marker")) {
            // Two fixed sample effect rows, 36 apart.
            String[] sampleNames = {"Скорость II", "Сила"};
            for (int row = 0; row < 2; row++) {
                float ry = cy - 30 + row * 36, left = cx - 70;
                // Index 0 draws icons, 1 a round dot (radius 4), 2 a square-cornered dot (radius
                // 2), and 3 no marker, with the name moved left into the freed space.
                if (index == 0) Gfx.image(g, row == 0 ? "sprint" : "target", left, ry - 11, 22, -1);
                else if (index == 1) Gfx.rrect(g, left + 4, ry - 4, 8, 8, 4, row == 0 ? 0xFF7CAFC6 : 0xFF932423);
                else if (index == 2) Gfx.rrect(g, left + 4, ry - 4, 8, 8, 2, row == 0 ? 0xFF7CAFC6 : 0xFF932423);
                Gfx.text(g, Gfx.Face.MEDIUM, sampleNames[row], left + (index == 3 ? 0 : 30), ry, th.text, 15);
                Gfx.text(g, Gfx.Face.MEDIUM, row == 0 ? "3:00" : "1:20", left + 120, ry, th.muted, 15);
            }
        } else if (mode.id.equals("font")) {
            String s = "Привет, Aa 123";
            // ww is only used by the non-zero branch below.
            float ww = Gfx.width(index == 0 ? Gfx.Face.LABEL : Gfx.Face.MEDIUM, s, index == 0 ? 15 : 22);
            if (index == 0) {
                // Option 0 draws the upper-cased text twice, at x offsets 0 and 1, dark then
                // white, giving a one-pixel shadow.
                for (int i = 0; i < 2; i++) Gfx.text(g, Gfx.Face.LABEL, s.toUpperCase(),
                        cx - Gfx.width(Gfx.Face.LABEL, s.toUpperCase(), 15) / 2 + i, cy - 6 + i * 0,
                        i == 0 ? 0xFF3A3A3A : 0xFFFFFFFF, 15);
            } else Gfx.text(g, Gfx.Face.MEDIUM, s, cx - ww / 2, cy - 6, th.text, 22);
            Gfx.text(g, Gfx.Face.REGULAR, choice, cx - Gfx.width(Gfx.Face.REGULAR, choice, 13) / 2, cy + 34, th.muted, 13);
        } else if (mode.id.equals("durability")) {
            Gfx.image(g, "shield", cx - 70, cy - 14, 28, th.text);
            // Option 0 shows a percentage, 1 a raw number, any other option an empty value so only
            // the icon remains.
            String v = index == 0 ? "86%" : index == 1 ? "1200" : "";
            Gfx.text(g, Gfx.Face.MEDIUM, v, cx - 34, cy, 0xFF8AE0A0, 17);
            Gfx.text(g, Gfx.Face.REGULAR, choice, cx - Gfx.width(Gfx.Face.REGULAR, choice, 13) / 2, cy + 40, th.muted, 13);
        } else if (mode.id.equals("clouds")) {
            // Option 0 draws no clouds; 1 draws flat 14-high bars, 2 rounded ones with an extra
            // puff on top.
            for (int i = 0; i < (index == 0 ? 0 : 3); i++) {
                // Each cloud sways sideways by up to 6 px, phase-shifted by its index.
                float bx = cx - 70 + i * 52 + (float) Math.sin(t * 0.8 + i) * 6;
                float by = cy - 14 + (i % 2) * 14;
                Gfx.rrect(g, bx, by, 46, index == 1 ? 14 : 18, index == 1 ? 3 : 9, Gfx.a(0xFFFFFFFF, index == 1 ? 0.6f : 0.85f));
                if (index == 2) Gfx.rrect(g, bx + 8, by - 8, 26, 14, 7, Gfx.a(0xFFFFFFFF, 0.85f));
            }
            Gfx.text(g, Gfx.Face.REGULAR, choice, cx - Gfx.width(Gfx.Face.REGULAR, choice, 13) / 2, cy + 40, th.muted, 13);
        } else if (mode.id.equals("mode") && owner instanceof AutoSprint) {
            // Checked before the general "mode" branch below because both share the id.
            Gfx.image(g, "sprint", cx - 14, cy - 40, 28, th.text);
            Gfx.box(g, cx - 60, cy + 6, 120, 30, 8, th.control, th.border);
            Gfx.text(g, Gfx.Face.MEDIUM, index == 0 ? "W: вперёд" : "в любую сторону",
                    cx - Gfx.width(Gfx.Face.MEDIUM, index == 0 ? "W: вперёд" : "в любую сторону", 13) / 2, cy + 21, th.text, 13);
        } else if (mode.id.equals("mode")) {
            // With option 0 the switch follows the key, flipping at rate 1.2; otherwise the switch
            // flips at 0.7 while the key keeps rate 1.2. At t = 1.0 option 0 gives held 0, option
            // 1 gives held 1 with the key up.
            float held = index == 0 ? ((int) (t * 1.2) % 2 == 0 ? 1 : 0) : ((int) (t * 0.7) % 2 == 0 ? 1 : 0);
            float down = index == 0 ? held : ((int) (t * 1.2) % 2 == 0 ? 1 : 0);
            // A pressed key moves its top down 3 and shortens by 3, so its bottom edge stays put.
            Gfx.box(g, cx - 70, cy - 22 + down * 3, 54, 44 - down * 3, 9,
                    down > 0 ? th.selected : th.control, down > 0 ? borderHi(th) : th.border);
            Gfx.text(g, Gfx.Face.BOLD, "KEY", cx - 70 + (54 - Gfx.width(Gfx.Face.BOLD, "KEY", 14)) / 2, cy + down * 2, th.text, 14);
            Gfx.rrect(g, cx + 6, cy - 12, 56, 24, 12, held > 0 ? th.toggleOn : th.track);
            // Knob sits at offset 38 when on, 10 when off, inside the 56-wide switch.
            Gfx.rrect(g, cx + (held > 0 ? 38 : 10), cy - 8, 16, 16, 8, -1);
            Gfx.text(g, Gfx.Face.REGULAR, choice, cx - Gfx.width(Gfx.Face.REGULAR, choice, 13) / 2, cy + 40, th.muted, 13);
        } else if (owner instanceof Crosshair) {
            // The crosshair drawn by the in-game renderer over three background shades.
            Gfx.fillRect(g, x + 6, y + 6, (w - 12) / 3, h - 12, 0xFF1A1A1A);
            // The card is split into three equal strips of width (w - 12) / 3 so the crosshair
            // crosses dark, mid and light backgrounds.
            Gfx.fillRect(g, x + 6 + (w - 12) / 3, y + 6, (w - 12) / 3, h - 12, 0xFF4E7A3A);
            Gfx.fillRect(g, x + 6 + 2 * (w - 12) / 3, y + 6, (w - 12) / 3, h - 12, 0xFFA9C6E8);
            // Window scale factor, at least 1, used to turn GUI coordinates into the renderer's
            // pixel coordinates.
            float mc = Math.max(1, class_310.method_1551().method_22683().method_4495());
            double ix = Gfx.guiX(cx) * mc, iy = Gfx.guiY(cy) * mc;
            // The crosshair is drawn 3.2 times larger, also scaled by the GUI scale and window
            // factor.
            float csc = 3.2f * Gfx.scale() * mc;
            // Inside Draft.preview, the mode's index is swapped to the hovered option for the
            // renderer and then put back to its saved value.
            Draft.preview(((Crosshair)owner).settings, () -> { int ss = mode.index; mode.index = index;
                CrosshairRenderer.preview(g, ix, iy, csc); mode.index = ss; });
        } else if (owner instanceof Stretch && mode.id.equals("preset")) {
            // Fixed 240×135 frame standing for the 16:9 screen.
            Gfx.box(g, cx - 120, cy - 67, 240, 135, 6, 0x00000000, th.border);
            Gfx.text(g, Gfx.Face.MEDIUM, "экран 16:9", cx - 120 + 8, cy - 67 + 12, th.muted, 10.5f);
            // Option 0 uses 1.2; the others parse the label, e.g. "4:3" gives about 1.33.
            float ratio = index == 0 ? 1.2f : ratio(choice);
            // Width is 128 × ratio capped at 236 to fit the frame, and height follows from it:
            // 16:9 gives about 227.6×128, 21:9 hits the cap at 236×101.
            float bw = Math.min(236, 128 * ratio), bh = bw / ratio;
            Gfx.rrect(g, cx - bw / 2, cy - bh / 2, bw, bh, 5, Gfx.a(th.toggleOn, 0.35f));
            Gfx.box(g, cx - bw / 2, cy - bh / 2, bw, bh, 5, 0x00000000, th.toggleOn);
            Gfx.text(g, Gfx.Face.BOLD, choice, cx - Gfx.width(Gfx.Face.BOLD, choice, 15) / 2, cy, th.text, 15);
        } else generic(g, th, cx, cy, choice);

        // Runs after every branch, whichever preview was drawn.
        g.method_44380();
    }

    // --- helpers ---------------------------------------------------------------------

    private static int borderHi(Theme t) { return t.borderHi; }

    /**
     * Hue repeats every 5 time units; each channel is a clamped triangle of h × 6. At time 0, h =
     * 0 gives red 255, green 0, blue 0, an opaque red.
     */
    private static int rainbow(float time) {
        float h = time * 0.2F % 1;
        return 0xFF000000
                | ((int)(Math.max(0, Math.min(1, Math.abs(h * 6 - 3) - 1)) * 255) << 16)
                | ((int)(Math.max(0, Math.min(1, 2 - Math.abs(h * 6 - 2))) * 255) << 8)
                | (int)(Math.max(0, Math.min(1, 2 - Math.abs(h * 6 - 4))) * 255);
    }

    /**
     * Dots roughly every 1.6 px; n is at least 2, so even a zero-length line gets 3 dots. A 16 px
     * line gives n = 10 and 11 dots, each 2.2 px wide and centred on its point.
     */
    private static void dline(class_332 g, float x1, float y1, float x2, float y2, int col) {
        int n = Math.max(2, (int)((float) Math.hypot(x2 - x1, y2 - y1) / 1.6f));
        for (int i = 0; i <= n; i++) { float f = i / (float)n;
            Gfx.rrect(g, x1 + (x2 - x1) * f - 1.1f, y1 + (y2 - y1) * f - 1.1f, 2.2f, 2.2f, 1.1f, col); }
    }

    /** The marker as wireframe geometry in the card ({@code markStyle} picks the shape,
     *  {@code markAnim}: spin / bob / breathing / spin and bob) — lines only. */
    private static void mark3d(class_332 g, float cx, float cy, int st, int animMode, int col, float t, float baseSize) {
        // animMode 1 spins, 2 bobs, 3 breathes, 4 spins and bobs; 0 and any other value stay
        // still.
        boolean spin = animMode == 1 || animMode == 4, bob = animMode == 2 || animMode == 4;
        float S = baseSize * (animMode == 3 ? 1 + 0.18f * (float) Math.sin(t * 4) : 1);      // breathing
        // Without spin the yaw is fixed at 0.6 rad; the tilt is always 0.35 rad.
        double ay = spin ? t * 1.8 : 0.6, ax = 0.35;
        float lift = bob ? (float) Math.sin(t * 2.2) * 5 : 0;
        // Rotates a point about the vertical axis by a, tilts it by ax, drops depth, scales by S
        // and flips y because screen y grows downward.
        BiFunction<double[], Double, float[]> proj = (p, a) -> {
            double x = p[0] * Math.cos(a) - p[2] * Math.sin(a), z = p[0] * Math.sin(a) + p[2] * Math.cos(a);
            double y = p[1] * Math.cos(ax) - z * Math.sin(ax);
            return new float[] { cx + (float) x * S, cy + lift - (float) y * S };
        };
        // Four equator points joined in a loop, each also joined to the top and bottom tips.
        if (st == 0) { // octahedron
            double[][] eq = {
                {0.5,0,0},{0,0,0.5},{-0.5,0,0},{0,0,-0.5}
            };
            double[] top = {0,0.8,0}, bot = {0,-0.8,0};
            for (int i = 0; i < 4; i++) {
                float[] a = proj.apply(eq[i], ay), b = proj.apply(eq[(i + 1) % 4], ay);
                float[] pt = proj.apply(top, ay), pb = proj.apply(bot, ay);
                dline(g, a[0], a[1], b[0], b[1], col);
                dline(g, pt[0], pt[1], a[0], a[1], col);
                dline(g, pb[0], pb[1], a[0], a[1], col);
            }
        } else if (st == 1) { // two crossed rings: a fixed horizontal one and a spinning vertical one
            float[] prevA = null, prevB = null;
            for (int i = 0; i <= 28; i++) {
                double u = i * Math.PI * 2 / 28;
                // The horizontal ring is projected with yaw 0, so it never turns; the vertical
                // ring uses ay and spins.
                float[] pa = proj.apply(new double[]{ Math.cos(u) * 0.7, 0, Math.sin(u) * 0.7 }, 0.0);
                float[] pbb = proj.apply(new double[]{ Math.cos(u) * 0.7, Math.sin(u) * 0.7, 0 }, ay);
                // Segments start from the second point; i = 28 equals the start angle, which
                // closes each ring.
                if (prevA != null) { dline(g, prevA[0], prevA[1], pa[0], pa[1], col);
                    dline(g, prevB[0], prevB[1], pbb[0], pbb[1], col); }
                prevA = pa; prevB = pbb;
            }
        } else if (st == 2) { // pillar with a base ring
            for (int i = 0; i < 4; i++) {
                // The four edges sit 90° apart with ay built into their angles, which is why they
                // are projected with yaw 0.
                double rot = ay + i * Math.PI / 2;
                float[] b0 = proj.apply(new double[]{ Math.cos(rot) * 0.3, -0.8, Math.sin(rot) * 0.3 }, 0.0);
                float[] b1 = proj.apply(new double[]{ Math.cos(rot) * 0.3, 1.1, Math.sin(rot) * 0.3 }, 0.0);
                // Pillar edges at 70% alpha, the base ring at full.
                dline(g, b0[0], b0[1], b1[0], b1[1], Gfx.a(col, 0.7f));
            }
            float[] prev = null;
            for (int i = 0; i <= 24; i++) {
                double u = i * Math.PI * 2 / 24;
                float[] pt = proj.apply(new double[]{ Math.cos(u) * 0.55, -0.8, Math.sin(u) * 0.55 }, 0.0);
                if (prev != null) dline(g, prev[0], prev[1], pt[0], pt[1], col);
                prev = pt;
            }
        } else { // pyramid pointing down
            // The apex sits below the square at y = 0.3; the π/4 offset puts the square's corners
            // on the diagonals.
            double[] hub = {0, -0.8, 0};
            for (int i = 0; i < 4; i++) { double u = i * Math.PI / 2 + Math.PI / 4;
                double u2 = (i + 1) * Math.PI / 2 + Math.PI / 4;
                float[] a = proj.apply(new double[]{ Math.cos(u) * 0.5, 0.3, Math.sin(u) * 0.5 }, ay);
                float[] b = proj.apply(new double[]{ Math.cos(u2) * 0.5, 0.3, Math.sin(u2) * 0.5 }, ay);
                float[] c = proj.apply(hub, ay);
                dline(g, a[0], a[1], b[0], b[1], col);
                dline(g, c[0], c[1], a[0], a[1], col);
            }
        }
    }

    /**
     * Splits on ':' and divides; any exception, such as a label with no colon or a non-number,
     * gives 1.33. A zero second part gives Infinity, which draw caps at width 236 and height 0.
     */
    private static float ratio(String ratio) {
        try { String[] p = ratio.split(":"); return Float.parseFloat(p[0]) / Float.parseFloat(p[1]); }
        catch (Exception e) { return 1.33f; }
    }

    private static void hint(class_332 g, Theme th, float cx, float cy, String text) {
        // Centred on cx, drawn at cy in muted 13-size text.
        Gfx.text(g, Gfx.Face.REGULAR, text, cx - Gfx.width(Gfx.Face.REGULAR, text, 13) / 2, cy, th.muted, 13);
    }

    /** A small mock settings window — the panel the animation/theme previews share. */
    private static void mini(class_332 g, Theme th, float x, float y, float w, float h, int accent) {
        // The panel colour keeps its RGB but gets alpha 0xF0; th.window is the border.
        Gfx.box(g, x, y, w, h, 10, (th.panel & 0x00FFFFFF) | 0xF0000000, th.window);
        // The left tab column takes 34% of the width; the option rows fill the rest.
        float tabW = w * 0.34f;
        for (int i = 0; i < 3; i++) {
            // The first tab is drawn selected.
            Gfx.box(g, x + 8, y + 10 + i * 24, tabW - 8, 19, 5, i == 0 ? th.selected : th.control, i == 0 ? th.borderHi : th.border);
            Gfx.rrect(g, x + 15, y + 17 + i * 24, tabW - 22, 5, 2, th.text);
        }
        Gfx.rrect(g, x + tabW + 6, y + 12, w * 0.32f, 8, 4, th.text);
        for (int i = 0; i < 3; i++) { // option rows
            Gfx.box(g, x + tabW + 6, y + 30 + i * 28, w - tabW - 14, 22, 6, th.control, th.border);
            Gfx.rrect(g, x + tabW + 14, y + 38 + i * 28, 50, 5, 2, th.muted);
        }
        // A switch in the first option row filled with the given accent, its knob on the right
        // side.
        Gfx.rrect(g, x + w - 38, y + 33, 24, 12, 6, accent);
        Gfx.rrect(g, x + w - 26, y + 35, 8, 8, 4, -1);
    }

    private static void trajectory(class_332 g, Theme th, Trajectory trajectory, Setting.Mode mode,
                                   int index, float x, float y, float w, float h, float time) {
        // Compared by object identity: only the setting being hovered takes index, the rest use
        // their Draft values.
        int style = mode == trajectory.lineStyle ? index : Draft.mode(trajectory.lineStyle);
        int markerShape = mode == trajectory.markerStyle ? index : Draft.mode(trajectory.markerStyle);
        int colour = mode == trajectory.color ? index : Draft.mode(trajectory.color);
        int markerColour = mode == trajectory.markerColor ? index : Draft.mode(trajectory.markerColor);
        // Opacity slider percent to 0–255; e.g. 50 gives 127.5, rounded to 128.
        int alpha = (int) Math.round(255 * Draft.slider(trajectory.opacity) / 100.0);
        // The colours are Palette indices, as in the module preview; the marker uses 0 for "same
        // as line" and Palette index markerColour - 1 otherwise.
        int argb = Palette.color(colour, time * 0.15, alpha);
        // The arc runs from 34 px in from the left and 42 above the bottom to 70 px in from the
        // right; px, py hold the previous point.
        float sx = x + 34, sy = y + h - 42, ex = x + w - 70, px = sx, py = sy;
        for (int i = 1; i <= 34; i++) {
            float u = i / 34.0f;
            // Parabola in u: it rises to about 24.6 px above the start near u = 0.535 and ends 6
            // px above it at u = 1.
            float nx = sx + (ex - sx) * u, ny = sy - 92 * u + 86 * u * u;
            boolean breathing = style == 3;
            // Style 0 is solid, 1 dashed (4 of every 7 segments), 2 dotted (every 4th segment),
            // and 3 or above solid, with 3 also breathing.
            boolean visible = style == 0 || style >= 3 || (style == 1 && i % 7 < 4)
                    || (style == 2 && i % 4 == 0);
            // Breathing scales the width between 0.8 and 1.4 times the slider, phase-shifted per
            // segment.
            if (visible) dlineWidth(g, px, py, nx, ny, argb,
                    (float) Draft.slider(trajectory.width) * (breathing
                            ? 0.8f + 0.3f * (1 + (float) Math.sin(time * 6 + i)) : 1));
            // Advances even for hidden segments so dashes keep their place on the curve.
            px = nx; py = ny;
        }
        int markerAlpha = (int) Math.round(255 * Draft.slider(trajectory.markerOpacity) / 100.0);
        // The marker sits at the arc's end; colour 0 reuses the line's RGB with the marker's own
        // alpha, otherwise Palette index markerColour - 1. Size is 22 px scaled by the size
        // percent.
        marker2d(g, ex, py, markerShape, markerColour == 0
                        ? (argb & 0x00FFFFFF) | (markerAlpha << 24)
                        : Palette.color(markerColour - 1, time * 0.15, markerAlpha),
                (float) (22 * Draft.slider(trajectory.markerSize) / 100.0),
                (float) Draft.slider(trajectory.markerWidth));
        // Option name in the top-left corner.
        Gfx.text(g, Gfx.Face.BOLD, mode.modes[index], x + 18, y + 24, th.text, 14);
    }

    private static void dlineWidth(class_332 g, float x1, float y1, float x2, float y2,
                                   int argb, float width) {
        // Dots every 2 px, at least 2; widths below 1 are raised to 1, and each dot is a circle of
        // that width centred on the line.
        int n = Math.max(1, (int) ((float) Math.hypot(x2 - x1, y2 - y1) / 2));
        float half = Math.max(1, width) / 2;
        for (int i = 0; i <= n; i++) {
            float u = i / (float) n;
            Gfx.rrect(g, x1 + (x2 - x1) * u - half, y1 + (y2 - y1) * u - half,
                    half * 2, half * 2, half, argb);
        }
    }

    private static void marker2d(class_332 g, float cx, float cy, int shape, int color,
                                 float size, float width) {
        // Shape 0 draws two rings (radius size and size / 2), shape 1 one ring, each as 24
        // segments.
        if (shape <= 1) for (int ring = 0; ring < (shape == 0 ? 2 : 1); ring++) {
            float r = size * (ring == 0 ? 1 : 0.5f);
            float px = cx + r, py = cy;
            for (int i = 1; i <= 24; i++) {
                float a = (float) (i * Math.PI * 2 / 24), nx = cx + (float) Math.cos(a) * r,
                        ny = cy + (float) Math.sin(a) * r;
                dlineWidth(g, px, py, nx, ny, color, width); px = nx; py = ny;
            }
        }
        // Shapes 0 and 3 add four ticks running from 0.55 to 1.3 × size out from the centre.
        if (shape == 0 || shape == 3) {
            dlineWidth(g, cx - size * 1.3f, cy, cx - size * 0.55f, cy, color, width);
            dlineWidth(g, cx + size * 0.55f, cy, cx + size * 1.3f, cy, color, width);
            dlineWidth(g, cx, cy - size * 1.3f, cx, cy - size * 0.55f, color, width);
            dlineWidth(g, cx, cy + size * 0.55f, cx, cy + size * 1.3f, color, width);
        }
        // Shapes 2 and 3 add a diamond with its corners at size from the centre.
        if (shape == 2 || shape == 3) {
            dlineWidth(g, cx, cy - size, cx + size, cy, color, width);
            dlineWidth(g, cx + size, cy, cx, cy + size, color, width);
            dlineWidth(g, cx, cy + size, cx - size, cy, color, width);
            dlineWidth(g, cx - size, cy, cx, cy - size, color, width);
        }
    }

    /**
     * Fallback preview: a colour swatch when the label is a crosshair colour name, otherwise a
     * mock slider and switch; the label is always drawn below.
     */
    private static void generic(class_332 g, Theme th, float cx, float cy, String label) {
        // Exact match on the label, -1 when absent; the found index is then used on COLORS, so
        // both arrays must share order.
        int colour = Arrays.asList(Crosshair.COLOR_NAMES).indexOf(label);
        if (colour >= 0) { // colour modes: show the hue itself
            Gfx.glow(g, cx - 26, cy - 52, 52, 52, 26, 0xFF000000 | Crosshair.COLORS[colour], 0.9f);
            Gfx.rrect(g, cx - 26, cy - 52, 52, 52, 26, 0xFF000000 | Crosshair.COLORS[colour]);
        } else {
            Gfx.box(g, cx - 115, cy - 58, 230, 82, 12, th.selected, th.borderHi);
            Gfx.rrect(g, cx - 95, cy - 34, 112, 8, 4, th.track);
            Gfx.rrect(g, cx - 95, cy - 34, 72, 8, 4, th.toggleOn);
            Gfx.rrect(g, cx - 29, cy - 40, 20, 20, 10, th.knobOn);
            Gfx.rrect(g, cx + 42, cy - 42, 48, 24, 12, th.toggleOn);
            Gfx.rrect(g, cx + 68, cy - 39, 18, 18, 9, th.knobOn);
        }
        Gfx.text(g, Gfx.Face.BOLD, label, cx - Gfx.width(Gfx.Face.BOLD, label, 20) / 2, cy + 24, th.text, 20);
    }
}
