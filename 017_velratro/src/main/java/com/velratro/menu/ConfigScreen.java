/*
 * Lists the saved configs and lets the user create one from the current settings, install one from
 * a JSON file, export one to a folder, load one into the draft, or delete one. Each action calls
 * ConfigStore and then reloads entries with ConfigStore.list(), so the rows match what is on disk,
 * and each result is reported as a toast through say. Draw runs every frame. It lays out two top
 * buttons, a clipped list that scrolls, and a footer. Buttons register Hit rectangles in the
 * inherited hits list as they are drawn, so a row that is culled or outside the viewport takes no
 * clicks. The wheel handler moves scrollT, and draw clamps it before the scroller eases toward it.
 */
package com.velratro.menu;

import com.velratro.config.ConfigStore;
import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ConfigScreen extends MenuBase {

    /**
     * The whole list is replaced after every store operation and never edited in place. It stays
     * empty until the screen is initialised.
     */
    private List<ConfigStore.Entry> entries = new ArrayList<>();
    /**
     * Target scroll offset in pixels. The wheel handler changes it, and draw clamps it to the
     * scrollable range every frame.
     */
    private float scrollT;
    /**
     * Its pos field is the eased offset that is actually used to place the rows.
     */
    private final Anim.Scroller scroller = new Anim.Scroller();
    private String status = "";
    private boolean statusError;
    /**
     * Deadline in System.nanoTime() units. Until then the footer shows the first wrapped line of
     * status, red when statusError is set and green otherwise.
     */
    private long statusUntil;

    public ConfigScreen(class_437 parent) {
        super("\u041a\u043e\u043d\u0444\u0438\u0433\u0438", parent);
        // Fixed frame size in the inherited fields. Everything in draw is placed relative to fx
        // and fy, so changing these moves the list bounds and the centred buttons with them.
        fw = 980; fh = 740;
    }

    @Override protected void method_25426() {
        super.method_25426();
        // Re-reads the store each time the screen is initialised, so configs changed while the
        // screen was closed appear.
        entries = ConfigStore.list();
    }

    private void say(String msg, boolean err) {
        Toasts.show(msg, err ? Toasts.Kind.ERROR : Toasts.Kind.SUCCESS);
    }

    /**
     * Starting folder for the pickers. It falls back to the working directory when user.home is
     * unset.
     */
    private Path home() { return Path.of(System.getProperty("user.home", ".")); }

    private void createForm() {
        // One name field with a 40-character limit. The filter rejects control characters (below
        // 32) and DEL (127).
        List<Field> fields = new ArrayList<>(List.of(new Field(
                "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u043a\u043e\u043d\u0444\u0438\u0433\u0430",
                "\u041d\u0430\u043f\u0440\u0438\u043c\u0435\u0440: \u041C\u043E\u0439 \u043A\u043E\u043D\u0444\u0438\u0433",
                "", 40, c -> c >= 32 && c != 127)));
        // The callback returns null after a successful save. Any non-null string is returned as an
        // error message instead.
        form("\u041d\u043E\u0432\u044B\u0439 \u043A\u043E\u043D\u0444\u0438\u0433", "\u0421\u043E\u0437\u0434\u0430\u0442\u044C", fields, v -> {
            // An empty name is rejected before ConfigStore is touched.
            if (v.get(0).isEmpty()) return "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u0435 \u043A\u043E\u043D\u0444\u0438\u0433\u0430";
            try {
                ConfigStore.create(v.get(0));
                entries = ConfigStore.list();
                say("\u041a\u043e\u043d\u0444\u0438\u0433 \u00AB" + v.get(0) + "\u00BB \u0441\u043E\u0445\u0440\u0430\u043D\u0451\u043D \u0432 \u0441\u043F\u0438\u0441\u043E\u043A", false);
                return null;
            } catch (Exception e) {
                // Any failure from create becomes the returned message, with the exception text
                // appended.
                return "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C: " + e.getMessage();
            }
        });
    }

    /**
     * Throwable is caught so that Errors from the native picker are reported too. IOException
     * messages are shown as they are, and anything else is reported with the picker-unavailable
     * message.
     */
    private void install() {
        try {
            Path p = FileDialogs.chooseJson("\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u0444\u0430\u0439\u043B \u043A\u043E\u043D\u0444\u0438\u0433\u0430 velratro", home());
            // A null path means the dialog was cancelled, so nothing is installed and no toast is
            // shown.
            if (p == null) return;
            ConfigStore.Entry e = ConfigStore.install(p);
            entries = ConfigStore.list();
            say("\u041A\u043E\u043D\u0444\u0438\u0433 \u00AB" + e.name() + "\u00BB \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D", false);
        } catch (Throwable t) {
            say(t instanceof IOException ? t.getMessage()
                : "\u041E\u043A\u043D\u043E \u0432\u044B\u0431\u043E\u0440\u0430 \u0444\u0430\u0439\u043B\u0430 \u043D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u043D\u043E \u043D\u0430 \u044D\u0442\u043E\u0439 \u0441\u0438\u0441\u0442\u0435\u043C\u0435", true);
        }
    }

    private void download(ConfigStore.Entry e) {
        try {
            Path dir = FileDialogs.chooseFolder("\u0412\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u043F\u0430\u043F\u043A\u0443 \u0434\u043B\u044F \u0441\u043A\u0430\u0447\u0438\u0432\u0430\u043D\u0438\u044F \u043A\u043E\u043D\u0444\u0438\u0433\u0430", home());
            if (dir == null) return;
            // The value returned by export is inserted into the success message.
            say("\u041A\u043E\u043D\u0444\u0438\u0433 \u0441\u043A\u0430\u0447\u0430\u043D: " + ConfigStore.export(e, dir), false);
        } catch (Throwable t) {
            say(t instanceof IOException
                ? "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u0444\u0430\u0439\u043B: " + t.getMessage()
                : "\u041E\u043A\u043D\u043E \u0432\u044B\u0431\u043E\u0440\u0430 \u043F\u0430\u043F\u043A\u0438 \u043D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u043D\u043E \u043D\u0430 \u044D\u0442\u043E\u0439 \u0441\u0438\u0441\u0442\u0435\u043C\u0435", true);
        }
    }

    private void apply(ConfigStore.Entry e) {
        try {
            // applyToDraft returns a count, which is shown in the toast. The config is loaded into
            // the draft only, not saved.
            int n = ConfigStore.applyToDraft(e.file());
            say("\u041A\u043E\u043D\u0444\u0438\u0433 \u00AB" + e.name() + "\u00BB \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043D \u0432 \u0447\u0435\u0440\u043D\u043E\u0432\u0438\u043A (\u0444\u0443\u043D\u043A\u0446\u0438\u0439: " + n
                + "). \u041D\u0430\u0436\u043C\u0438\u0442\u0435 \u00AB\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u0432\u0441\u0451\u00BB \u0432 \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430\u0445 velratro.", false);
        } catch (Exception ex) {
            say("\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u043F\u0440\u043E\u0447\u0438\u0442\u0430\u0442\u044C \u043A\u043E\u043D\u0444\u0438\u0433: " + ex.getMessage(), true);
        }
    }

    @Override protected void draw(class_332 ctx) {
        // frame draws the window chrome, wires the back action, and returns the y coordinate below
        // the header.
        float y = frame(ctx, fx, fy, fw, fh, "\u041A\u043E\u043D\u0444\u0438\u0433\u0438", this::back, "cf");
        Gfx.text(ctx, Gfx.Face.REGULAR,
            "\u0412 \u043A\u043E\u043D\u0444\u0438\u0433\u0435 \u0445\u0440\u0430\u043D\u044F\u0442\u0441\u044F \u0442\u043E\u043B\u044C\u043A\u043E \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438 \u0444\u0443\u043D\u043A\u0446\u0438\u0439 \u0438 \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u0435.",
            fx + 28, y + 26, th.muted, 14);

        float bw = 300, gap = 14;
        // Centres the pair of buttons. The total width is 2*300+14 = 614, so with fw = 980, bx =
        // fx + 490 - 307 = fx + 183.
        float bx = fx + fw / 2f - (2 * bw + gap) / 2f;
        textButton(ctx, "cf-new", bx, y + 52, bw, 50, "\u0421\u043E\u0437\u0434\u0430\u0442\u044C \u0438\u0437 \u0442\u0435\u043A\u0443\u0449\u0438\u0445", true, this::createForm);
        textButton(ctx, "cf-install", bx + bw + gap, y + 52, bw, 50, "\u0423\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u044C \u0438\u0437 \u0444\u0430\u0439\u043B\u0430", false, this::install);

        float rowH = 84, rowGap = 10, lx = fx + 28, lw = fw - 56;
        // The list viewport runs from ly down to oy, which is 54 px above the frame bottom and
        // leaves room for the footer.
        float ly = y + 122, oy = fy + fh - 54;
        // The maximum scroll is the content height minus the viewport, floored at 0. For example,
        // 10 rows take 10*94 = 940 px; with a 500 px viewport, scrollT is held in [0, 440].
        scrollT = Math.max(0f, Math.min(Math.max(0f, entries.size() * (rowH + rowGap) - (oy - ly)), scrollT));
        // The configured scroll mode index is used only when animations are enabled, and 0
        // otherwise.
        scroller.step(scrollT, dt, anims() ? GuiSettings.scrollMode.index : 0);
        // The clip is 12 px wider on each side and 2 px taller at each end than the list.
        Gfx.scissor(ctx, lx - 12, ly - 2, lw + 24, oy - ly + 4);
        // Rows start above ly by the eased offset, not by the target.
        float rowTop = ly - scroller.pos;

        // Empty-state text, centred horizontally by its measured width.
        if (entries.isEmpty()) {
            String empty = "\u041A\u043E\u043D\u0444\u0438\u0433\u043E\u0432 \u043F\u043E\u043A\u0430 \u043D\u0435\u0442";
            String tip = "\u0421\u043E\u0437\u0434\u0430\u0439\u0442\u0435 \u0441\u0432\u043E\u0439 \u0438\u043B\u0438 \u0443\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u0435 \u0438\u0437 \u0444\u0430\u0439\u043B\u0430";
            Gfx.text(ctx, Gfx.Face.BOLD, empty, fx + (fw - Gfx.width(Gfx.Face.BOLD, empty, 19)) / 2f, ly + 70, th.text, 19);
            Gfx.text(ctx, Gfx.Face.REGULAR, tip, fx + (fw - Gfx.width(Gfx.Face.REGULAR, tip, 14)) / 2f, ly + 98, th.muted, 14);
        }

        for (int i = 0; i < entries.size(); i++) {
            ConfigStore.Entry e = entries.get(i);
            // Rows fully outside the viewport, with 4 px of slack, are skipped. rowTop still
            // advances below, so later rows keep their positions.
            if (rowTop + rowH > ly - 4 && rowTop < oy + 4) {
                // The index passed to appear is capped at 8, so every row from the ninth on gets
                // the same value.
                float pa = appear(Math.min(i, 8));
                // begin and end bracket each drawn row with the pa and pb pair. end must run for
                // every begin.
                float pb = begin(ctx, pa, lx + lw / 2f, rowTop + rowH / 2f);
                Gfx.box(ctx, lx, rowTop, lw, rowH, 12, th.control, th.border);
                Gfx.text(ctx, Gfx.Face.BOLD, e.name(), lx + 22, rowTop + 30, th.text, 19);
                Gfx.text(ctx, Gfx.Face.REGULAR,
                    e.file().getFileName() + "  \u00B7  \u0444\u0443\u043D\u043A\u0446\u0438\u0439: " + e.modules(),
                    lx + 22, rowTop + 58, th.muted, 13);

                // Hover and hits are enabled only while the mouse is inside the viewport's
                // vertical band, so parts of rows clipped away cannot be clicked.
                boolean insideRow = my > ly && my < oy;
                // The trash button is 44 px wide, inset 16 px from the row's right edge.
                float trashX = lx + lw - 16 - 44;
                // Deletion goes through a confirm dialog. The index in each key keeps hover state
                // separate per row.
                smallIcon(ctx, "del" + i, trashX, rowTop + 20, "trash", insideRow, () -> confirm(
                    "\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u043A\u043E\u043D\u0444\u0438\u0433?",
                    "\u041A\u043E\u043D\u0444\u0438\u0433 \u00AB" + e.name() + "\u00BB \u0431\u0443\u0434\u0435\u0442 \u0443\u0434\u0430\u043B\u0451\u043D \u0438\u0437 \u0441\u043F\u0438\u0441\u043A\u0430 \u0438 \u0441 \u0434\u0438\u0441\u043A\u0430.",
                    "\u0423\u0434\u0430\u043B\u0438\u0442\u044C", () -> {
                    try {
                        ConfigStore.delete(e);
                        entries = ConfigStore.list();
                        say("\u041A\u043E\u043D\u0444\u0438\u0433 \u0443\u0434\u0430\u043B\u0451\u043D", false);
                    } catch (Exception ex) {
                        say("\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0443\u0434\u0430\u043B\u0438\u0442\u044C", true);
                    }
                }));
                // The download button is 120 px wide and sits 132 px left of the trash, leaving a
                // 12 px gap. The apply button sits another 132 px to the left, with the same gap.
                float dlX = trashX - 44 - 88;
                rowButton(ctx, "dl" + i, dlX, rowTop + 20, 120, "\u0421\u043A\u0430\u0447\u0430\u0442\u044C", false, insideRow, () -> download(e));
                rowButton(ctx, "ap" + i, dlX - 132, rowTop + 20, 120, "\u041F\u0440\u0438\u043C\u0435\u043D\u0438\u0442\u044C", true, insideRow, () -> apply(e));
                end(ctx, pa, pb);
            }
            rowTop += rowH + rowGap;
        }
        // Closes the clip opened before the list, so the footer is drawn unclipped.
        ctx.method_44380();

        if (System.nanoTime() < statusUntil) {
            float sy = fy + fh - 28;
            // Wraps the text to at most one line of the frame's inner width, so longer statuses
            // show only their first line.
            List<String> lines = Gfx.wrap(Gfx.Face.REGULAR, status, 13, fw - 56, 1);
            Gfx.text(ctx, Gfx.Face.MEDIUM, lines.get(0), fx + 28, sy,
                statusError ? 0xFFFF8A8A : 0xFF8AE0A0, 13);
        } else {
            // The "\0" fallback never matches, so nothing is shortened when user.home is unset
            Gfx.text(ctx, Gfx.Face.REGULAR,
                "\u041F\u0430\u043F\u043A\u0430 \u043A\u043E\u043D\u0444\u0438\u0433\u043E\u0432: "
                    + ConfigStore.dir().toString().replace(System.getProperty("user.home", "\0"), "~"),
                fx + 28, fy + fh - 28, th.muted, 12);
        }
    }

    /**
     * Draws a 44 px tall button and registers its click only when inside is true. The hover key is
     * used to animate hv.
     */
    private void rowButton(class_332 ctx, String key, float x, float y, float w, String text, boolean primary, boolean inside, Runnable action) {
        float h = 44;
        float hv = hover(key, inside && mx >= x && mx < x + w && my >= y && my < y + h);
        // An accent override of 0 means none is set, so the theme's toggleOn colour is used.
        int acc = GuiSettings.accentOverride() == 0 ? th.toggleOn : GuiSettings.accentOverride();
        // Primary buttons brighten toward -1 (opaque white) by at most 15% on hover. Others blend
        // fully from the control colour to the selected colour.
        int fill = primary ? Gfx.lerp(acc, -1, hv * 0.15f) : Gfx.lerp(th.control, th.selected, hv);
        int stroke = primary ? fill : Gfx.lerp(th.border, borderHi(), hv);
        // Text on a primary button is picked by contrast against the override when one is set, and
        // uses knobOn otherwise.
        int fg = primary ? (GuiSettings.accentOverride() != 0 ? Gfx.contrast(GuiSettings.accentOverride()) : th.knobOn) : th.text;
        Gfx.glow(ctx, x, y, w, h, 9, glowColor(), hv * glow() * 0.7f);
        Gfx.box(ctx, x, y, w, h, 9, fill, stroke);
        Gfx.text(ctx, Gfx.Face.BOLD, text, x + (w - Gfx.width(Gfx.Face.BOLD, text, 14)) / 2f, y + h / 2f, fg, 14);
        if (inside) hits.add(new Hit(x, y, w, h, action));
    }

    /**
     * Square 44 px icon button that turns red as hover rises. The 26 px image is inset 9 px on
     * each side.
     */
    private void smallIcon(class_332 ctx, String key, float x, float y, String id, boolean inside, Runnable action) {
        float s = 44;
        float hv = hover(key, inside && mx >= x && mx < x + s && my >= y && my < y + s);
        Gfx.box(ctx, x, y, s, s, 9, Gfx.lerp(th.control, 0x55FF4B4B, hv), Gfx.lerp(th.border, 0xFFFF6B6B, hv));
        Gfx.image(ctx, id, x + 9, y + 9, 26, Gfx.lerp(th.text, 0xFFFF8A8A, hv));
        if (inside) hits.add(new Hit(x, y, s, s, action));
    }

    @Override public boolean method_25401(double m, double t, double dx, double dy) {
        // Each wheel step moves 70 px. Positive dy lowers the offset toward the top. The event is
        // always reported as consumed.
        scrollT -= (float) dy * 70; return true;
    }
}
