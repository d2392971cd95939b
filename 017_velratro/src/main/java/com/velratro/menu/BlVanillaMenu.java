package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.mixin.SliderAccessor;
import com.velratro.module.Optimization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2588;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_350;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_446;
import net.minecraft.class_4667;
import net.minecraft.class_5676;
import net.minecraft.class_7842;

/**
 * Universal re-skin: hosts any vanilla screen and re-renders it in Velratro style,
 * while borrowing the real vanilla widgets' {@code x/y/width/active/message} as data.
 * Presses are forwarded to the real widgets, so the vanilla handlers still run.
 * Options screens are shown as grouped sections; the pause menu is rebuilt as a
 * panel with large buttons and icon tiles.
 */
public final class BlVanillaMenu extends MenuBase {

    /** Vanilla screen that should be shown as is instead of being re-skinned. */
    public static class_437 passthrough;

    private final class_437 vanilla;
    private final List<class_339> buttons = new ArrayList<>();
    /** Rows of widgets taken from vanilla scroll lists. */
    private final List<List<class_339>> listRows = new ArrayList<>();
    private float scroll, scrollNow;          // options page scroll (target / animated)
    /** Vanilla slider being dragged (null - none). */
    private class_357 activeSlider;
    private float sliderX, sliderW;

    public boolean isOptions() { return vanilla instanceof class_4667; }

    public BlVanillaMenu(class_437 vanilla) {
        super(vanilla.method_25440().getString(), null);
        this.vanilla = vanilla;
        // Options pages use a wider frame than other screens.
        fw = vanilla instanceof class_4667 ? 1060 : 760;
        fh = 740;
    }

    @Override public boolean method_25422() { return vanilla.method_25422(); }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Lay out the real vanilla screen at our size so its widgets can be read.
        vanilla.method_25423(field_22789, field_22790);
        collect();
        // If neither buttons nor list rows were found, the vanilla screen is opened directly.
        // passthrough marks it so it is shown as is.
        if (buttons.isEmpty() && listRows.isEmpty()) {
            // Nothing to re-skin: show the vanilla screen itself.
            passthrough = vanilla;
            field_22787.method_1507(vanilla);
        }
    }
    private void collect() {
        buttons.clear();
        listRows.clear();
        for (class_364 element : vanilla.method_25396()) {
            if (element instanceof class_350<?> list) {
                // Unwrap scroll lists: each entry becomes one row of its visible widgets.
                for (Object obj : list.method_25396()) {
                    if (obj instanceof class_4069 entry) {
                        List<class_339> row = new ArrayList<>();
                        // Hidden and managed widgets are left out of list rows. Rows with nothing
                        // left are skipped.
                        for (class_364 c : entry.method_25396()) if (c instanceof class_339 cw && cw.field_22764 && !managed(cw)) row.add(cw);
                        if (!row.isEmpty()) listRows.add(row);
                    }
                }
                continue;
            }
            if (element instanceof class_339 cw) {
                // class_7842 widgets are dropped from standalone buttons only. Inside list rows
                // they are kept, because header() reads them as section headings.
                if (cw.field_22764 && !(cw instanceof class_7842)) buttons.add(cw);
            }
        }
        // Pause menu: keep only the essential vanilla buttons.
        if (vanilla instanceof class_433) {
            // keyOf returns "" for non-translatable messages, which never appears in KEEP, so such
            // buttons are always removed here.
            buttons.removeIf(b -> !KEEP.contains(keyOf(b)));
        }
        // Reading order: by rows (y), then by x
        buttons.sort((a, b) -> a.method_46427() != b.method_46427()
                ? Integer.compare(a.method_46427(), b.method_46427()) : Integer.compare(a.method_46426(), b.method_46426()));
    }

    @Override protected class_437 vanillaScreen() { return vanilla; }
    /**
     * passthrough is set first so the vanilla screen is shown as is rather than re-skinned again.
     */
    @Override protected void switchToVanilla() { passthrough = vanilla; super.switchToVanilla(); }
    @Override protected boolean showSwitch() { return true; }

    @Override public void method_25419() {
        if (isOptions()) leaveSettings(); else close();
    }

    /** Closing the vanilla options screen makes it save its state. */
    @Override protected void commitPage() {
        // Closing the vanilla options screen happens only for options pages.
        if (isOptions()) vanilla.method_25419();
    }

    @Override public void method_25432() {
        super.method_25432();
        vanilla.method_25432();
    }

    @Override public void method_25393() {
        super.method_25393();
        vanilla.method_25393();
        // Vanilla may add or remove widgets while ticking - re-read them.
        collect();
    }

    /** Video options widget whose state is managed by {@link Optimization}. */
    private boolean managed(class_339 w) {
        if (!(vanilla instanceof class_446)) return false;
        String label = w.method_25369().getString();
        for (String key : Optimization.MANAGED_KEYS) {
            // A label matches either the plain translated name or the "Name: value" form.
            String name = class_1074.method_4662(key, new Object[0]);
            if (label.equals(name) || label.startsWith(name + ":")) return true;
        }
        return false;
    }

    /** I18n key of the widget message - a stable identifier independent of the language. */
    private static String keyOf(class_339 w) {
        // Only translatable messages have a key. Everything else yields "", which matches no key.
        return w.method_25369().method_10851() instanceof class_2588 t
                ? t.method_11022() : "";
    }

    /** Confirmation before leaving: "disconnect" and "return to menu" ask first.
     *  Everything else passes straight through. */
    private void pressAsk(class_339 w, float x, float width) {
        String k = keyOf(w);
        if (k.equals("menu.disconnect") || k.equals("menu.returnToMenu")) {
            confirm("Отключиться?",
                "Вы выйдете из игры на этом сервере или из этого мира. Несохранённое может пропасть.",
                "Отключиться", () -> press(w, x, width));
        } else press(w, x, width);
    }

    /** Press: a synthetic click on the real vanilla widget. For sliders the click lands at
     *  the cursor's relative position within the drawn cell. */
    private void press(class_339 w, float x, float width) {
        // Inactive widgets are never clicked, even when a hit area was registered for them.
        if (!w.field_22763) return;
        // Slider clicks land at the cursor's share of the drawn cell, clamped to 1..width-1 inside
        // the widget. For a slider at x=100, 200 wide, with the cursor a quarter into the cell, vx
        // = 100 + 50 = 150. Other widgets are clicked 1px inside their left edge. The y is always
        // the widget's vertical middle.
        double vx = (w instanceof class_357)
                ? w.method_46426() + Math.max(1.0, Math.min(w.method_25368() - 1, (mx - x) / width * w.method_25368()))
                : w.method_46426() + 1;
        w.method_25402(new class_11909(vx, w.method_46427() + w.method_25364() / 2.0,
                new class_11910(0, 0)), false);
        // Options screens: persist the changed option right away.
        if (vanilla instanceof class_4667) {
            field_22787.field_1690.method_1640();
        }
    }

    private void close() {
        // Closes only if the vanilla screen itself allows closing.
        if (vanilla.method_25422()) vanilla.method_25419();
    }

    @Override
    protected void draw(class_332 ctx) {
        if (isOptions()) { drawOptions(ctx); return; }
        if (vanilla instanceof class_433) { drawPause(ctx); return; }
        // Widgets sharing the same y form one row.
        List<List<class_339>> rows = new ArrayList<>();
        // MIN_VALUE cannot equal a real y, so the first button always opens a row. Grouping by
        // equal y only works because collect() sorts by y first.
        int rowY = Integer.MIN_VALUE;
        for (class_339 b : buttons) {
            if (b.method_46427() != rowY) { rows.add(new ArrayList<>()); rowY = b.method_46427(); }
            rows.get(rows.size() - 1).add(b);
        }
        float bh = 58, gap = 12;
        // The frame height follows the row count: 97 + rows × 70 + 12, so 3 rows give 319.
        fh = (int) (97 + rows.size() * (bh + gap) + 12);
        fy = (sh - fh) / 2f;
        frameClosable = vanilla.method_25422();
        String title = vanilla.method_25440().getString();
        float y = frame(ctx, fx, fy, fw, fh, title.isEmpty() ? "Меню" : title,
                vanilla.method_25422() ? this::close : () -> {}, "vm") + 28;
        float left = fx + 32;
        float width = fw - 64;
        int ri = 0;
        for (List<class_339> row : rows) {
            // Cells share the width minus 14px gaps. With width 696 and three buttons, each cell
            // is (696 - 28) / 3 ≈ 222.7.
            float cw = (width - (row.size() - 1) * 14) / row.size();
            for (int ci = 0; ci < row.size(); ci++) {
                class_339 b = row.get(ci);
                float cx = left + ci * (cw + 14);
                float a = appear(ri); float t = begin(ctx, a, cx + cw / 2f, y + bh / 2f);
                actionButton(ctx, "vm" + ri + "_" + ci, cx, y, cw, bh, b.method_25369().getString(), null,
                        ri == 0, b.field_22763, () -> pressAsk(b, cx, cw));
                end(ctx, a, t);
            }
            y += bh + gap;
            ri++;
        }
    }
    // === pause menu rebuild ==========================================
    // The Keys tile leads to our own {@link BindManagerScreen}.

    /** vanilla pause widgets by their translation keys. */
    private static final Set<String> KEEP = Set.of("menu.returnToGame", "menu.options",
            "menu.disconnect", "menu.returnToMenu");

    private class_339 pauseButton(String... keys) {
        // Returns the first widget in buttons order that matches any of the keys, or null when
        // none does. Every caller checks for null before drawing.
        for (var w : buttons) for (String k : keys) if (keyOf(w).equals(k)) return w;
        return null;
    }

    private void drawPause(class_332 ctx) {
        float pw = 560, ph = 400;
        float px = (sw - pw) / 2f, py = (sh - ph) / 2f;

        Gfx.glow(ctx, px, py, pw, ph, 20, glowColor(), 0.25f);
        Gfx.box(ctx, px, py, pw, ph, 20, (th.panel & 0xffffff) | 0xf6000000, th.window);

        Gfx.text(ctx, Gfx.Face.BOLD, "Пауза", px + 28, py + 43, th.text, 24);
        // A non-null method_1576 shows the single-player label. Otherwise the field_3752 of
        // method_1558 is shown, with a generic network label when that is null.
        String sub = field_22787.method_1576() != null
                ? "Одиночная игра"
                : field_22787.method_1558() != null
                ? field_22787.method_1558().field_3752 : "Сетевая игра";
        Gfx.text(ctx, Gfx.Face.REGULAR, sub, px + pw - 28 - Gfx.width(Gfx.Face.REGULAR, sub, 14), py + 43, th.muted, 14);

        float ix = px + 24, iw = pw - 48;

        // BIG primary - "Return to game"
        var backBtn = pauseButton("menu.returnToGame");
        float a0 = appear(0); float t0 = begin(ctx, a0, px + pw / 2f, py + 120);
        if (backBtn != null) actionButton(ctx, "p-back", ix, py + 84, iw, 70, "Вернуться в игру",
                null, true, backBtn.field_22763, () -> press(backBtn, ix, iw));
        end(ctx, a0, t0);

        // 3 tiles: Settings / Keys (our page) / Inventories
        float tw = (iw - 28) / 3f;
        float a1 = appear(1); float t1 = begin(ctx, a1, px + pw / 2f, py + 230);
        var settings = pauseButton("menu.options");
        // Without an options button the settings tile is skipped, and the other tiles keep their
        // slots.
        if (settings != null) tile(ctx, "p-options", ix, py + 170, tw, "Настройки",
                "Графика, звук, чат", "gear", () -> press(settings, ix, tw));
        tile(ctx, "p-keys", ix + (tw + 14), py + 170, tw, "Клавиши", "Команды и функции", "keys",
                () -> go(new BindManagerScreen(this)));
        tile(ctx, "p-inv", ix + (tw + 14) * 2, py + 170, tw, "Инвентари", "Друзья и группа", "users",
                () -> go(new PeerInventoryScreen(this)));
        end(ctx, a1, t1);

        Gfx.fillRect(ctx, ix, py + 304, iw, 1, th.border);

        // BIG secondary: disconnect/save-and-leave - at the bottom
        var leave = pauseButton("menu.disconnect", "menu.returnToMenu");
        float a2 = appear(2); float t2 = begin(ctx, a2, px + pw / 2f, py + 348);
        if (leave != null) actionButton(ctx, "p-leave", ix, py + 322, iw, 54,
                field_22787.method_1576() != null
                        ? "Сохранить и выйти" : "Отключиться", "exit", false, leave.field_22763,
                () -> pressAsk(leave, ix, iw));
        end(ctx, a2, t2);
    }

    private void tile(class_332 ctx, String id, float x, float y, float w,
                      String title, String sub, String icon, Runnable act) {
        boolean h = mx >= x && mx < x + w && my >= y && my < y + 118;
        float p = hover(id, h);
        Gfx.glow(ctx, x, y, w, 118, 14, glowColor(), p * glow() * 0.7f);
        Gfx.box(ctx, x, y, w, 118, 14, Gfx.lerp(th.control, th.selected, p),
                Gfx.lerp(th.border, borderHi(), p));
        Gfx.image(ctx, icon, x + 20, y + 20, 28, th.text);
        Gfx.text(ctx, Gfx.Face.BOLD, title, x + 20, y + 76, th.text, 17);
        Gfx.text(ctx, Gfx.Face.REGULAR, sub, x + 20, y + 99, th.muted, 13);
        hits.add(new Hit(x, y, w, 118, act));
    }
    // === Universal options screen ===========================================

    /** Group: heading + rows of widgets (one or two per row). */
    private record Block(String title, List<List<class_339>> rows) {}

    /**
     * Each entry lists the screen class-name prefix, then the heading, then translation keys. A
     * key may sit in groups of different screens, because only entries whose prefix matches the
     * current screen are consulted.
     */
    private static final String[][] GROUPS = {
            // screen class prefix, heading, [vanilla translation keys]
            {"Sound", "Громкость", "soundCategory.master", "soundCategory.music", "soundCategory.record",
                    "soundCategory.weather", "soundCategory.block", "soundCategory.hostile",
                    "soundCategory.neutral", "soundCategory.player", "soundCategory.ambient",
                    "soundCategory.voice", "soundCategory.ui"},
            {"Sound", "Устройство и субтитры", "options.audioDevice", "options.showSubtitles",
                    "options.directionalAudio"},
            {"Sound", "Музыка", "options.music_frequency", "options.musicToast"},
            {"Controls", "Мышь и клавиши", "options.mouse_settings", "controls.keybinds"},
            {"Controls", "Удержание или переключение", "key.sneak", "key.sprint", "key.attack", "key.use"},
            {"Controls", "Движение и инвентарь", "options.autoJump", "options.sprintWindow",
                    "options.operatorItemsTab"},
            {"Mouse", "Скорость", "options.sensitivity", "options.mouseWheelSensitivity",
                    "options.discrete_mouse_scroll"},
            {"Mouse", "Направление", "options.invertMouseX", "options.invertMouseY"},
            {"Mouse", "Ввод", "options.touchscreen", "options.rawMouseInput", "options.allowCursorChanges"},
            {"Chat", "Сообщения", "options.chat.visibility", "options.chat.color", "options.chat.links",
                    "options.chat.links.prompt", "options.chat.delay_instant", "options.chat.delay"},
            {"Chat", "Размер и вид", "options.chat.opacity", "options.accessibility.text_background_opacity",
                    "options.chat.scale", "options.chat.line_spacing", "options.chat.width",
                    "options.chat.height.focused", "options.chat.height.unfocused"},
            {"Chat", "Конфиденциальность", "options.hideMatchedNames", "options.reducedDebugInfo",
                    "options.onlyShowSecureChat", "options.chat.drafts", "options.autoSuggestCommands",
                    "options.narrator"},
            {"Accessibility", "Озвучка и управление", "options.narrator", "options.showSubtitles",
                    "controls.title", "options.autoJump"},
            {"Accessibility", "Текст и контраст", "options.accessibility.high_contrast",
                    "options.accessibility.menu_background_blurriness",
                    "options.accessibility.text_background_opacity", "options.accessibility.text_background",
                    "options.chat.opacity", "options.chat.line_spacing", "options.chat.delay_instant",
                    "options.notifications.display_time"},
            {"Accessibility", "Движение и эффекты", "options.viewBobbing", "options.screenEffectScale",
                    "options.fovEffectScale", "options.darknessEffectScale", "options.damageTiltStrength",
                    "options.glintSpeed", "options.glintStrength"},
    };

    /** The vanilla screen's kind, from its title's translation key (class names are intermediary at run time). */
    private String kind() {
        String key = vanilla.method_25440().method_10851() instanceof class_2588 t ? t.method_11022() : "";
        return switch (key) {
            case "options.videoTitle" -> "Video";
            case "options.sounds.title" -> "Sound";
            case "controls.title" -> "Controls";
            case "options.mouse_settings.title" -> "Mouse";
            case "options.chat.title" -> "Chat";
            case "options.accessibility.title" -> "Accessibility";
            case "options.skinCustomisation.title" -> "Skin";
            case "options.online.title" -> "Online";
            default -> "";
        };
    }

    /** Section id of the settings page, by the vanilla screen's kind. */
    private String sectionId() {
        String c = kind();
        return c.startsWith("Video") ? "video" : c.startsWith("Sound") ? "sound"
                : c.startsWith("Controls") ? "controls" : c.startsWith("Mouse") ? "mouse"
                : c.startsWith("Chat") ? "chat" : c.startsWith("Accessibility") ? "access"
                : c.startsWith("Skin") ? "skin" : c.startsWith("Online") ? "online" : "";
    }

    private void drawOptions(class_332 ctx) {
        var r = shell(ctx, sectionId(), vanilla.method_25440().getString());
        float left = r[0], top = r[1], w = r[2], bottom = r[3];

        // List rows plus standalone buttons go into the grouped boxes; when there is a list,
        // the buttons on the lowest row are pinned at the bottom instead.
        var _listBoxes = new ArrayList<List<class_339>>(listRows);
        var singles = new ArrayList<class_339>();
        int lastY = buttons.stream().mapToInt(class_339::method_46427).max().orElse(0);
        for (var b : buttons) {
            // The Done button is never shown here. Leaving goes through method_25419 instead.
            if (keyOf(b).equals("gui.done")) continue;
            // With a list present, buttons at the lowest y go to the pinned action row. Without a
            // list, every button becomes its own grouped row. lastY falls back to 0 when there are
            // no buttons.
            if (!listRows.isEmpty() && b.method_46427() >= lastY) singles.add(b);
            else _listBoxes.add(List.of(b));
        }

        List<Block> blocks = blocks(_listBoxes);
        if (vanilla instanceof class_446)
            singles.removeIf(this::managed);
        final float ROW = 56, LBL = 28, GAP = 22, PAD = 2;
        // The pinned row takes 48px plus a 14px gap from the grid.
        float gridBottom = singles.isEmpty() ? bottom : bottom - (48 + 14);
        // Scrollable content height and scroll limit.
        float contentH = 0;
        for (var bl : blocks) contentH += LBL + bl.rows().size() * ROW + GAP;
        float view = gridBottom - top;
        // Clamps scroll to 0..contentH-view, which also applies the upper limit the wheel handler
        // leaves open. With contentH=900 and view=600 the limit is 300; with content shorter than
        // the view it is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - view)));
        // Eases toward the target by dt*14 of the remaining distance per frame, capped at 1. At
        // dt=1/60 that is about 23% per frame.
        scrollNow = anims() ? scrollNow + (scroll - scrollNow) * Math.min(1f, dt * 14) : scroll;

        // Clip the grid; hits of rows outside the visible area are dropped.
        Gfx.scissor(ctx, left - 6, top, w + 12, gridBottom - top);
        float y = top - scrollNow;
        for (int bi = 0; bi < blocks.size(); bi++) {
            Block blk = blocks.get(bi);
            float bh = blk.rows().size() * ROW;
            // Blocks entirely outside the viewport are not drawn, but y still advances by their
            // full height so the blocks after them keep their positions.
            if (y + LBL + bh <= top || y >= gridBottom) { y += LBL + bh + GAP; continue; }
            // The appear index is capped at 5, so blocks past the sixth share one step.
            float a = appear(Math.min(bi, 5)); float blkT = begin(ctx, a, left + w / 2f, y + LBL + bh / 2f);
            Gfx.text(ctx, Gfx.Face.BOLD, blk.title(), left + PAD, y + 10, th.muted, 13);
            float by = y + LBL;
            Gfx.box(ctx, left, by, w, bh, 14, th.control, th.border);
            for (int ri = 0; ri < blk.rows().size(); ri++) {
                var cells = blk.rows().get(ri);
                float ry = by + ri * ROW;
                if (ri > 0) Gfx.fillRect(ctx, left + 16, ry, w - 32, 1, th.border);
                // A row is clickable only if its midpoint lies inside the clipped viewport. The
                // hits optionCell adds for other rows are rolled back to the saved mark, so clicks
                // outside the clip never reach a hidden row.
                boolean rowOn = ry + ROW / 2 > top && ry + ROW / 2 < gridBottom;
                // A single cell spans the full width. Two cells split it in half.
                float cw = cells.size() == 1 ? w : w / 2f;
                for (int ci = 0; ci < cells.size(); ci++) {
                    int mark = hits.size();
                    optionCell(ctx, "o" + bi + "_" + ri + "_" + ci, cells.get(ci),
                            left + ci * cw, ry, cw, ROW);
                    if (!rowOn) while (hits.size() > mark) hits.remove(hits.size() - 1);
                }
                if (cells.size() == 2) Gfx.fillRect(ctx, left + cw, ry + 10, 1, ROW - 20, th.border);
            }
            end(ctx, a, blkT); y += LBL + bh + GAP;
        }
        ctx.method_44380();
        // scrollbar
        if (contentH > view) {
            // The thumb length is view²/contentH, at least 40. With view=600 and contentH=900 that
            // gives 400, and its travel is the remaining 200px.
            float tab = Math.max(40, view * view / contentH);
            float ty = top + (view - tab) * scrollNow / (contentH - view);
            Gfx.rrect(ctx, left + w + 8, ty, 4, tab, 2, Gfx.a(th.text, 0.25f));
        }
        // pinned action row
        for (int i = 0; i < singles.size(); i++) {
            var w2 = singles.get(i);
            float bw = 300, bx = left + i * (bw + 14);
            actionButton(ctx, "of" + i, bx, bottom - 48, bw, 46, w2.method_25369().getString(),
                    null, false, w2.field_22763, () -> pressAsk(w2, bx, bw));
        }
    }

    /** A row holding a single text widget is a section heading. */
    private static boolean header(List<class_339> list) {
        return list.size() == 1 && list.get(0) instanceof class_7842;
    }

    /** Groups widgets into blocks: under the last heading row, else by matching
     *  translated {@link #GROUPS} prefixes; sliders and other widgets are paired per row. */
    private List<Block> blocks(List<List<class_339>> listRows) {
        String cls = kind();
        Map<String, Block> map = new LinkedHashMap<>();
        // Blocks are seeded in GROUPS order for this screen, and LinkedHashMap keeps that order.
        // Sections therefore appear in table order whatever order the widgets come in, and
        // fallback blocks follow after them.
        for (String[] g : GROUPS) if (cls.startsWith(g[0])) map.put(g[1], new Block(g[1], new ArrayList<>()));
        String cur = null;
        List<List<class_339>> pending = new ArrayList<>();
        for (List<class_339> row : listRows) {
            // A heading row only sets the group for the rows after it. It is never added as a row
            // itself.
            if (header(row)) { cur = row.get(0).method_25369().getString(); continue; }
            for (var w : row) {
                // No heading: pick the group whose translated prefix matches the message best.
                String instance = cur;
                if (instance == null) {
                    String msg = w.method_25369().getString(); int bestLen = 0;
                    for (String[] g : GROUPS) if (cls.startsWith(g[0]))
                        for (int i = 2; i < g.length; i++) {
                            String pfx = class_1074.method_4662(g[i], new Object[0]);
                            // The longest matching translated prefix wins, so a more specific key
                            // beats a shorter one that also matches.
                            if (pfx.length() > bestLen && msg.startsWith(pfx)) { bestLen = pfx.length(); instance = g[1]; }
                        }
                }
                if (instance == null) instance = cls.startsWith("Skin") ? "Части скина"
                        : cls.startsWith("Online") ? "Сетевые функции" : "Дополнительно";
                Block b = map.computeIfAbsent(instance, k -> new Block(k, new ArrayList<>()));
                // Two widgets of the same kind (slider / non-slider) share a row.
                var last = b.rows().isEmpty() ? null : b.rows().get(b.rows().size() - 1);
                boolean slider = w instanceof class_357;
                // A widget joins the previous row only when that row holds exactly one widget and
                // both are sliders or both are not. Rows therefore never exceed two cells.
                if (last != null && last.size() <= 1
                        && slider == (last.get(0) instanceof class_357)) {
                    last.add(w);
                } else {
                    var nr = new ArrayList<class_339>();
                    nr.add(w);
                    b.rows().add(nr);
                }
            }
        }
        List<Block> out = new ArrayList<>(map.values());
        // Seeded groups that received no widgets are dropped so no empty boxes are drawn.
        out.removeIf(bl -> bl.rows().isEmpty());
        return out;
    }

    // Options cell: label on the left, value on the right ("Name: value" messages are split).
    private void optionCell(class_332 ctx, String id,
                            class_339 widget, float x, float y, float w, float h) {
        String msg = widget.method_25369().getString();
        String name = msg, value = "";
        // sep > 0 leaves a message that starts with ": " unsplit.
        int sep = msg.indexOf(": ");
        if (sep > 0) { name = msg.substring(0, sep); value = msg.substring(sep + 2); }
        name = name.replaceAll("[.…]+$", "");   // strip trailing dots/ellipsis
        float p = hover(id, widget.field_22763 && mx >= x && mx < x + w && my >= y && my < y + h);
        if (p > 0.01f) Gfx.rrect(ctx, x + 4, y + 4, w - 8, h - 8, 10, Gfx.a(th.selected, p));
        int col = widget.field_22763 ? th.text : th.muted;
        if (widget instanceof class_357 sl) {
            // Slider: name top left, value top right, track with knob at the bottom.
            float vw = Gfx.width(Gfx.Face.MEDIUM, value, 13);
            float prog = (float) num(sl);
            // The name is cut to one line, leaving room for the value text plus 52px.
            Gfx.text(ctx, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, name, 14, w - vw - 52, 1).get(0), x + 18, y + 19, col, 14);
            Gfx.text(ctx, Gfx.Face.MEDIUM, value, x + w - 18 - vw, y + 19, th.muted, 13);
            float tx = x + 18, ty = y + h - 18, tw = w - 36;
            Gfx.rrect(ctx, tx, ty, tw, 4, 2, th.track);
            Gfx.rrect(ctx, tx, ty, tw * prog, 4, 2, onColor());
            // The knob moves over tw-12, so the 12px knob stays within the track at 0 and 1.
            Gfx.rrect(ctx, tx + (tw - 12) * prog, ty - 4, 12, 12, 6, 0xff000000 | th.text);
            // Pressing starts a drag; mouse drags are then forwarded to the vanilla slider.
            hits.add(new Hit(x, y, w, h, () -> {
                // The cell is stored so that later drags reuse the same mapping as this press.
                if (!sl.field_22763) return;
                activeSlider = sl;
                sliderX = x; sliderW = w;
                pressAsk(widget, x, w);
            }));
            return;
        }
        float r = x + w - 18, tx = w - 36;
        if (widget instanceof class_5676<?> cyc
                && cyc.method_32603() instanceof Boolean bv) {
            Gfx.rrect(ctx, r - 42, y + h / 2f - 12, 42, 24, 12, bv ? onColor() : th.track);
            Gfx.rrect(ctx, r - 42 + (bv ? 21 : 3), y + h / 2f - 9, 18, 18, 9, bv ? onText() : th.knobOff);
            tx = w - 36 - 56;
        } else if (!value.isEmpty()) {
            value = Gfx.wrap(Gfx.Face.MEDIUM, value, 13, w * 0.5f, 1).get(0);   // long values are cut to half the cell
            float vw = Gfx.width(Gfx.Face.MEDIUM, value, 13) + 22;
            Gfx.box(ctx, r - vw, y + h / 2f - 15, vw, 30, 8, th.valueBg, th.valueBorder);
            Gfx.text(ctx, Gfx.Face.MEDIUM, value, r - vw + 11, y + h / 2f, col, 13);
            tx = w - 36 - (vw + 12);
        } else {
            // Action button without a value: chevron.
            Gfx.text(ctx, Gfx.Face.BOLD, ">", r - 10, y + h / 2f, th.muted, 15);
            tx = w - 36 - 28;
        }
        Gfx.text(ctx, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, name, 14, tx, 1).get(0), x + 18, y + h / 2f, col, 14);
        if (widget.field_22763) hits.add(new Hit(x, y, w, h, () -> pressAsk(widget, x, w)));
    }

    /** Slider value in 0..1, read through the accessor since the field is protected. */
    private static double num(class_357 sl) {
        // The value is clamped to 0..1 so the track fill and knob stay inside the track.
        return Math.max(0.0, Math.min(1.0, ((SliderAccessor) sl).velratro$getValue()));
    }

    @Override public boolean method_25403(class_11909 click, double dx, double dy) {
        // Drag a vanilla slider: same mapping as press() (cursor share of the cell,
        // clamped to 1..w-1) so the value matches a direct click.
        if (activeSlider != null && click.method_74245() == 0) {
            // Dragging maps the cursor exactly as press() does, using the cell saved at press time
            // (sliderX/sliderW), so the value under the cursor matches a direct click. Only button
            // 0 drags the slider; other buttons fall through to the base handler.
            double fx = click.comp_4798() / s;   // frame is scaled: convert raw cursor to frame space
            double vx = activeSlider.method_46426() + Math.max(1.0, Math.min(
                    activeSlider.method_25368() - 1, (fx - sliderX) / sliderW * activeSlider.method_25368()));
            var forged = new class_11909(vx, activeSlider.method_46427() + activeSlider.method_25364() / 2.0,
                    new class_11910(0, click.comp_4797()));
            activeSlider.method_25403(forged, dx, dy);
            // The options are saved on every drag event, not only on release.
            field_22787.field_1690.method_1640();
            return true;
        }
        return super.method_25403(click, dx, dy);
    }

    @Override public boolean method_25406(class_11909 click) {
        if (activeSlider != null) {
            // The release is forwarded at the slider's own top-left corner. activeSlider is then
            // cleared, so later drags go back to the base handler.
            var click2 = new class_11909(activeSlider.method_46426(),
                    activeSlider.method_46427(),
                    new class_11910(0, click.comp_4797()));
            activeSlider.method_25357(click2);
            activeSlider = null;
            field_22787.field_1690.method_1640();
            return true;
        }
        return super.method_25406(click);
    }

    @Override public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // 70px per wheel step. Only the lower bound is applied here; drawOptions clamps the upper
        // one.
        if (isOptions()) { scroll = Math.max(0, scroll - (float) vertical * 70); return true; }
        return super.method_25401(mx, my, horizontal, vertical);
    }
}
