/*
 * Shows the saved server entries as a list page in which each row is pinged in the background and
 * drawn with an icon, name, status text and latency bars. method_25426 loads the list the first
 * time and then pings every entry on a shared pool of four daemon threads. method_25393 calls the
 * pinger's method_3000 on each tick, and method_25432 calls its method_3004 and hands every cached
 * icon id back through method_4615. The add, edit and direct-connect forms and the remove
 * confirmation change the list and call method_2987 after each change.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12239;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.class_644;

public final class MultiplayerScreen extends ListPage {

    /**
     * Stays null until method_25426 first runs, so size() and current() check for null before
     * using it.
     */
    private class_641 servers;
    private final class_644 pinger = new class_644();
    /**
     * Keyed by the entry's field_3761 string. Each Icon holds its texture id and the
     * Arrays.hashCode of the bytes it was built from, so iconOf rebuilds a texture only when those
     * bytes change.
     */
    private final Map<String, Icon> icons = new HashMap<>();
    /**
     * The pool is static, so all instances share it. Four threads bound how many pings run at
     * once, and daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "velratro-ping");
        t.setDaemon(true);
        return t;
    });

    public MultiplayerScreen(class_437 parent) {
        super("Сетевая игра", parent);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The null check lets a repeated method_25426 keep the list it already loaded, while
        // pingAll still runs on every call.
        if (this.servers == null) {
            this.servers = new class_641(this.field_22787);
            this.servers.method_2981();
        }
        pingAll();
    }

    private void ping(class_642 server) {
        // The state is set to field_47881 before the task is queued, so drawRow shows the checking
        // text at once. The option is read here on the calling thread and captured for the task.
        server.method_55824(class_642.class_9083.field_47881);
        boolean natives = this.field_22787.field_1690.method_1639();
        POOL.submit(() -> {
            try {
                pinger.method_3003(server, () -> {}, () -> {}, class_12239.method_75867(natives));
            } catch (Throwable t) {
                // Any Throwable from method_3003 sets field_47882, which drawRow shows as the red
                // cannot-connect text with a cross mark.
                server.method_55824(class_642.class_9083.field_47882);
            }
        });
    }

    private void pingAll() {
        for (int i = 0; i < this.servers.method_2984(); i++) ping(this.servers.method_2982(i));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        this.pinger.method_3000();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Ids are released before icons is cleared, because the map is the only record of the ids
        // that iconOf created.
        this.pinger.method_3004();
        for (Icon icon : this.icons.values()) this.field_22787.method_1531().method_4615(icon.id());
        this.icons.clear();
    }

    @Override protected String pageTitle() { return "Сетевая игра"; }
    @Override protected int size() { return this.servers == null ? 0 : this.servers.method_2984(); }

    private class_642 current() {
        // Returns null for -1 and for any index left past the end after a removal or reload, so
        // each button and action tests one value.
        return this.servers != null && this.selected >= 0 && this.selected < this.servers.method_2984() ? this.servers.method_2982(this.selected) : null;
    }

    private Icon iconOf(class_642 server) {
        byte[] bytes = server.method_49306();
        if (bytes == null) return null;
        Icon cached = this.icons.get(server.field_3761);
        // A cached entry is reused only while the hash of the current bytes matches. Different
        // bytes with an equal hash would keep the old image.
        if (cached != null && cached.hash() == Arrays.hashCode(bytes)) return cached;
        try {
            // The image is decoded before the old id is released. On a failed decode the catch
            // returns null, the stale entry stays in the map, and the next draw tries again.
            class_1011 img = class_1011.method_49277(bytes);
            if (cached != null) this.field_22787.method_1531().method_4615(cached.id());
            // The nanoTime suffix gives each rebuilt icon a new id instead of the one just
            // released.
            class_2960 id = class_2960.method_60655("velratro", "server/" + Math.abs(server.field_3761.hashCode()) + "_" + System.nanoTime());
            this.field_22787.method_1531().method_4616(id, new class_1043(() -> "velratro_server", img));
            Icon icon = new Icon(id, Arrays.hashCode(bytes));
            this.icons.put(server.field_3761, icon);
            return icon;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void drawRow(class_332 g, int i, float ix, float iy, float iw, float ih, boolean hover, float pt) {
        class_642 server = this.servers.method_2982(i);
        float icon = 84;
        // The icon is an 84-unit square, 16 in from the row's left edge and centred vertically.
        // For example, ih 100 gives iy2 = iy + 8.
        float ix2 = ix + 16, iy2 = iy + (ih - icon) / 2;

        Icon tex = iconOf(server);
        if (tex != null) Gfx.texture(g, tex.id(), 64, 64, ix2, iy2, icon);
        else {
            Gfx.rrect(g, ix2, iy2, icon, icon, 14, this.th.valueBg);
            // The fallback tile shows the first character of field_3752 in upper case, or '?' when
            // the name is empty.
            String letter = server.field_3752.isEmpty() ? "?" : server.field_3752.substring(0, 1).toUpperCase();
            Gfx.text(g, Gfx.Face.BOLD, letter, ix2 + (icon - Gfx.width(Gfx.Face.BOLD, letter, 36)) / 2, iy2 + icon / 2f, this.th.text, 36);
        }
        Gfx.box(g, ix2, iy2, icon, icon, 6, 0, Gfx.a(this.th.border, 0.9f));

        Gfx.text(g, Gfx.Face.BOLD, server.field_3752, ix + 124, iy + 36, this.th.text, 25);
        class_642.class_9083 state = server.method_55825();
        String desc;
        int dcol = this.th.muted;
        // field_47881 and field_47880 both show the checking text. field_47882 shows a fixed red
        // message, field_47883 shows field_3760 in red, and any other state shows field_3757 with
        // newlines flattened, or the address when field_3757 is null.
        if (state == class_642.class_9083.field_47881 || state == class_642.class_9083.field_47880) {
            desc = "Проверка сервера…";
        } else if (state == class_642.class_9083.field_47882) {
            desc = "Невозможно подключиться к серверу"; dcol = 0xFFFF5555;
        } else if (state == class_642.class_9083.field_47883) {
            desc = server.field_3760.getString(); dcol = 0xFFFF5555;
        } else {
            desc = server.field_3757 == null ? server.field_3761 : server.field_3757.getString().replace('\n', ' ');
        }
        // The limit of 1 keeps one wrapped line, fitted in a width that leaves 124 for the icon
        // and 150 for the latency column.
        List<String> lines = Gfx.wrap(Gfx.Face.REGULAR, desc, 17, iw - 124 - 150, 1);
        Gfx.text(g, Gfx.Face.REGULAR, lines.get(0), ix + 124, iy + 74, dcol, 17);

        float rx = ix + iw - 28;
        if (state == class_642.class_9083.field_47884) {
            long ms = server.field_3758;
            // Below 150 ms gives four bars, below 300 three, below 600 two, and anything else one.
            // For example, 420 ms gives two yellow bars; three or four bars are green and one is
            // red.
            int bars = ms < 150 ? 4 : ms < 300 ? 3 : ms < 600 ? 2 : 1;
            int pc = bars >= 3 ? 0xFF5CD68A : bars == 2 ? 0xFFE8C45A : 0xFFFF6B6B;
            // Bar k is 12+5k tall and its top moves down by (3-k)*5, so every bottom lands at
            // iy+49 and the bars rise from left to right, 9 apart.
            for (int k = 0; k < 4; k++)
                Gfx.rrect(g, rx - 38 + k * 9, iy + 22 + (3 - k) * 5, 6, 12 + k * 5, 2, k < bars ? pc : Gfx.a(this.th.muted, 0.4f));
            if (server.field_41861 != null) {
                String ver = server.field_41861.comp_1280() + "/" + server.field_41861.comp_1279();
                Gfx.text(g, Gfx.Face.MEDIUM, ver, rx - Gfx.width(Gfx.Face.MEDIUM, ver, 15), iy + 82, this.th.muted, 15);
            }
            String p = ms + " мс";
            // The latency text ends 46 left of rx so it clears the bars, which start at rx-38.
            Gfx.text(g, Gfx.Face.REGULAR, p, rx - 46 - Gfx.width(Gfx.Face.REGULAR, p, 14), iy + 36, this.th.muted, 14);
        } else if (state == class_642.class_9083.field_47882 || state == class_642.class_9083.field_47883) {
            Gfx.image(g, "xmark", rx - 26, iy + 22, 26, 0xFFFF5555);
        }
    }

    @Override protected void rowClicked(int i) {}

    @Override protected void rowDouble(int i) { connect(); }

    private void connect() {
        class_642 server = current();
        if (server == null) return;
        // field_3761 is parsed by class_639.method_2950 for the target and is also carried in the
        // entry that is passed along.
        class_412.method_36877(this, this.field_22787, class_639.method_2950(server.field_3761), server, false, null);
    }

    /**
     * Names accept any character from space upward except DEL. Addresses accept only printable
     * ASCII without the space.
     */
    private static boolean nameChar(int c) { return c >= 32 && c != 127; }
    private static boolean addrChar(int c) { return c > 32 && c < 127; }

    private void addServer() {
        List<MenuBase.Field> base = List.of(
                new MenuBase.Field("Название", "Minecraft Server", "Minecraft Server", 32, MultiplayerScreen::nameChar),
                new MenuBase.Field("Адрес сервера", "play.example.net", "", 80, MultiplayerScreen::addrChar));
        form("Добавить сервер", "Добавить", new ArrayList<>(base), v -> {
            // The checks run in order, empty name and then address, and either one returns its
            // message before anything is changed. A null return follows a completed change.
            if (v.get(0).isEmpty()) return "Введите название";
            if (!class_639.method_36224(v.get(1))) return "Неверный адрес сервера";
            class_642 s = new class_642(v.get(0), v.get(1), class_642.class_8678.field_45611);
            this.servers.method_2988(s, false);
            this.servers.method_2987();
            ping(s);
            Toasts.show("Сервер добавлен: " + s.field_3752);
            return null;
        });
    }

    private void editServer() {
        class_642 server = current();
        if (server == null) return;
        List<MenuBase.Field> base = List.of(
                new MenuBase.Field("Название", "Minecraft Server", server.field_3752, 32, MultiplayerScreen::nameChar),
                new MenuBase.Field("Адрес сервера", "play.example.net", server.field_3761, 80, MultiplayerScreen::addrChar));
        form("Настроить сервер", "Сохранить", new ArrayList<>(base), v -> {
            if (v.get(0).isEmpty()) return "Введите название";
            if (!class_639.method_36224(v.get(1))) return "Неверный адрес сервера";
            // The entry is changed in place. Its icon stays in the map under the old address until
            // method_25432, and iconOf keys a new one under the new address.
            server.field_3752 = v.get(0);
            server.field_3761 = v.get(1);
            this.servers.method_2987();
            ping(server);
            Toasts.show("Сервер сохранён: " + server.field_3752);
            return null;
        });
    }

    private void direct() {
        List<MenuBase.Field> base = List.of(
                new MenuBase.Field("Адрес сервера", "play.example.net", "", 80, MultiplayerScreen::addrChar));
        form("Подключиться по адресу", "Подключиться", new ArrayList<>(base), v -> {
            if (!class_639.method_36224(v.get(0))) return "Неверный адрес сервера";
            // The entry built here has an empty name and is never added to servers.
            class_412.method_36877(this, this.field_22787,
                    class_639.method_2950(v.get(0)),
                    new class_642("", v.get(0), class_642.class_8678.field_45611), false, null);
            return null;
        });
    }

    private void remove() {
        class_642 server = current();
        if (server == null) return;
        confirm("Удалить сервер?", "Сервер «" + server.field_3752 + "» (" + server.field_3761 + ") будет удалён из списка.", "Удалить", () -> {
            this.servers.method_2983(server);
            this.servers.method_2987();
            // Resetting the selection to -1 makes current() return null, which turns off the edit,
            // remove and connect buttons.
            this.selected = -1;
            Toasts.show("Сервер удалён: " + server.field_3752, Toasts.Kind.INFO);
        });
    }

    @Override
    protected List<Btn> row1() {
        return List.of(
                new Btn("conn", "Подключиться", "plug", true, this.current() != null, this::connect),
                new Btn("addr", "По адресу", "network", false, true, this::direct),
                new Btn("add", "Добавить", "plus", false, true, this::addServer));
    }

    @Override
    protected List<Btn> row2() {
        boolean sel = this.current() != null;
        return List.of(
                new Btn("edit", "Настроить", "gear", false, sel, this::editServer),
                new Btn("del", "Удалить", "trash", false, sel, this::remove),
                new Btn("ref", "Обновить", "refresh", false, true, () -> {
                    // method_2981 runs again on the same list and every entry is re-pinged. The
                    // selection is kept, and current() bounds-checks it.
                    this.servers.method_2981();
                    pingAll();
                    Toasts.show("Список серверов обновлён", Toasts.Kind.INFO);
                }),
                new Btn("back", "Назад", "arrow", false, true, this::back));
    }

    @Override
    protected void openVanilla() {
        // Passes this screen as the parent, whereas vanillaScreen parents its screen to a new
        // class_442.
        this.field_22787.method_1507(new class_500(this));
    }

    @Override
    protected void afterList(class_332 g, float x, float y, float w) {
        String text = "Поиск миров в локальной сети…";
        Gfx.text(g, Gfx.Face.REGULAR, text, x + w / 2 - Gfx.width(Gfx.Face.REGULAR, text, 20) / 2, y + 22, this.th.text, 20);
        float t = Gfx.seconds();
        for (int d = 0; d < 3; d++) {
            // Each dot's a runs from 0.35 to 1, following the squared positive half of a sine at 3
            // rad/s, with each dot lagging the previous one by 0.7 rad. At a peak, a is 1, giving
            // fill alpha 0.4 and border alpha 1.0.
            float a = 0.35f + 0.65f * (float) Math.pow(Math.max(0, Math.sin(t * 3 - d * 0.7)), 2);
            Gfx.box(g, x + w / 2 - 29 + d * 29, y + 56, 14, 14, 3, Gfx.a(this.th.text, a * 0.4f), Gfx.a(this.th.text, 0.4f + 0.6f * a));
        }
    }

    @Override
    protected void emptyText(class_332 g, float cx, float from) {
        Gfx.text(g, Gfx.Face.BOLD, "Серверов пока нет", cx - Gfx.width(Gfx.Face.BOLD, "Серверов пока нет", 26) / 2, from + 70, this.th.text, 26);
        Gfx.text(g, Gfx.Face.REGULAR, "Нажмите «Добавить» или «По адресу»", cx - Gfx.width(Gfx.Face.REGULAR, "Нажмите «Добавить» или «По адресу»", 17) / 2, from + 108, this.th.muted, 17);
    }

    @Override
    protected class_437 vanillaScreen() {
        return new class_500(new class_442());
    }

    /**
     * The hash is compared by iconOf, and the id is passed to method_4615 when the icon is
     * replaced or the screen closes.
     */
    private record Icon(class_2960 id, int hash) {}
}
