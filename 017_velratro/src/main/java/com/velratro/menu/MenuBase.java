/*
 * Each render refits the fixed design space to the window, converts the mouse into design units,
 * clears the click zones and calls the subclass's draw(); widgets add their zones while they draw,
 * and clicks search that list from the end. An open modal draws on top of the page. The page is
 * drawn under it with the mouse parked far away, and the page's zones are then discarded. Screen
 * changes go through go(), which can hold the switch until a clock-driven fade-out ends. A runtime
 * error while drawing marks the menus broken and shows the vanilla twin.
 */
package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;
import com.velratro.gui.Theme;
import com.velratro.gui.TopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntPredicate;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Base of the custom menu screens: a 1672x941 design space scaled onto the screen, immediate-mode
 * widgets drawn with Gfx, click zones rebuilt every frame (newest wins), a confirm dialog and a
 * form dialog, the top bar, and the switch to the vanilla twin of the screen.
 */
public abstract class MenuBase extends class_437 {
    /**
     * The scale s fits this size by the tighter axis, so the whole design stays visible; e.g. a
     * 1920x1080 window at scale setting 1 gives min(1.148, 1.148) ≈ 1.148.
     */
    protected static final float DW = 1672, DH = 941;

    /** A click zone in design units; dbl runs on a double click when given. */
    public record Hit(float x, float y, float w, float h, Runnable click, Runnable dbl) {
        public Hit(float x, float y, float w, float h, Runnable click) { this(x, y, w, h, click, null); }
        /**
         * Half-open bounds: a point exactly on the right or bottom edge falls outside, so two
         * zones that touch never both claim it.
         */
        boolean inside(double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }

    /** One text field of a form. */
    public record Field(String label, String placeholder, String initial, int maxLength, IntPredicate allowedChar) {}

    /**
     * back() returns here, and vanillaTwin() falls back to it when vanillaScreen() gives null.
     */
    protected final class_437 parent;
    /** Opening this screen starts no black fade. */
    public boolean quiet;
    /**
     * Frame rectangle in design units; fx and fy are recentred every render, while fw and fh stay
     * at the full design size unless a subclass changes them.
     */
    protected float fx, fy, fw = DW, fh = DH;
    /**
     * Visible design-space size and the design-to-pixel scale, refreshed each render; s is floored
     * at 0.05 so dividing by it stays finite.
     */
    protected float sw = DW, sh = DH, s = 1;
    protected Theme th = Theme.ALL[0];
    /**
     * Mouse in design units, set each render; it is parked off-screen while the page draws under a
     * modal.
     */
    protected double mx, my;
    /**
     * Seconds since the previous render, capped at 0.1 so a stall does not jump the hover
     * animations forward.
     */
    protected float dt;
    /**
     * Zones of the current frame in draw order; cleared each render and read by the click handler.
     */
    protected final List<Hit> hits = new ArrayList<>();
    /**
     * When false, frame() draws no back button and moves the title to the left margin.
     */
    protected boolean frameClosable = true;

    /**
     * Hover progress per widget key, kept across frames; two widgets that share a key also share
     * one animation.
     */
    private final Map<String, Float> anim = new HashMap<>();
    private TopBar topBar;
    /**
     * nanoTime stamps: opened drives the appear and fade-in, last gives dt, closing stays -1
     * unless a fade-out runs, and lastClick feeds double-click detection.
     */
    private long opened = -1, last = System.nanoTime(), closing = -1, lastClick;
    /**
     * Compared by bounds, not identity, because zones are recreated every frame.
     */
    private Hit lastHit;
    /**
     * Screen change held back until the fade-out finishes.
     */
    private Runnable afterClose;
    /**
     * Null when no dialog is open; while it is set, it receives every key and every typed
     * character.
     */
    private Modal modal;

    protected MenuBase(String title, class_437 parent) {
        super(class_2561.method_43470(title));
        this.parent = parent;
    }

    protected abstract void draw(class_332 g);

    /** The vanilla screen this one replaces; null when there is none. */
    protected class_437 vanillaScreen() { return null; }

    /** The screen shown instead of this one while the custom menus are off. */
    public class_437 vanillaTwin() {
        class_437 v = vanillaScreen();
        return v != null ? v : parent;
    }

    protected boolean showTopBar() { return false; }
    protected boolean showBrand() { return true; }
    /**
     * The account button follows the top bar unless a subclass overrides it.
     */
    protected boolean showAccount() { return showTopBar(); }
    /**
     * The switch button appears only when a vanilla counterpart exists.
     */
    protected boolean showSwitch() { return vanillaScreen() != null; }
    protected boolean menuKeyOpens() { return true; }

    /** Chooses the vanilla menus and shows the vanilla twin. */
    protected void switchToVanilla() {
        // The page is saved first, because the screen change below leaves it.
        commitPage();
        MenuState.choose(true);
        field_22787.method_1507(vanillaTwin());
    }

    /** Back to the screen the settings were opened from. */
    protected void leaveSettings() {
        commitPage();
        go(MenuState.settingsRoot);
    }

    /** Called before the page is left: pages that edit state save it here. */
    protected void commitPage() {}

    protected void back() { go(parent); }

    protected void go(class_437 next) {
        // A call made while a fade-out is already running switches at once; it does not restart
        // the fade. The render loop runs afterClose once the fade completes.
        if (anims() && GuiSettings.menuCloseAnim.index != 0 && closing < 0) {
            closing = System.nanoTime();
            afterClose = () -> field_22787.method_1507(next);
        } else field_22787.method_1507(next);
    }

    private void openMenuSettings() { field_22787.method_1507(com.velratro.gui.BlScreen.settingsOf(this)); }

    /** The top bar as this screen's hooks say, made once the screen is built; null while it shows nothing. */
    private TopBar topBar() {
        // Built lazily and cached, so the hooks are read only once; stays null when none of the
        // three hooks asks for a bar.
        if (topBar == null && (showTopBar() || showAccount() || showSwitch()))
            topBar = new TopBar(this::openMenuSettings, showSwitch() ? this::switchToVanilla : null, () -> null,
                    () -> showBrand() ? "" : null, showAccount(), this::addAccount);
        return topBar;
    }

    /** The account list's new offline nick, typed into a form. */
    private void addAccount() {
        // Whatever Accounts.add returns becomes the form's result, so null closes the form and any
        // other value is shown as its error.
        form("Оффлайн-аккаунт", "Добавить", List.of(new Field("Ник", "Steve", "", 16, null)), v -> com.velratro.config.Accounts.add(v.get(0)));
    }

    // ---- style ----
    protected boolean anims() { return GuiSettings.animations.value; }
    /**
     * Percent setting as a factor, e.g. 50 gives 0.5; the 0.25 floor keeps durations divided by it
     * at most four times their base.
     */
    private float speed() { return Math.max(0.25f, (float) GuiSettings.animSpeed.value / 100f); }
    /**
     * An override of 0 means none and falls back to the theme; the next four colour methods follow
     * the same rule.
     */
    protected int acc() { int o = GuiSettings.accentOverride(); return o == 0 ? th.accent : o; }
    protected int borderHi() { int o = GuiSettings.accentOverride(); return o == 0 ? th.borderHi : Gfx.a(o, 0.85f); }
    protected int glowColor() { int o = GuiSettings.accentOverride(); return o == 0 ? th.glow : o; }
    protected int onColor() { int o = GuiSettings.accentOverride(); return o == 0 ? th.toggleOn : o; }
    protected int onText() { return GuiSettings.accentOverride() == 0 ? th.knobOn : Gfx.contrast(GuiSettings.accentOverride()); }
    /**
     * Keeps the theme panel's RGB and forces the alpha byte to 0xF4.
     */
    protected int panelFill() { return (th.panel & 0x00FFFFFF) | 0xF4000000; }
    protected float glow() { return GuiSettings.hoverGlow.value ? 1f : 0f; }
    protected boolean hasModal() { return modal != null; }

    /** Hover value (0..1) of the element under this key. */
    protected float hover(String key, boolean target) {
        // With animations off, mode 0 is used, but the stored value still steps every frame.
        int mode = anims() ? GuiSettings.hoverMode.index : 0;
        float v = Anim.hoverStep(anim.getOrDefault(key, 0f), target, dt, mode, speed());
        anim.put(key, v);
        return Anim.hoverShape(mode, v);
    }

    /** Appearance progress (0..1) of the i-th element since the screen opened. */
    protected float appear(int i) {
        if (!anims() || GuiSettings.itemsAnim.index == 0 || opened < 0) return 1f;
        float sp = speed();
        // Each index starts 0.05 s later, capped at index 9, and every animation lasts 0.42 s,
        // both divided by speed; e.g. at speed 1, element 3 starts at 0.15 s and is fully shown at
        // 0.57 s.
        float t = ((System.nanoTime() - opened) / 1e9f - Math.min(i, 9) * 0.05f / sp) / (0.42f / sp);
        return Anim.clamp01(t);
    }

    /** Starts drawing an element at this appearance progress; returns what end() needs. */
    protected float begin(class_332 g, float progress, float px, float py) {
        // Nearly finished elements push no pose and return the current alpha only, so end() has a
        // value to take.
        if (progress >= 0.999f) return Gfx.getAlpha();
        return Gfx.pushPose(g, Anim.eval(GuiSettings.itemsAnim.index, progress, 0.35f), px, py);
    }

    protected void end(class_332 g, float progress, float saved) {
        // Must be given the same progress as begin(), so that a push and a pop always pair.
        if (progress < 0.999f) Gfx.popPose(g, saved);
    }

    private boolean over(float x, float y, float w, float h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    // ---- widgets ----
    /** The window frame with its title and back button; returns the top of the content. */
    protected float frame(class_332 g, float x, float y, float w, float h, String title, Runnable onBack, String keyPrefix) {
        Gfx.glow(g, x, y, w, h, 16, glowColor(), 0.35f);
        Gfx.box(g, x, y, w, h, 16, panelFill(), th.window);
        if (onBack != null && frameClosable) iconButton(g, keyPrefix + "-back", x + 16, y + 16, 44, 44, "back", 22, onBack);
        // When the back button takes the corner, the title starts at x + 76 instead of x + 28.
        Gfx.text(g, Gfx.Face.BOLD, title, x + (onBack != null && frameClosable ? 76 : 28), y + 38, th.text, 22);
        // Divider under the 76-unit header; the returned content top, y + 77, lies just below it.
        Gfx.fillRect(g, x + 1, y + 76, w - 2, 1, th.border);
        return y + 77;
    }

    /** The settings shell: a section frame; returns {x, y, w, bottom} of the content. */
    protected float[] shell(class_332 g, String sectionKey, String title) {
        float top = frame(g, fx, fy, fw, fh, title, this::leaveSettings, "shell-" + sectionKey);
        // Content inset 32 units on each side, 24 below the header and 24 above the frame's
        // bottom.
        return new float[] {fx + 32, top + 24, fw - 64, fy + fh - 24};
    }

    protected void pageHeader(class_332 g, String title) {
        Gfx.text(g, Gfx.Face.BOLD, title, fx + 32, fy + 40, th.text, 24);
    }

    protected void textButton(class_332 g, String key, float x, float y, float w, float h, String label, boolean primary, Runnable run) {
        actionButton(g, key, x, y, w, h, label, null, primary, true, run);
    }

    protected void actionButton(class_332 g, String key, float x, float y, float w, float h, String label, String icon,
                                boolean primary, boolean enabled, Runnable run) {
        // A disabled button never hovers and adds no zone.
        float v = hover(key, enabled && over(x, y, w, h));
        int fill = primary ? Gfx.lerp(acc(), borderHi(), v) : Gfx.lerp(th.control, th.selected, v);
        int col = !enabled ? Gfx.a(th.muted, 0.6f) : primary ? onText() : th.text;
        Gfx.glow(g, x, y, w, h, 12, glowColor(), v * glow() * 0.6f);
        Gfx.box(g, x, y, w, h, 12, fill, Gfx.lerp(th.border, borderHi(), v));
        // The label width plus 30 units for a 20-unit icon and a 10-unit gap, so the icon and the
        // label are centred as one block.
        float tw = Gfx.width(Gfx.Face.BOLD, label, 15) + (icon != null ? 30 : 0);
        float tx = x + (w - tw) / 2f;
        if (icon != null) { Gfx.image(g, icon, tx, y + (h - 20) / 2f, 20, col); tx += 30; }
        Gfx.text(g, Gfx.Face.BOLD, label, tx, y + h / 2f, col, 15);
        // The zone is added after drawing, so a widget drawn later on top of this one takes the
        // click.
        if (enabled) hits.add(new Hit(x, y, w, h, run));
    }

    protected void iconButton(class_332 g, String key, float x, float y, float w, float h, String icon, float iconSize, Runnable run) {
        float v = hover(key, over(x, y, w, h));
        Gfx.glow(g, x, y, w, h, 12, glowColor(), v * glow() * 0.6f);
        Gfx.box(g, x, y, w, h, 12, Gfx.lerp(th.control, th.selected, v), Gfx.lerp(th.border, borderHi(), v));
        Gfx.image(g, icon, x + (w - iconSize) / 2f, y + (h - iconSize) / 2f, iconSize, th.text);
        hits.add(new Hit(x, y, w, h, run));
    }

    /** Asks before running ok. */
    protected void confirm(String title, String body, String okLabel, Runnable ok) {
        // A fieldless form whose submit always returns null, so OK runs ok and then closes the
        // dialog.
        modal = new Modal(title, body, okLabel, List.of(), v -> { ok.run(); return null; });
    }

    /** A form of text fields; submit returns null on success, else the error to show. */
    protected void form(String title, String okLabel, List<Field> fields, Function<List<String>, String> submit) {
        // Replaces any dialog that is already open.
        modal = new Modal(title, null, okLabel, fields, submit);
    }

    private final class Modal {
        final String title, body, ok;
        final List<Field> fields;
        final List<StringBuilder> values = new ArrayList<>();
        final Function<List<String>, String> submit;
        int focus;
        String error;

        Modal(String title, String body, String ok, List<Field> fields, Function<List<String>, String> submit) {
            this.title = title; this.body = body; this.ok = ok; this.fields = fields; this.submit = submit;
            // A null initial value starts the field empty.
            for (Field f : fields) values.add(new StringBuilder(f.initial() == null ? "" : f.initial()));
        }

        void run() {
            List<String> v = new ArrayList<>();
            // Submit receives trimmed values; the buffers keep the untrimmed text.
            for (StringBuilder b : values) v.add(b.toString().trim());
            String e = submit.apply(v);
            // On error the dialog stays open and grows 30 units taller on the next render.
            if (e == null) modal = null; else error = e;
        }

        void render(class_332 g) {
            Gfx.fillRect(g, 0, 0, sw, sh, Gfx.a(0xFF000000, 0.55f));
            // e.g. one field plus an error: 190 + 86 + 30 = 306 units tall.
            float w = 620, h = 190 + fields.size() * 86 + (body != null ? 40 : 0) + (error != null ? 30 : 0);
            float x = (sw - w) / 2f, y = (sh - h) / 2f;
            // Added first, this empty zone over the whole dialog swallows clicks that miss its
            // controls; clicks outside the dialog reach super.
            hits.add(new Hit(x, y, w, h, () -> {}));
            Gfx.box(g, x, y, w, h, 16, panelFill(), th.window);
            Gfx.text(g, Gfx.Face.BOLD, title, x + 28, y + 40, th.text, 22);
            float cy = y + 76;
            if (body != null) { Gfx.text(g, Gfx.Face.REGULAR, body, x + 28, cy + 10, th.muted, 16); cy += 40; }
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                // Copy for the lambda, which cannot capture the loop variable.
                int idx = i;
                Gfx.text(g, Gfx.Face.MEDIUM, f.label(), x + 28, cy + 8, th.muted, 14);
                Gfx.box(g, x + 28, cy + 22, w - 56, 50, 10, th.control, focus == i ? borderHi() : th.border);
                String v = values.get(i).toString();
                boolean empty = v.isEmpty();
                // An empty field shows its placeholder without the underscore; a focused field
                // with text gets a trailing underscore as a cursor.
                Gfx.text(g, Gfx.Face.REGULAR, empty ? f.placeholder() : v + (focus == i ? "_" : ""), x + 44, cy + 47,
                        empty ? th.muted : th.text, 16);
                hits.add(new Hit(x + 28, cy + 22, w - 56, 50, () -> focus = idx));
                cy += 86;
            }
            if (error != null) { Gfx.text(g, Gfx.Face.MEDIUM, error, x + 28, cy + 8, 0xFFE05050, 15); cy += 30; }
            // Two 28-unit margins and a 14-unit gap leave (620 - 70) / 2 = 275 units per button.
            float bw = (w - 70) / 2f;
            // Placed from the bottom edge, so the extra rows for the body and the error push the
            // buttons down, not over them.
            textButton(g, "modal-cancel", x + 28, y + h - 78, bw, 50, "Отмена", false, () -> modal = null);
            textButton(g, "modal-ok", x + 42 + bw, y + h - 78, bw, 50, ok, true, this::run);
        }

        boolean key(int code) {
            // Every key is consumed while the dialog is open, so the screen's shortcuts do not
            // fire.
            if (code == GLFW.GLFW_KEY_ESCAPE) { modal = null; return true; }
            if (code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER) { run(); return true; }
            // A confirm dialog has no fields; this return keeps focus and editing from indexing an
            // empty list.
            if (fields.isEmpty()) return true;
            // Tab moves the focus to the next field and wraps from the last field to the first.
            if (code == GLFW.GLFW_KEY_TAB) focus = (focus + 1) % fields.size();
            StringBuilder b = values.get(focus);
            if (code == GLFW.GLFW_KEY_BACKSPACE && b.length() > 0) b.deleteCharAt(b.length() - 1);
            return true;
        }

        void type(int cp) {
            if (fields.isEmpty()) return;
            Field f = fields.get(focus);
            StringBuilder b = values.get(focus);
            // A code point is dropped once the buffer holds maxLength chars or the filter rejects
            // it; a null filter accepts all.
            if (b.length() < f.maxLength() && (f.allowedChar() == null || f.allowedChar().test(cp))) b.appendCodePoint(cp);
        }
    }

    // ---- screen ----
    @Override
    protected void method_25426() {
        super.method_25426();
        // Stamped only once, so a re-init such as a resize does not restart the appear animations.
        if (opened < 0) opened = System.nanoTime();
    }

    @Override
    public void method_25394(class_332 g, int gmx, int gmy, float pt) {
        long now = System.nanoTime();
        dt = Math.min(0.1f, (now - last) / 1e9f);
        last = now;
        // Covers a render that comes before init has set the open time.
        if (opened < 0) opened = now;
        th = Theme.current();
        // Tighter axis of the fit, times the user scale setting.
        s = Math.max(0.05f, Math.min(field_22789 / DW, field_22790 / DH) * (float) GuiSettings.scale.value);
        sw = field_22789 / s;
        sh = field_22790 / s;
        // A negative offset when the visible area is smaller than the frame, which then overflows
        // evenly on both sides.
        fx = (sw - fw) / 2f;
        fy = (sh - fh) / 2f;
        // The mouse is converted to design units, so hover tests use the same space the widgets
        // draw in.
        mx = gmx / s;
        my = gmy / s;
        super.method_25394(g, gmx, gmy, pt);
        // Cleared after super draws, so only zones added by this frame's widgets can be hit.
        hits.clear();
        float alpha = 1f;
        if (closing >= 0) {
            // The fade-out lasts 0.25 s divided by speed; when it is done, the held screen change
            // runs and this frame draws nothing more.
            float k = (now - closing) / 1e9f / (0.25f / speed());
            // afterClose is cleared before it runs, so it cannot fire twice.
            if (k >= 1f) { closing = -1; Runnable r = afterClose; afterClose = null; r.run(); return; }
            alpha = 1f - Anim.easeOut(k);
        } else if (anims() && GuiSettings.menuOpenAnim.index != 0) {
            // The fade-in lasts 0.3 s divided by speed, counted from opened.
            alpha = Anim.clamp01((now - opened) / 1e9f / (0.3f / speed()));
        }
        try {
            Gfx.begin(0, 0, s);
            Gfx.setAlpha(alpha);
            // The page is drawn with the mouse far away, so nothing beneath hovers; then its zones
            // are dropped, so only the dialog's zones get clicks.
            if (modal != null) { double sx = mx, sy = my; mx = my = -1e6; draw(g); mx = sx; my = sy; hits.clear(); modal.render(g); }
            else draw(g);
            // The top bar works in window pixels and gets the fade alpha passed in, so the Gfx
            // alpha is reset first.
            Gfx.setAlpha(1f);
            if (topBar() != null) {
                topBar.render(g, field_22789, field_22790, gmx, gmy, dt, alpha);
                topBar.cursor(g, field_22789, field_22790, gmx, gmy, dt, alpha);
            }
        } catch (RuntimeException e) {
            // A custom screen that fails to draw turns the custom menus off until the next choice.
            MenuState.broken = true;
            // The broken flag is persisted before the switch, and the rethrow lets the failure
            // surface.
            BlConfig.save();
            field_22787.method_1507(vanillaTwin());
            throw e;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean dbl) {
        // The top bar sees raw window coordinates and gets the first chance at the click.
        if (topBar() != null && topBar.click(click.comp_4798(), click.comp_4799())) return true;
        double px = click.comp_4798() / s, py = click.comp_4799() / s;
        // Newest first, so the zone drawn last, which is the one on top, takes the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (!h.inside(px, py)) continue;
            long now = System.nanoTime();
            boolean same = lastHit != null && lastHit.x() == h.x() && lastHit.y() == h.y() && lastHit.w() == h.w() && lastHit.h() == h.h();
            // A double click is the game's flag or a second click on the same bounds within 300
            // ms; e.g. clicks at 0 and 250 ms on one row run dbl.
            boolean twice = same && (dbl || now - lastClick < 300_000_000L);
            lastClick = now;
            lastHit = h;
            // Zones without a dbl action run click again on a double click.
            if (twice && h.dbl() != null) h.dbl().run();
            else if (h.click() != null) h.click().run();
            return true;
        }
        // A click outside every zone gets the default handling.
        return super.method_25402(click, dbl);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) { return super.method_25403(click, dx, dy); }

    @Override
    public boolean method_25406(class_11909 click) { return super.method_25406(click); }

    @Override
    public boolean method_25401(double x, double y, double h, double v) { return super.method_25401(x, y, h, v); }

    @Override
    public boolean method_25404(class_11908 input) {
        int code = input.comp_4795();
        if (modal != null) return modal.key(code);
        // Escape closes an open top bar menu before the screen handles it.
        if (topBar() != null && topBar.isOpen() && code == GLFW.GLFW_KEY_ESCAPE) { topBar.close(); return true; }
        // The menu key opens a BlScreen with this screen passed in, unless the hook turns this
        // off.
        if (menuKeyOpens() && code == GuiSettings.menuKey.key) { field_22787.method_1507(new com.velratro.gui.BlScreen(this)); return true; }
        return super.method_25404(input);
    }

    @Override
    public boolean method_16803(class_11908 input) { return super.method_16803(input); }

    @Override
    public boolean method_25400(class_11905 input) {
        // While a dialog is open, typed characters go only to its focused field.
        if (modal != null) { modal.type(input.comp_4793()); return true; }
        return super.method_25400(input);
    }

    @Override
    public void method_25393() { super.method_25393(); }

    @Override
    public void method_25432() { super.method_25432(); }
}
