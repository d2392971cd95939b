/*
 * Shows the worlds from field_22787.method_1586() as a list with the largest method_249 value
 * first, and lets the user play, delete, refresh or create worlds. reload() fetches the list
 * asynchronously and publishes it through the volatile levels and loading fields, which drawRow,
 * size and emptyText read while drawing. Row icons are loaded lazily from each world's icon file,
 * registered as textures and cached by method_248 key until method_25432 releases them all. The
 * inherited selected index is checked by cur() against the current list, so a list that shrank
 * after a reload cannot be indexed out of range.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_32;
import net.minecraft.class_332;
import net.minecraft.class_34;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_526;

public final class SinglePlayerScreen extends ListPage {

    /**
     * The callback replaces the whole list instead of changing it, so readers see either the old
     * or the new list; volatile makes the write visible to a reader on another thread.
     */
    private volatile List<class_34> levels = List.of();
    private volatile boolean loading = true;
    /**
     * Empty means no error; when set, emptyText shows it instead of the no-worlds message.
     */
    private String error = "";
    /**
     * Keyed by method_248. computeIfAbsent records no entry when the loader returns null, so a
     * world without a usable icon is looked up again on later draws.
     */
    private final Map<String, Icon> icons = new HashMap<>();
    private record Icon(class_2960 id, int w, int h) {}

    /**
     * Day.month.year hours:minutes in the system time zone, applied to the epoch-millisecond value
     * of method_249.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    public SinglePlayerScreen(class_437 parent) { super("Одиночная игра", parent); }

    @Override
    protected void method_25426() {
        super.method_25426();
        reload();
    }

    /**
     * Selection is reset to -1 before the list changes, so an old index never points at a
     * different world. Synchronous failures are caught below, and failures of the future are
     * caught by exceptionally.
     */
    private void reload() {
        loading = true;
        error = "";
        selected = -1;
        try {
            class_32 saves = field_22787.method_1586();
            var list = saves.method_235();
            // The callback sorts a copy by method_249 descending, so the largest timestamp comes
            // first. It stores the list before clearing loading, so the loading text never gives
            // way to a stale list.
            saves.method_43417(list).thenAccept(worlds -> {
                List<class_34> sorted = new ArrayList<>(worlds);
                sorted.sort(Comparator.comparingLong(class_34::method_249).reversed());
                levels = sorted;
                loading = false;
            }).exceptionally(ex -> {
                loading = false;
                error = "Не удалось прочитать список миров";
                return null;
            });
        } catch (Exception e) {
            loading = false;
            error = "Не удалось прочитать список миров";
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Each cached texture id is released through method_4615 before the map is cleared, so the
        // next open registers fresh textures.
        for (Icon i : icons.values()) field_22787.method_1531().method_4615(i.id());
        icons.clear();
    }

    @Override protected String pageTitle() { return "Одиночная игра"; }
    @Override protected int size() { return levels.size(); }

    private class_34 cur() {
        // Returns null for -1 (no selection) or for an index past the current list. play, delete,
        // row1 and row2 all check for null.
        return (selected >= 0 && selected < levels.size()) ? levels.get(selected) : null;
    }

    private Icon iconOf(class_34 w) {
        // On a miss, the icon file is read into an image and registered as a texture under a new
        // id. A missing file or any exception yields null, and the row then draws a letter tile.
        return icons.computeIfAbsent(w.method_248(), key -> {
            try {
                Path p = w.method_27020();
                if (p == null || !Files.isRegularFile(p)) return null;
                try (InputStream in = Files.newInputStream(p)) {
                    class_1011 img = class_1011.method_4309(in);
                    // The id mixes the absolute key hash with System.nanoTime, so a world loaded
                    // again after a release gets a distinct path.
                    class_2960 id = class_2960.method_60655("velratro",
                            "world/" + Math.abs(key.hashCode()) + "_" + System.nanoTime());
                    field_22787.method_1531().method_4616(id, new class_1043(() -> "velratro_world", img));
                    return new Icon(id, img.method_4307(), img.method_4323());
                }
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static String mode(class_34 w) {
        // The four known mode names map to Russian labels, and any other name passes through
        // unchanged; when method_257 is true, the hardcore label replaces all of them.
        String base = switch (w.method_247().method_8381()) {
            case "survival" -> "Выживание";
            case "creative" -> "Творческий";
            case "adventure" -> "Приключение";
            case "spectator" -> "Наблюдатель";
            default -> w.method_247().method_8381();
        };
        return w.method_257() ? "Хардкор" : base;
    }

    @Override
    protected void drawRow(class_332 g, int i, float x, float y, float w, float h, boolean hov, float p) {
        class_34 s = levels.get(i);
        Icon ic = iconOf(s);
        // The icon is an 84-unit square, 16 units from the row's left edge and centred vertically.
        // Text starts at 124, which leaves 24 units after the icon (16 + 84 = 100).
        float art = 84;
        float ax = x + 16, ay = y + (h - art) / 2, r = 14;
        if (ic != null) {
            Gfx.texture(g, ic.id(), ic.w(), ic.h(), ax, ay, art);
        } else {
            Gfx.rrect(g, ax, ay, art, art, r, th.valueBg);
            // The fallback tile shows the first character of method_252 in upper case, or ? when
            // the name is empty.
            String letter = s.method_252().isEmpty() ? "?" : s.method_252().substring(0, 1).toUpperCase();
            Gfx.text(g, Gfx.Face.BOLD, letter, ax + (art - Gfx.width(Gfx.Face.BOLD, letter, 36)) / 2, ay + art / 2, th.text, 36);
        }
        Gfx.box(g, ax, ay, art, art, 6, 0, Gfx.a(th.border, 0.9f));

        float tx = x + 124;
        Gfx.text(g, Gfx.Face.BOLD, s.method_252(), tx, y + 38, th.text, 25);

        // These are the same three checks used by play and row1; any of them turns the details
        // line red and replaces it.
        boolean bad = s.method_27021() || s.method_33784() || !s.method_38496();
        // method_27021 takes priority with its own message, and the other bad cases share one.
        // Otherwise the line joins the mode, the formatted date and method_258 with middle dots.
        String mode = s.method_27021() ? "Мир уже открыт в другом окне" :
                bad ? "Несовместимый мир" :
                        mode(s) + "  ·  " + DATE.format(Instant.ofEpochMilli(s.method_249())) + "  ·  "
                                + s.method_258().getString();
        Gfx.text(g, Gfx.Face.REGULAR, mode, tx, y + 74, bad ? 0xFFFF6B6B : th.muted, 17);
    }

    /**
     * A single click has no action of its own; a double click runs play.
     */
    @Override protected void rowClicked(int i) {}
    @Override protected void rowDouble(int i) { play(); }

    private void play() {
        class_34 s = cur();
        // This repeats the Play button's guard, because a double click reaches play even when the
        // button is disabled.
        if (s == null || s.method_27021() || s.method_33784() || !s.method_38496()) return;
        // The callback passed to method_57784 switches back to this screen through
        // method_1507(this).
        field_22787.method_41735().method_57784(s.method_248(), () -> field_22787.method_1507(this));
    }

    private void delete() {
        class_34 s = cur();
        // method_54555 gates deletion, the same condition that enables the Delete button.
        if (s == null || !s.method_54555()) return;
        confirm("Удалить мир?", "Мир «" + s.method_252() + "» будет удалён без возможности восстановления.",
                "Удалить", () -> {
                    boolean deleted = true;
                    // The handle from method_27002 is closed by try-with-resources after
                    // method_27015; an exception from opening, running or closing marks the
                    // deletion as failed.
                    try (class_32.class_5143 a = field_22787.method_1586().method_27002(s.method_248())) {
                        a.method_27015();
                    } catch (Exception e) {
                        deleted = false;
                    }
                    // The list is reloaded in both outcomes. error is set after reload because
                    // reload clears it.
                    reload();
                    if (deleted) {
                        Toasts.show("Мир удалён", Toasts.Kind.INFO);
                    } else {
                        error = "Не удалось удалить мир";
                        Toasts.show("Не удалось удалить мир", Toasts.Kind.ERROR);
                    }
                });
    }

    @Override
    protected List<Btn> row1() {
        class_34 s = cur();
        // Play is enabled only for a selected world that passes all three compatibility checks.
        boolean ok = s != null && !s.method_27021() && !s.method_33784() && s.method_38496();
        return List.of(
                new Btn("play", "Играть", "plug", true, ok, this::play),
                new Btn("create", "Создать мир", "plus", false, true,
                        () -> go(new BlCreateWorldScreen(this)))
        );
    }

    @Override
    protected List<Btn> row2() {
        class_34 s = cur();
        // Delete depends on a selection and method_54555; refresh and back are always enabled.
        return List.of(
                new Btn("del", "Удалить", "trash", false, s != null && s.method_54555(), this::delete),
                new Btn("ref", "Обновить", "refresh", false, true,
                        () -> { reload(); Toasts.show("Список миров обновлён", Toasts.Kind.INFO); }),
                new Btn("back", "Назад", "arrow", false, true, this::back)
        );
    }

    /**
     * openVanilla keeps this screen as the parent, while vanillaScreen builds one on top of a new
     * class_442.
     */
    @Override protected void openVanilla() { field_22787.method_1507(new class_526(this)); }

    @Override protected class_437 vanillaScreen() { return new class_526(new class_442()); }

    @Override
    protected void emptyText(class_332 g, float cx, float cy) {
        // While loading, this shows the loading text; after that, the error if one is set,
        // otherwise the no-worlds text. The hint is added only in that last case.
        String t = loading ? "Загрузка списка миров…" : (error.isEmpty() ? "Миров пока нет" : error);
        Gfx.text(g, Gfx.Face.BOLD, t, cx - Gfx.width(Gfx.Face.BOLD, t, 26) / 2, cy + 120, th.text, 26);
        if (!loading && error.isEmpty()) {
            String hint = "Нажмите «Создать мир», чтобы начать";
            Gfx.text(g, Gfx.Face.REGULAR, hint, cx - Gfx.width(Gfx.Face.REGULAR, hint, 17) / 2, cy + 160, th.muted, 17);
        }
    }
}
