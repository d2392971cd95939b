package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.config.GuiSettings;
import com.velratro.gui.Gfx;
import com.velratro.module.KeyBinds;
import com.velratro.module.KeyInput;
import com.velratro.module.KeyNames;
import com.velratro.module.ModuleManager;
import com.velratro.module.Setting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_6599;

import org.lwjgl.glfw.GLFW;

/** Full key manager: one list with search. */
public final class KeybindScreen extends MenuBase {
    /**
     * def is the default key, and -2 marks entries without one. game is true only for KeyBinds
     * settings, which are grouped under the Minecraft heading.
     */
    private record Entry(String name, Setting.Key key, int def, boolean game) {}
    private final boolean inSettings;
    private final List<Entry> entries = new ArrayList<>();
    private Setting.Key listening;
    private int pendingModifier; // modifier being held by the user while capturing a combination
    private String query = "";
    private float scroll;

    public KeybindScreen(class_437 parent) {
        this(parent, false);
    }

    public KeybindScreen(class_437 parent, boolean inSettings) {
        super("Менеджер клавиш", parent);
        this.inSettings = inSettings;
        fw = 760;
        fh = 780;
        entries.add(new Entry("Меню velratro", GuiSettings.menuKey, 344, false));
        for (Setting setting : KeyBinds.INSTANCE.settings)
            if (setting instanceof Setting.Key key) entries.add(new Entry(key.name, key, -2, true));
        for (com.velratro.module.Module module : ModuleManager.MODULES) {
            // KeyBinds settings were already added above, so skipping the module avoids
            // duplicates.
            if (module instanceof KeyBinds) continue;
            // Modules with a page, always on or hidden get no row of their own, but their other
            // key settings are still listed.
            if (module.page == null && !module.alwaysOn && !module.hidden)
                entries.add(new Entry(module.name, module.keybind, module.defaultKey, false));
            for (Setting setting : module.settings)
                if (setting instanceof Setting.Key key && setting != module.keybind)
                    entries.add(new Entry(module.name + ": " + setting.name, key, -2, false));
        }
    }

    @Override
    public void method_25419() {
        // In settings mode, closing goes through leaveSettings instead of the normal close.
        if (inSettings) this.leaveSettings();
        else super.method_25419();
    }

    @Override
    protected class_437 vanillaScreen() {
        return inSettings ? new class_6599(this.parent, this.field_22787.field_1690) : null;
    }

    private record Line(String title, Entry entry) {}

    private List<Line> lines() {
        String needle = query.toLowerCase(Locale.ROOT);
        List<Line> result = new ArrayList<>();
        // The Minecraft group comes first, then velratro. A group with no matches gets no heading.
        for (boolean game : new boolean[]{true, false}) {
            List<Entry> group = new ArrayList<>();
            for (Entry entry : entries) {
                if (entry.game != game) continue;
                // A blank query keeps every entry. Otherwise an entry matches by name or by its
                // current key name, case-insensitive.
                if (!needle.isBlank() && !entry.name.toLowerCase(Locale.ROOT).contains(needle)
                        && !KeyNames.name(entry.key.key).toLowerCase(Locale.ROOT).contains(needle)) continue;
                group.add(entry);
            }
            if (group.isEmpty()) continue;
            // List.sort is stable, so this only moves unbound entries (key < 0) to the end and
            // keeps the rest in insertion order.
            group.sort(Comparator.comparingInt(entry -> entry.key.key < 0 ? 1 : 0));
            result.add(new Line(game ? "Клавиши Minecraft" : "Функции velratro", null));
            for (Entry entry : group) result.add(new Line(null, entry));
        }
        return result;
    }

    @Override
    protected void draw(class_332 g) {
        float cx, cy, cw, bottom;
        if (inSettings) {
            float[] shell = this.shell(g, "keys", "Клавиши");
            cx = shell[0];
            cy = shell[1];
            cw = shell[2];
            bottom = shell[3];
        } else {
            cy = this.frame(g, fx, fy, fw, fh, "Менеджер клавиш", this::back, "kb") + 16;
            cx = fx + 28;
            cw = fw - 56;
            bottom = fy + fh - 20;
        }
        Gfx.box(g, cx, cy, cw, 46, 10, th.control, th.border);
        Gfx.image(g, "search", cx + 14, cy + 13, 20, th.muted);
        Gfx.text(g, Gfx.Face.REGULAR, query.isEmpty() ? "Поиск по названию или клавише" : query, cx + 46, cy + 23,
                query.isEmpty() ? th.muted : th.text, 15);

        float top = cy + 60;
        float rowH = 52, headerH = 36;
        List<Line> lines = this.lines();
        float full = 0;
        for (Line line : lines) full += line.entry == null ? headerH : rowH;
        scroll = Math.max(0, Math.min(Math.max(0, full - (bottom - top)), scroll));
        Gfx.scissor(g, cx - 4, top, cw + 8, bottom - top);
        float ry = top - scroll;
        for (int index = 0; index < lines.size(); index++) {
            Line line = lines.get(index);
            float height = line.entry == null ? headerH : rowH;
            // Only lines overlapping the viewport are drawn. full still counts every line, so the
            // scroll limit stays correct.
            if (ry + height >= top && ry <= bottom) {
                if (line.entry == null) {
                    Gfx.text(g, Gfx.Face.BOLD, line.title, cx + 2, ry + 18, th.muted, 13);
                } else {
                    keyRow(g, index, line.entry, cx, ry, cw, rowH - 6, my > top && my < bottom);
                }
            }
            ry += height;
        }
        g.method_44380();
    }

    private void keyRow(class_332 g, int index, Entry entry, float x, float y, float width, float height, boolean hoveredRow) {
        float hover = this.hover("kb" + index, hoveredRow && mx >= x && mx < x + width && my >= y && my < y + height);
        Gfx.box(g, x, y, width, height, 10, Gfx.lerp(th.control, th.selected, hover),
                Gfx.lerp(th.border, listening == entry.key ? acc() : borderHi(), listening == entry.key ? 1 : hover));
        Gfx.text(g, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, entry.name, 14, width - 260, 1).get(0), x + 18, y + height / 2, th.text, 14);

        String value = listening == entry.key ? "Нажмите клавишу" : entry.key.key < 0 ? "Нет" : KeyNames.name(entry.key.key);
        // The label area is at least 90 px, with a 34 px trash zone to its right. Example: a 40 px
        // label gives max(90, 68) = 90.
        float valueW = Math.max(90, Gfx.width(Gfx.Face.MEDIUM, value, 13) + 28);
        float valueX = x + width - 12 - valueW - 34;
        float valueY = y + (height - 32) / 2;
        float bin = valueX + valueW;
        float binHover = this.hover("kbx" + index, hoveredRow && mx >= bin && mx < bin + 34 && my >= valueY && my < valueY + 32);
        Gfx.box(g, valueX, valueY, valueW + 34, 32, 8, th.valueBg,
                listening == entry.key ? acc() : Gfx.lerp(th.valueBorder, borderHi(), binHover));
        if (binHover > .01f) Gfx.rrect(g, bin + 1, valueY + 2, 31, 28, 6, Gfx.a(th.selected, binHover));
        Gfx.fillRect(g, bin, valueY + 6, 1, 20, th.valueBorder);
        Gfx.text(g, Gfx.Face.MEDIUM, value, valueX + (valueW - Gfx.width(Gfx.Face.MEDIUM, value, 13)) / 2, valueY + 16,
                entry.key.key < 0 ? th.muted : th.text, 13);
        Gfx.image(g, "trash", bin + 9, valueY + 8, 16, entry.key.key < 0 ? Gfx.a(th.muted, .45f) : th.text);

        if (hoveredRow) {
            // Clicking the row left of the trash zone starts capture. The trash zone unbinds with
            // -1.
            hits.add(new Hit(x, y, bin - x, height, () -> listening = entry.key));
            hits.add(new Hit(bin, valueY, 34, 32, () -> set(entry.key, -1)));
        }
    }

    private void set(Setting.Key key, int value) {
        Draft.set(key, value);
        for (com.velratro.module.Module module : ModuleManager.MODULES) if (module.settings.contains(key)) Draft.applyFor(module);
        // The menu key is also written directly instead of only through the draft.
        if (key == GuiSettings.menuKey) key.key = value;
        // Clears capture state, so the next click or key is handled normally.
        listening = null;
        pendingModifier = 0;
        BlConfig.save();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean two) {
        if (listening != null) {
            // Only Combo keys take a modifier: the first true check picks 340, 341 or 342. Value =
            // mod * 10000 + 1000 + button, so mod 341 with button 1 gives 3411001. The 1000 offset
            // keeps buttons apart from GLFW key codes, which stay below 1000.
            int mod = listening instanceof Setting.Combo ? click.method_74239() ? 340 : click.method_74240() ? 341
                    : click.method_74238() ? 342 : 0 : 0;
            set(listening, mod * KeyInput.COMBO + KeyInput.MOUSE_BASE + click.method_74245());
            return true;
        }
        return super.method_25402(click, two);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        scroll -= (float) vertical * 70;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (listening != null) {
            // Escape cancels capture and leaves the binding unchanged. Backspace and Delete
            // unbind.
            if (key == GLFW.GLFW_KEY_ESCAPE) listening = null;
            else if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) set(listening, -1);
            else if (listening instanceof Setting.Combo && key >= 340 && key <= 347) pendingModifier = key;
            else {
                // Same encoding as for the mouse but without the 1000 offset, so mod 341 with key
                // 65 gives 3410065.
                int mod = listening instanceof Setting.Combo ? event.method_74239() ? 340 : event.method_74240() ? 341
                        : event.method_74238() ? 342 : 0 : 0;
                set(listening, mod * KeyInput.COMBO + key);
            }
            return true;
        }
        // Backspace outside capture edits the search. Scroll resets because the list changed.
        if (key == GLFW.GLFW_KEY_BACKSPACE && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            scroll = 0;
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_16803(class_11908 event) {
        // Binds the remembered modifier alone when it is released before any other key.
        if (listening != null && pendingModifier != 0 && event.comp_4795() == pendingModifier) {
            set(listening, pendingModifier);
            return true;
        }
        return super.method_16803(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Typing is ignored during capture and once the query reaches 32 characters.
        if (listening != null || query.length() >= 32) return super.method_25400(event);
        query += event.method_74226();
        scroll = 0;
        return true;
    }
}
