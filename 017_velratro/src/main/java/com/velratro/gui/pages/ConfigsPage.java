/*
 * Manages saved configs through ConfigStore. The header holds a name field with a button that
 * creates a config from the typed name and another that installs one from a chosen JSON file.
 * Below it is a scrollable card list whose entries each offer apply, download and delete. The
 * entries list is reloaded from ConfigStore.list() when the page opens and after each successful
 * create, install or delete; render only reads it. Keyboard input reaches the field only while
 * focus is set, which happens when the field is clicked. Failures are reported as toasts rather
 * than propagated.
 */
package com.velratro.gui.pages;

import com.velratro.config.ConfigStore;
import com.velratro.gui.Gfx;
import com.velratro.gui.Page;
import com.velratro.gui.PageCtx;
import com.velratro.gui.Toasts;
import com.velratro.menu.FileDialogs;
import com.velratro.module.Profiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;

public final class ConfigsPage implements Page {
    private List<ConfigStore.Entry> entries = new ArrayList<>();
    private String input = "";
    private boolean focus;
    private float scroll;

    @Override public String subtitle() { return "В конфиге хранятся только настройки функций и название"; }
    @Override public boolean typing() { return focus; }
    @Override public void blur() { focus = false; }
    @Override public String text() { return input; }
    @Override public void clear() { input = ""; }

    @Override public void opened() { entries = ConfigStore.list(); }

    @Override public void charTyped(String text) {
        // The name is capped at 40 chars, and characters below 32 as well as 127 are dropped. A
        // surrogate pair counts as two chars toward the cap.
        for (char c : text.toCharArray()) if (input.length() < 40 && c >= 32 && c != 127) input += c;
    }

    @Override public void key(int code) {
        // Key 259 removes the last character (a no-op on empty input), 257 submits through
        // create(), and 256 drops focus.
        if (code == 259 && !input.isEmpty()) input = input.substring(0, input.length() - 1);
        else if (code == 257) create(); else if (code == 256) focus = false;
    }

    @Override public void scroll(double delta) { scroll -= (float) delta * 60f; }

    /**
     * Blank input is rejected before any store call. The trimmed name is saved, and the input is
     * cleared only on success, so a failed name stays in the field for editing.
     */
    private void create() {
        if (input.isBlank()) { Toasts.show("Введите название конфига", Toasts.Kind.ERROR); return; }
        try {
            ConfigStore.create(input.trim());
            Toasts.show("Конфиг «" + input.trim() + "» сохранён", Toasts.Kind.SUCCESS);
            input = "";
            entries = ConfigStore.list();
        } catch (Exception e) {
            Toasts.show("Не удалось сохранить: " + e.getMessage(), Toasts.Kind.ERROR);
        }
    }

    /**
     * A null path means the dialog returned no file, and nothing happens. Every Throwable is
     * caught: an IOException shows its own message, while anything else is reported as the file
     * dialog being unavailable.
     */
    private void install() {
        try {
            Path source = FileDialogs.chooseJson("Выберите файл конфига velratro",
                Path.of(System.getProperty("user.home", ".")));
            if (source == null) return;
            ConfigStore.Entry installed = ConfigStore.install(source);
            entries = ConfigStore.list();
            Toasts.show("Конфиг «" + installed.name() + "» установлен", Toasts.Kind.SUCCESS);
        } catch (Throwable e) {
            Toasts.show(e instanceof IOException ? e.getMessage()
                : "Окно выбора файла недоступно на этой системе", Toasts.Kind.ERROR);
        }
    }

    /**
     * Any failure, including a dialog error, produces the same toast. On success, the toast shows
     * whatever export returns.
     */
    private void download(ConfigStore.Entry entry) {
        try {
            Path folder = FileDialogs.chooseFolder("Выберите папку для скачивания конфига",
                Path.of(System.getProperty("user.home", ".")));
            if (folder == null) return;
            Toasts.show("Конфиг скачан: " + ConfigStore.export(entry, folder), Toasts.Kind.SUCCESS);
        } catch (Throwable e) {
            Toasts.show("Не удалось сохранить файл", Toasts.Kind.ERROR);
        }
    }

    /**
     * The count returned by applyToDraft is shown in the toast. The message tells the user that
     * the change still needs to be saved.
     */
    private void apply(ConfigStore.Entry entry) {
        try {
            Toasts.show("Конфиг загружен в черновик (функций: " + ConfigStore.applyToDraft(entry.file())
                + "). Нажмите «Сохранить всё»", Toasts.Kind.SUCCESS);
        } catch (Exception e) {
            Toasts.show("Не удалось прочитать конфиг", Toasts.Kind.ERROR);
        }
    }

    @Override public void render(class_332 g, PageCtx c) {
        float top = c.y + 4f;
        float headerH = 42f;
        // The field is 340 px narrower than the page, leaving room for both buttons. Create spans
        // from c.w−328 to c.w−178, and install spans from c.w−168 to the right edge, with 10 px
        // gaps.
        c.field(g, "cf-in", c.x, top, c.w - 340f, headerH, input,
            "Название нового конфига", focus, () -> focus = true);
        c.button(g, "cf-new", c.x + c.w - 328f, top, 150f, headerH, "Создать", true, this::create);
        c.button(g, "cf-inst", c.x + c.w - 168f, top, 168f, headerH, "Из файла", false, this::install);

        float cardH = 70f, gap = 8f;
        float listTop = top + headerH + 14f;
        float listBottom = c.y + c.h;
        // Each card takes 78 px (70 + 8), measured against the list area below the header rather
        // than the whole page.
        float maxScroll = Math.max(0f, entries.size() * (cardH + gap) - (listBottom - listTop));
        scroll = Math.max(0f, Math.min(maxScroll, scroll));
        Gfx.scissor(g, c.x - 4f, listTop, c.w + 8f, listBottom - listTop);
        float y = listTop - scroll;
        for (int i = 0; i < entries.size(); i++) {
            ConfigStore.Entry entry = entries.get(i);
            // Off-screen cards are skipped, but y still advances by one card step, as with drawn
            // cards.
            if (y + cardH < listTop || y > listBottom) { y += cardH + gap; continue; }
            float[] a = c.begin(g, i, c.x + c.w / 2f, y + cardH / 2f);
            c.card(g, c.x, y, c.w, cardH, false);
            // A null author becomes an empty string. Profiles.ensure is called only for a real
            // name, and the avatar falls back to "?".
            String author = entry.author() == null ? "" : entry.author();
            if (!author.isEmpty()) Profiles.ensure(author);
            Ui.avatar(g, c, author.isEmpty() ? "?" : author, c.x + 12f, y + 15f, 40f);
            Gfx.text(g, Gfx.Face.BOLD, entry.name(), c.x + 64f, y + 24f, c.th.text, 16f);
            Gfx.text(g, Gfx.Face.REGULAR, "Автор: " + (author.isEmpty() ? "неизвестен" : author)
                + "  ·  функций: " + entry.modules(), c.x + 64f, y + 49f, c.th.muted, 12.5f);
            // Buttons only for cards that are mostly inside the visible list area
            if (y > listTop - 24f && y < listBottom - 30f) {
                // Buttons are laid out right to left: delete is 84 px wide with a 12 px right
                // margin, download 94 px sits 102 px further left, and apply 104 px sits 112 px
                // left of that, giving 8 px gaps.
                float deleteX = c.x + c.w - 12f - 84f;
                // Button ids carry the card index, so each card's buttons stay distinct. Deletion
                // happens only in the confirm callback, which removes the entry and reloads the
                // list.
                c.button(g, "cx" + i, deleteX, y + 16f, 84f, 38f, "Удалить", false,
                    () -> c.confirm.ask("Удалить конфиг?", "Конфиг «" + entry.name() + "» будет удалён с диска.", "Удалить", () -> {
                        try { ConfigStore.delete(entry); entries = ConfigStore.list(); Toasts.show("Конфиг удалён", Toasts.Kind.SUCCESS); }
                        catch (Exception e) { Toasts.show("Не удалось удалить", Toasts.Kind.ERROR); }
                    }));
                float downloadX = deleteX - 102f;
                c.button(g, "cd" + i, downloadX, y + 16f, 94f, 38f, "Скачать", false, () -> download(entry));
                c.button(g, "ca" + i, downloadX - 112f, y + 16f, 104f, 38f, "Применить", true, () -> apply(entry));
            }
            c.end(g, a);
            y += cardH + gap;
        }
        g.method_44380();
        // The empty-list hint is drawn near the top of the list area rather than centred.
        if (entries.isEmpty()) Gfx.text(g, Gfx.Face.REGULAR,
            "Конфигов пока нет. Введите название и нажмите «Создать».",
            c.x + 6f, listTop + 26f, c.th.muted, 14f);
    }
}
