/*
 * Key-binding manager screen that draws a list of every current bind, an on-screen keyboard and a
 * mouse diagram, plus a popup for adding or removing actions on one key. Each frame, draw rebuilds
 * the bind list from macros and from the key settings gathered in the constructor, then draws the
 * list, keycaps and, while a key is selected or quick mode is on, the popup. Keycap clicks set the
 * selected code; the popup then either stores macro text or assigns a function's key setting
 * through assign, which writes a draft and saves the config. Input handlers send keys, characters,
 * clicks and scrolling to the popup while it is open, and the closing flag lets it animate out
 * before its state is cleared.
 */
package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.config.GuiSettings;
import com.velratro.gui.Anim;
import com.velratro.gui.Gfx;
import com.velratro.gui.TextKeys;
import com.velratro.gui.Toasts;
import com.velratro.module.KeyBinds;
import com.velratro.module.KeyInput;
import com.velratro.module.KeyNames;
import com.velratro.module.MacroBinds;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class BindManagerScreen extends MenuBase {
    // name, glfw keycode, width in key units
    private static final Object[][][] ROWS = {
            {{"ESC", 256, 1f}, {"F1", 290, 1f}, {"F2", 291, 1f}, {"F3", 292, 1f}, {"F4", 293, 1f},
                    {"F5", 294, 1f}, {"F6", 295, 1f}, {"F7", 296, 1f}, {"F8", 297, 1f}, {"F9", 298, 1f},
                    {"F10", 299, 1f}, {"F11", 300, 1f}, {"F12", 301, 1f}, {"DEL", 261, 1.5f}},
            {{"`", 96, 1f}, {"1", 49, 1f}, {"2", 50, 1f}, {"3", 51, 1f}, {"4", 52, 1f},
                    {"5", 53, 1f}, {"6", 54, 1f}, {"7", 55, 1f}, {"8", 56, 1f}, {"9", 57, 1f},
                    {"0", 48, 1f}, {"-", 45, 1f}, {"=", 61, 1f}, {"BACK", 259, 1.5f}},
            {{"TAB", 258, 1.5f}, {"Q", 81, 1f}, {"W", 87, 1f}, {"E", 69, 1f}, {"R", 82, 1f},
                    {"T", 84, 1f}, {"Y", 89, 1f}, {"U", 85, 1f}, {"I", 73, 1f}, {"O", 79, 1f},
                    {"P", 80, 1f}, {"[", 91, 1f}, {"]", 93, 1f}, {"\\", 92, 1f}},
            {{"CAPS", 280, 1.8f}, {"A", 65, 1f}, {"S", 83, 1f}, {"D", 68, 1f}, {"F", 70, 1f},
                    {"G", 71, 1f}, {"H", 72, 1f}, {"J", 74, 1f}, {"K", 75, 1f}, {"L", 76, 1f},
                    {";", 59, 1f}, {"'", 39, 1f}, {"ENTER", 257, 1.7f}},
            {{"SHIFT", 340, 2.3f}, {"Z", 90, 1f}, {"X", 88, 1f}, {"C", 67, 1f}, {"V", 86, 1f},
                    {"B", 66, 1f}, {"N", 78, 1f}, {"M", 77, 1f}, {",", 44, 1f}, {".", 46, 1f},
                    {"/", 47, 1f}, {"SHIFT", 344, 2.2f}},
            {{"CTRL", 341, 1.6f}, {"ALT", 342, 1.4f}, {"ПРОБЕЛ", 32, 6.5f},
                    {"ALT", 346, 1.4f}, {"MENU", 348, 1.2f}, {"CTRL", 345, 1.6f}},
            {{"INS", 260, 1f}, {"HOME", 268, 1.2f}, {"END", 269, 1.2f}, {"PG UP", 266, 1.2f},
                    {"PG DN", 267, 1.2f}, {"←", 263, 1f}, {"↑", 265, 1f}, {"↓", 264, 1f}, {"→", 262, 1f}},
    };
    /**
     * Every bindable key setting with its display label, filled once in the constructor; bound()
     * and the popup search both read it.
     */
    private final List<Function> functions = new ArrayList<>();
    /**
     * Code of the key the popup is for, or -1 when none; mouse buttons use KeyInput.MOUSE_BASE
     * plus the button index.
     */
    private int selected = -1;
    /**
     * Quick mode: while selected is still -1, the popup waits to capture the next key press or
     * mouse button.
     */
    private boolean quick;
    private boolean adding;
    /**
     * Starts the fade-out; draw clears the popup state only after popT reaches 0.
     */
    private boolean closing;
    /**
     * True when the add form stores command or text; false when it picks a function to bind.
     */
    private boolean command = true;
    /**
     * Set when quick mode captures a key, so the character event from that same key press is
     * dropped.
     */
    private boolean skipChar;
    private Function picked;
    /**
     * Typed input, capped at 200 characters; in function mode it is also the search query.
     */
    private String text = "";
    /**
     * popT is popup animation progress from 0 to 1; the two scroll values are pixel offsets,
     * clamped in draw.
     */
    private float popT, listScroll, funScroll;

    /**
     * Adds the menu key first, then the main keybind of each module that has no page and is
     * neither alwaysOn nor hidden. Every other Key setting is added as "module: setting"
     * regardless of those flags; modules that are KeyBinds are skipped entirely.
     */
    public BindManagerScreen(class_437 parent) {
        super("Менеджер клавиш", parent);
        this.fw = 1560;
        this.fh = 780;
        functions.add(new Function("Меню velratro", GuiSettings.menuKey));
        for (Module module : ModuleManager.MODULES) {
            if (module instanceof KeyBinds) continue;
            if (module.page == null && !module.alwaysOn && !module.hidden)
                functions.add(new Function(module.name, module.keybind));
            for (Setting setting : module.settings)
                if (setting instanceof Setting.Key key && setting != module.keybind)
                    functions.add(new Function(module.name + ": " + setting.name, key));
        }
    }

    /**
     * Rebuilt on every call: macros first, then functions whose key is 0 or above, as a negative
     * key means unbound. Each entry carries its own remove action, so a macro is deleted from
     * MacroBinds and a function is unbound by assigning -1.
     */
    private List<Bound> bound() {
        List<Bound> out = new ArrayList<>();
        for (MacroBinds.Macro macro : MacroBinds.all())
            out.add(new Bound(macro.key(), macro.text(),
                    macro.text().startsWith("/") ? "Команда" : "Текст", () -> MacroBinds.remove(macro)));
        for (Function function : functions)
            if (function.key.key >= 0)
                out.add(new Bound(function.key.key, function.name, "Функция",
                        () -> assign(function.key, -1)));
        return out;
    }

    /**
     * Writes the value into the draft, then applies the draft for each module whose settings
     * contain this key. The menu key is set directly as well, and the config is saved on every
     * call, including unbinding with -1.
     */
    private void assign(Setting.Key key, int value) {
        Draft.set(key, value);
        for (Module module : ModuleManager.MODULES)
            if (module.settings.contains(key)) Draft.applyFor(module);
        if (key == GuiSettings.menuKey) key.key = value;
        BlConfig.save();
    }

    @Override
    protected void draw(class_332 g) {
        boolean open = selected >= 0 || quick;
        // Moves toward 1 over 0.2 seconds while open and not closing, otherwise toward 0; with dt
        // 0.05 each frame adds 0.25, so it opens in four frames.
        popT = Anim.clamp01(popT + dt / 0.2f * (open && !closing ? 1 : -1));
        // Resetting only after the fade ends keeps the popup's content visible while it shrinks.
        if (closing && popT <= 0) {
            closing = false; selected = -1; quick = false; adding = false;
        }
        // While the popup is open the pointer is moved far off-screen, so nothing behind it reacts
        // to hover; the real position is restored before the popup is drawn.
        double smx = mx, smy = my;
        if (open) { mx = -1e6; my = -1e6; }

        float top = frame(g, fx, fy, fw, fh, "Менеджер клавиш", this::back, "bm") + 20;
        List<Bound> bound = bound();

        float listX = fx + 24, listW = 300, bottom = fy + fh - 24;
        Gfx.box(g, listX, top, listW, bottom - top, 14, th.control, th.border);
        Gfx.text(g, Gfx.Face.BOLD, "Все бинды", listX + 18, top + 26, th.text, 17);
        float lt = top + 50, lh = bottom - lt - 10;
        // Maximum scroll is total row height minus visible height: 10 binds give 580, so with a
        // 400-pixel view the offset is clamped to 0..180.
        listScroll = Math.max(0, Math.min(Math.max(0, bound.size() * 58 - lh), listScroll));
        Gfx.scissor(g, listX, lt, listW, lh);
        float y = lt - listScroll;
        for (int i = 0; i < bound.size(); i++) {
            // Only rows overlapping the visible band are drawn, but y still advances for skipped
            // rows so the later ones keep their place.
            if (!(y + 52 < lt || y > lt + lh)) {
                Bound b = bound.get(i);
                Gfx.box(g, listX + 10, y, listW - 20, 52, 10, th.selected, th.border);
                Gfx.text(g, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, b.name, 13.5f, listW - 160, 1).get(0),
                        listX + 22, y + 18, th.text, 13.5f);
                Gfx.text(g, Gfx.Face.REGULAR, b.kind, listX + 22, y + 37, th.muted, 12);
                String keyName = KeyNames.name(b.code);
                // Pill width is the key name's width plus 18 padding, capped at 96; longer names
                // are cut to one wrapped line.
                float pw = Math.min(96, Gfx.width(Gfx.Face.BOLD, keyName, 12) + 18);
                float pillX = listX + listW - 52 - pw;
                Gfx.rrect(g, pillX, y + 13, pw, 26, 7, onColor());
                Gfx.text(g, Gfx.Face.BOLD, Gfx.wrap(Gfx.Face.BOLD, keyName, 12, pw - 8, 1).get(0),
                        pillX + 9, y + 26, onText(), 12);
                // Delete is clickable only when the popup is closed and the pointer is inside the
                // visible band, so rows clipped out of view cannot be removed.
                small(g, "del" + i, listX + listW - 46, y + 11, "trash", b.remove, !open && my > lt && my < lt + lh);
            }
            y += 58;
        }
        g.method_44380();
        if (bound.isEmpty()) Gfx.text(g, Gfx.Face.REGULAR, "Пока пусто.", listX + 18, lt + 16, th.muted, 14);

        float col = listX + listW + 20;
        float ghostW = 230;
        // The keyboard takes whatever width remains between the list column and the 230-wide mouse
        // panel, after 20-pixel gaps and the 24-pixel margin.
        float keysW = fx + fw - 24 - ghostW - 20 - col;
        textButton(g, "bm-quick", col + keysW - 190, top, 190, 42, "Быстрый бинд", true,
                () -> { quick = true; selected = -1; reset(); });
        textButton(g, "bm-all", col, top, 220, 42, "Клавиши списком", false,
                () -> go(new KeybindScreen(this)));

        float unit = (keysW - 28) / 15.5f;
        float kt = top + 58, keyH = 62;
        Gfx.box(g, col, kt, keysW, ROWS.length * keyH + 18, 14, th.control, th.border);
        float rowY = kt + 12;
        for (int row = 0; row < ROWS.length; row++) {
            float units = 0;
            for (Object[] k : ROWS[row]) units += (float) k[2];
            // Each row except the last spreads its own unit total across the panel so it fills the
            // width; the top row has 14.5 units. The last row uses a fixed 15.5-unit scale, so its
            // 9.8 units fill only part of the width.
            float u = row == ROWS.length - 1 ? unit : (keysW - 20) / units;
            float kx = col + 10;
            for (Object[] k : ROWS[row]) {
                float w = (float) k[2] * u;
                // The id comes from the keycode, so each key keeps its own hover state; the
                // 3-pixel inset leaves gaps between caps.
                keycap(g, "k" + k[1], kx + 3, rowY + 3, w - 6, keyH - 8, (String) k[0], (int) k[1], bound);
                kx += w;
            }
            rowY += keyH;
        }
        Gfx.text(g, Gfx.Face.REGULAR,
                "• Нажмите на клавишу, чтобы повесить на неё функцию, команду или текст.",
                col + 4, rowY + 36, th.muted, 14);

        textButton(g, "bm-clear", col, bottom - 42, 260, 42, "Удалить команды и тексты", false,
                () -> confirm("Удалить команды и тексты?", "Клавиши функций останутся.",
                        "Удалить", MacroBinds::clear));

        float mgx = fx + fw - 24 - ghostW, mgy = kt;
        Gfx.box(g, mgx, mgy, ghostW, ROWS.length * keyH + 18, 14, th.control, th.border);
        Gfx.text(g, Gfx.Face.BOLD, "Мышь", mgx + 18, mgy + 26, th.text, 17);
        Gfx.box(g, mgx + 40, mgy + 70, ghostW - 80, 260, 70, th.selected, th.border);
        // Offsets of seven mouse buttons inside the panel; entry i gets code MOUSE_BASE plus i and
        // label M(i+1).
        float[][] btn = {{62, 96}, {126, 96}, {94, 130}, {24, 230}, {24, 180}, {164, 230}, {164, 180}};
        for (int i = 0; i < btn.length; i++)
            keycap(g, "m" + i, mgx + btn[i][0], mgy + btn[i][1], 42, 40, "M" + (i + 1), KeyInput.MOUSE_BASE + i, bound);

        // Hit regions from the main view are dropped, so only the popup's controls stay clickable
        // while it is open.
        if (open) {
            mx = smx; my = smy;
            hits.clear();
            popup(g, bound);
        }
    }

    private void keycap(class_332 g, String id, float x, float y, float w, float h,
                        String label, int code, List<Bound> bound) {
        // A cap is highlighted when any bind, macro or function, uses its code.
        boolean on = bound.stream().anyMatch(b -> b.code == code);
        float h2 = hover(id, mx >= x && mx < x + w && my >= y && my < y + h);
        Gfx.glow(g, x, y, w, h, 10, glowColor(), h2 * glow() * 0.7f);
        Gfx.box(g, x, y, w, h, 10, on ? onColor() : Gfx.lerp(th.control, th.selected, 0.5f + h2 / 2),
                Gfx.lerp(th.border, borderHi(), h2));
        Gfx.text(g, Gfx.Face.MEDIUM, label,
                x + (w - Gfx.width(Gfx.Face.MEDIUM, label, 13)) / 2, y + h / 2, on ? onText() : th.text, 13);
        // The hit is registered whether or not the pointer hovers; clicking opens the popup for
        // this code and leaves quick mode.
        hits.add(new Hit(x, y, w, h, () -> { selected = code; quick = false; reset(); }));
    }

    private void small(class_332 g, String id, float x, float y, String icon, Runnable click, boolean enabled) {
        float h = hover(id, enabled && mx >= x && mx < x + 30 && my >= y && my < y + 30);
        Gfx.box(g, x, y, 30, 30, 8, Gfx.lerp(th.control, th.selected, h), Gfx.lerp(th.border, borderHi(), h));
        Gfx.image(g, icon, x + 7, y + 7, 16, th.text);
        // A disabled button is still drawn but adds no hit region.
        if (enabled) hits.add(new Hit(x, y, 30, 30, click));
    }

    private void reset() {
        // Clearing closing here means reopening during a fade-out cancels the fade.
        adding = false; picked = null; text = ""; funScroll = 0; closing = false;
        TextKeys.reset();
    }

    private List<Function> found() {
        // Root-locale lowercasing on both sides gives a case-insensitive substring match; empty
        // text matches every function.
        String q = text.toLowerCase(Locale.ROOT);
        List<Function> out = new ArrayList<>();
        for (Function function : functions)
            if (function.name.toLowerCase(Locale.ROOT).contains(q)) out.add(function);
        return out;
    }

    private void popup(class_332 g, List<Bound> bound) {
        Gfx.fillRect(g, 0, 0, sw, sh, Gfx.a(0xFF000000, 0.55f * popT));
        List<Bound> mine = new ArrayList<>();
        // Collects the binds on the selected code, shown as rows with their own delete buttons.
        for (Bound b : bound) if (b.code == selected) mine.add(b);

        float w = 520, h = (quick && selected < 0) ? 230
                : 69 + (adding ? 20 : 70) + mine.size() * 46 + (adding ? (command ? 154 : 324) : 14);
        float x = (sw - w) / 2, y = (sh - h) / 2;
        // Scales the popup around the screen center; both return paths must call popPose with this
        // token.
        float tk = Gfx.pushPose(g, Anim.eval(2, popT, 0.6f), sw / 2f, sh / 2f);
        float body = frame(g, x, y, w, h,
                (quick && selected < 0) ? "Быстрый бинд" : "Клавиша " + KeyNames.name(selected),
                () -> closing = true, "pp");

        // Only quick mode waiting for input reaches this branch, since keycap clicks always set a
        // code.
        if (selected < 0) {
            Gfx.text(g, Gfx.Face.REGULAR, "• Нажмите клавишу или кнопку мыши,", x + 30, body + 40, th.muted, 15);
            Gfx.text(g, Gfx.Face.REGULAR, "на которую хотите повесить действие.", x + 30, body + 64, th.muted, 15);
            Gfx.box(g, x + 30, body + 92, w - 60, 50, 12, onColor(), onColor());
            String hint = "Жду нажатия...";
            Gfx.text(g, Gfx.Face.BOLD, hint, x + (w - Gfx.width(Gfx.Face.BOLD, hint, 15)) / 2, body + 117, onText(), 15);
            Gfx.popPose(g, tk);
            return;
        }

        float row = body + 12;
        for (int i = 0; i < mine.size(); i++) {
            Bound b = mine.get(i);
            Gfx.box(g, x + 24, row, w - 48, 40, 10, th.control, th.border);
            Gfx.text(g, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, b.kind + ": " + b.name, 14, w - 120, 1).get(0),
                    x + 38, row + 20, th.text, 14);
            small(g, "pd" + i, x + w - 60, row + 5, "trash", b.remove, true);
            row += 46;
        }
        if (!adding) {
            textButton(g, "pp-add", x + 24, row + 8, w - 48, 46, "Добавить действие", true, () -> adding = true);
        } else row += 4;
        if (adding) {
            float half = (w - 56) / 2;
            textButton(g, "pp-cmd", x + 24, row, half, 42, "Команда или текст", command,
                    () -> { command = true; text = ""; });
            textButton(g, "pp-fun", x + 32 + half, row, half, 42, "Функция", !command,
                    () -> { command = false; text = ""; picked = null; });
            float iy = row + 54;
            Gfx.box(g, x + 24, iy, w - 48, 46, 10, th.control, borderHi());
            String hint = command ? "/home или любое сообщение" : "Поиск функции";
            String shown = text.isEmpty() ? hint : text;
            Gfx.text(g, Gfx.Face.REGULAR, Gfx.wrap(Gfx.Face.REGULAR, shown, 15, w - 80, 1).get(0),
                    x + 38, iy + 23, text.isEmpty() ? th.muted : th.text, 15);
            float bottomY = iy + 56;
            if (!command) {
                List<Function> list = found();
                float lh = 160;
                // Same clamp as the main list, with 40-pixel rows in a 160-pixel view.
                funScroll = Math.max(0, Math.min(Math.max(0, list.size() * 40 - lh), funScroll));
                Gfx.scissor(g, x + 20, bottomY, w - 40, lh);
                float fy2 = bottomY - funScroll;
                for (int i = 0; i < list.size(); i++) {
                    if (fy2 + 36 < bottomY || fy2 > bottomY + lh) { fy2 += 40; continue; }
                    Function fn = list.get(i);
                    boolean sel = fn == picked;
                    // Hover and clicks count only while the pointer is within the clipped band, so
                    // rows scrolled out of view cannot be picked.
                    boolean insd = my > bottomY && my < bottomY + lh;
                    float h2 = hover("pf" + i, insd && mx >= x + 24 && mx < x + w - 24 && my >= fy2 && my < fy2 + 36);
                    Gfx.box(g, x + 24, fy2, w - 48, 36, 9, sel ? onColor() : Gfx.lerp(th.control, th.selected, h2),
                            Gfx.lerp(th.border, borderHi(), h2));
                    Gfx.text(g, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, fn.name, 13.5f, w - 90, 1).get(0),
                            x + 38, fy2 + 18, sel ? onText() : th.text, 13.5f);
                    if (insd) hits.add(new Hit(x + 24, fy2, w - 48, 36, () -> picked = fn));
                    fy2 += 40;
                }
                g.method_44380();
                bottomY += lh + 10;
            }
            // The confirm button sits below the list in function mode, or straight below the input
            // in command mode.
            textButton(g, "pp-ok", x + 24, bottomY, w - 48, 46, "Добавить", true, this::apply);
        }
        Gfx.popPose(g, tk);
    }

    /**
     * Command mode needs non-blank text and function mode needs a picked function; otherwise an
     * error toast shows and the form stays open. On success the form collapses but the popup
     * remains on the same key.
     */
    private void apply() {
        if (command) {
            if (text.isBlank()) { Toasts.show("Введите команду или текст", Toasts.Kind.ERROR); return; }
            MacroBinds.add(selected, text);
        } else {
            if (picked == null) { Toasts.show("Выберите функцию", Toasts.Kind.ERROR); return; }
            assign(picked.key, selected);
        }
        Toasts.show("Назначено на " + KeyNames.name(selected), Toasts.Kind.SUCCESS);
        adding = false; text = ""; picked = null;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean dbl) {
        // While quick mode waits, a left click first tries the popup's own controls, such as
        // close; a left click elsewhere or any other button binds that mouse button.
        if (quick && selected < 0 && !closing) {
            if (click.method_74245() == 0) {
                double lx = click.comp_4798() / s, ly = click.comp_4799() / s;
                for (Hit hit : hits)
                    if (hit.inside(lx, ly)) { hit.click().run(); return true; }
            }
            selected = KeyInput.MOUSE_BASE + click.method_74245();
            adding = true;
            return true;
        }
        return super.method_25402(click, dbl);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // The wheel scrolls the function list when a key is selected, else the main list, one row
        // height per notch.
        if (selected >= 0) funScroll -= (float) v * 40;
        else listScroll -= (float) v * 58;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int k = input.comp_4795();
        skipChar = false;
        if (quick && selected < 0) {
            // Escape (256) cancels quick mode; any other key becomes the selected code and opens
            // the add form.
            if (k == 256) closing = true;
            else { selected = k; adding = true; skipChar = true; }
            return true;
        }
        if (selected >= 0) {
            if (k == 256) {
                closing = true;
            } else if (adding) {
                // TextKeys gets a getter, a clear action and an append action; appending turns
                // newlines into spaces and cuts the result to 200 characters. A handled key stops
                // here.
                if (TextKeys.handle(k, input.method_74240(), () -> text, () -> text = "",
                        value -> text = (text + value.replace("\n", " "))
                                .substring(0, Math.min(200, text.length() + value.length())))) return true;
                // Enter (257) submits the form; Backspace (259) removes the last character.
                if (k == 257) apply();
                else if (k == 259) {
                    TextKeys.beforeEdit(() -> text = "");
                    if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
                }
            }
            // Every key is consumed while the popup is open, so the base screen never receives it.
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 chars) {
        // Typed characters count only once the popup is past 0.6 of its animation. The character
        // from the key that quick mode just captured is dropped, so it is not typed into the field.
        if (skipChar) { skipChar = false; return true; }
        if (selected >= 0 && adding && popT > 0.6f && text.length() < 200) {
            TextKeys.beforeEdit(() -> text = "");
            text += chars.method_74226();
            return true;
        }
        return super.method_25400(chars);
    }

    /**
     * A display label paired with the key setting it edits.
     */
    private record Function(String name, Setting.Key key) {
    }

    /**
     * One bind row: the key or mouse code, label, kind text and the action that removes it.
     */
    private record Bound(int code, String name, String kind, Runnable remove) {
    }
}
