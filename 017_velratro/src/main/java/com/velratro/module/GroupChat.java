/*
 * Lets the chat screen switch between normal and group chat and sends group messages through
 * Activity. register adds two tabs to each chat screen, drawn by render and hit-tested with the
 * same rectangles from button; a left click on a tab sets the shared group flag. intercept checks
 * that flag for every outgoing message, while receive, fed with server JSON, updates name and
 * supported and prints new group messages into the chat HUD. All state is static and shared by
 * these paths.
 */
package com.velratro.module;

import com.velratro.gui.Toasts;
import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_5250;

/**
 * Переключение обычного/группового чата: вкладки на экране чата и
 * перехват отправки через {@link #intercept}.
 */
public final class GroupChat {
    /**
     * Whether outgoing chat goes to the group; set by tab clicks and forced off by render or
     * receive when there is no group.
     */
    private static volatile boolean group;
    /** Сервер прислал имя группы — групповой чат поддерживается. */
    private static volatile boolean supported;
    private static volatile String name = "";
    /**
     * Highest message id already handled; ids at or below it are skipped, so the same batch sent
     * again is printed only once.
     */
    private static long lastId;

    public static String name() { return name; }
    public static boolean supported() { return supported; }

    /** Разобрать блоки "group" и "chat" из ответа сервера. */
    static void receive(JsonObject data) {
        var g = data.has("group") && data.get("group").isJsonObject() ? data.getAsJsonObject("group") : null;
        supported = g != null && g.has("name");
        name = supported ? g.get("name").getAsString() : "";
        // Without a group object, group mode is turned off; a group object without a name keeps
        // the mode but leaves supported false.
        if (g == null) { group = false; return; }
        if (!data.has("chat")) return;
        for (var el : data.getAsJsonArray("chat")) {
            var m = el.getAsJsonObject();
            long id = m.get("id").getAsLong();
            // lastId advances before the age check, so a stale message is consumed here and is
            // never shown later.
            if (id <= lastId) continue;
            lastId = id;
            // сообщения старше 30 секунд не показываем
            if (m.get("age").getAsLong() > 30_000) continue;

            // Section signs are stripped from sender and text so incoming strings cannot carry
            // formatting codes into the chat line.
            class_5250 text = class_2561.method_43473()
                    .method_10852(class_2561.method_43470("[" + name + "] ").method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(m.get("from").getAsString().replace("§", "")).method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(": " + m.get("text").getAsString().replace("§", ""))
                            .method_27692(class_124.field_1068));
            // The HUD call is queued through the client's execute instead of being made directly
            // from receive.
            class_310.method_1551().execute(() -> class_310.method_1551().field_1705
                    .method_1743().method_1812(text));
        }
    }

    /** true — сообщение ушло групповым чатом, его не надо кидать на сервер. */
    public static boolean intercept(String message) {
        // Commands and normal mode return false, so the caller sends them as usual; every other
        // path returns true and the message never reaches the server as plain chat.
        if (!group || message.startsWith("/")) return false;
        var text = message.trim();
        // Whitespace-only input is swallowed silently, with no toast.
        if (text.isEmpty()) return true;
        if (!supported || !Activity.connected()) {
            Toasts.show("Чат группы сейчас недоступен, сообщение не отправлено", Toasts.Kind.ERROR);
            return true;
        }
        // Text over 200 characters is cut: a 250-character message sends only its first 200.
        Activity.INSTANCE.send("gchat", "t", text.length() > 200 ? text.substring(0, 200) : text);
        return true;
    }

    /** { x, y, w, h } двух вкладок, общих для кнопки и клика мыши. */
    private static int[] button(class_437 screen, int i) {
        // Tab 0 spans x 4 to 71 and tab 1 spans x 74 to 141, both 13 pixels high, starting 28
        // pixels above the screen bottom.
        return new int[]{4 + i * 70, screen.field_22790 - 28, 68, 13};
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Only chat screens get tabs; the listeners are attached to each screen instance every
            // time it initialises.
            if (!(screen instanceof class_408)) return;
            ScreenEvents.afterRender(screen).register((s, ctx, mx, my, delta) -> render(s, ctx, mx, my));
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                // Returning true lets the click through; only a left click inside a tab while in a
                // group is consumed.
                if (!available() || click.method_74245() != 0) return true;
                for (int i = 0; i < 2; i++) {
                    int[] b = button(s, i);
                    if (click.comp_4798() >= b[0] && click.comp_4798() < b[0] + b[2]
                            && click.comp_4799() >= b[1] && click.comp_4799() < b[1] + b[3]) {
                        // Choosing the group tab while unsupported still switches the mode after
                        // the toast, and intercept then refuses to send.
                        if (i == 1 && !supported)
                            Toasts.show("Сервер связи ещё не умеет чат группы", Toasts.Kind.ERROR);
                        group = (i == 1);
                        return false;
                    }
                }
                return true;
            });
        });
    }

    /** Состоит ли игрок сейчас в группе. */
    private static boolean available() {
        return Activity.snapshot().inGroup();
    }

    private static void render(class_437 screen, class_332 ctx, int mx, int my) {
        // Rendering doubles as the exit check: after leaving the group, chat falls back to normal
        // mode on the next frame.
        if (!available()) { group = false; return; }
        var tr = class_310.method_1551();
        String[] labels = {"Обычный", "Групповой"};
        for (int i = 0; i < 2; i++) {
            int[] b = button(screen, i);
            boolean active = group == (i == 1);
            boolean hover = mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
            ctx.method_25294(b[0], b[1], b[0] + b[2], b[1] + b[3],
                    active ? 0xE0606570 : (hover ? 0xC0404550 : 0x90101319));
            ctx.method_25300(tr.field_1772, labels[i], b[0] + b[2] / 2, b[1] + 3,
                    active ? 0xFFFFFFFF : 0xFFB8BEC8);
        }
    }
}
