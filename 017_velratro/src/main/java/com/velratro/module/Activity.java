/*
 * Connects this client to an HTTP relay so that players running the mod can see each other and
 * share group marks. A daemon thread repeatedly POSTs queued actions and PeerShare state to
 * "/sync" and parses each reply into an immutable Snapshot of online names, friends, requests,
 * group, invites and marks, then hands the reply to PeerShare and GroupChat. The game tick starts
 * or stops that thread, turns mark and clear key presses into queued actions, and patches the
 * snapshot locally so the change shows at once. The snapshot is replaced whole under snapLock and
 * read without locking through a volatile field, and a semaphore lets each new action cut the
 * poller's wait short. Two static entry points draw the live marks: emit3d as wireframe shapes in
 * the world and renderMarks as projected labels or edge indicators on screen.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_11719;
import net.minecraft.class_12180;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;

import org.joml.Vector3fc;
import org.lwjgl.glfw.GLFW;

public final class Activity extends Module {

    /**
     * Set by the constructor; every static accessor below returns a neutral value while it is
     * null.
     */
    public static Activity INSTANCE;

    private static final String RELAY_URL = "http://203.0.113.10:8787";

    /** Показывать ли себя другим игрокам с модом. */
    public final Setting.Bool share = new Setting.Bool("share", "Показывать меня другим игрокам с модом", true);
    /** Значок мода перед ником в списке игроков (Tab). */
    public final Setting.Bool tabMark = new Setting.Bool("tabMark", "Значок мода в списке игроков (Tab)", true);
    /**
     * Also the raycast reach for placing a mark, not only the display range.
     */
    public final Setting.Slider maxDist = new Setting.Slider("maxDist", "Дальность метки, блоков", 50, 400, 10, 200);
    /** Показывает расстояние до метки. */
    public final Setting.Bool showDist = new Setting.Bool("showDist", "Расстояние до метки", true);
    public final Setting.Slider markSize = new Setting.Slider("markSize", "Размер метки", 0.3, 3.0, 0.1, 1.0);
    /** Сколько секунд показывается метка. */
    public final Setting.Slider markLife = new Setting.Slider("markLife", "Время показа, сек", 5, 180, 5, 60);
    public final Setting.Bool markFade = new Setting.Bool("markFade", "Плавно исчезает в конце", true);
    public final Setting.Bool markName = new Setting.Bool("markName", "Подпись с ником", true);
    /** Полупрозрачная подложка под текстом. */
    public final Setting.Bool markLabelBg = new Setting.Bool("markLabelBg", "Фон под ником и расстоянием", false);
    /** Общая прозрачность метки. */
    public final Setting.Slider markAlpha = new Setting.Slider("markAlpha", "Прозрачность, %", 20, 100, 5, 90);

    /**
     * Both keys are polled for a press edge in tick(); GLFW_KEY_UNKNOWN is -1, so the `>= 0`
     * checks there leave an unbound key inert.
     */
    public final Setting.Key markKey = new Setting.Key("markKey", "Поставить метку", GLFW.GLFW_KEY_G);
    public final Setting.Key clearKey = new Setting.Key("clearKey", "Убрать мою метку", GLFW.GLFW_KEY_UNKNOWN);

    public final Setting.Section secMark = new Setting.Section("ВИД МЕТОК (ТОЛЬКО У ВАС)");
    /** Фигура метки: алмаз, кольцо, столб или указатель. */
    public final Setting.Mode markStyle = new Setting.Mode("markStyle", "Фигура метки", 0,
            "Алмаз 3D", "Кольцо 3D", "Столб света", "Указатель 3D");
    /** Анимация: вращение, парение (движение вверх-вниз) или пульс. */
    public final Setting.Mode markAnim = new Setting.Mode("markAnim", "Анимация", 4, "Нет", "Вращение", "Парение", "Пульс", "Вращение и парение");
    /** Цвет. «Свой у каждого» — цвет по нику; дальше фиксированный, в конце радуга. */
    public final Setting.Mode markColor = new Setting.Mode("markColor", "Цвет", 0,
            "Свой у каждого игрока", "Белый", "Красный", "Зелёный", "Синий", "Жёлтый", "Фиолетовый", "Голубой", "Радуга");

    public final Setting.Section secShare = new Setting.Section("ЧЕМ Я ДЕЛЮСЬ");
    /**
     * Index order matters: migrate() copies a stored index into shareArmor and shareCd, so old
     * saved values keep their meaning only while this order stays.
     */
    private static final String[] AUDIENCE = { "Никому", "Друзьям и группе", "Только группе", "Только друзьям" };
    public final Setting.Mode shareArmor = new Setting.Mode("shareArmor", "Мою броню видят", 0, AUDIENCE);
    public final Setting.Mode shareCd = new Setting.Mode("shareCd", "Мои кулдауны видят", 0, AUDIENCE);
    public final Setting.Mode shareInv = new Setting.Mode("shareInv", "Мой инвентарь видят (в меню Esc)", 0, AUDIENCE);
    /** Кто видит, на каком сервере я играю. */
    public final Setting.Mode shareServer = new Setting.Mode("serverSeenBy", "На каком сервере я играю, видят", 1, AUDIENCE);
    public final Setting.Mode shareCos = new Setting.Mode("shareCos", "Мою косметику и фразы видят", 1, AUDIENCE);
    public final Setting.Mode shareGraf = new Setting.Mode("shareGraf", "Мои граффити видят (там же, где я)", 0, AUDIENCE);

    public final Setting.Section secSee = new Setting.Section("ЧТО Я ВИЖУ У ДРУЗЕЙ");
    public final Setting.Bool showCos = new Setting.Bool("showCos", "Косметика, фразы и граффити друзей", true);
    public final Setting.Bool showPeers = new Setting.Bool("showPeers", "Броня друга рядом с ним", true);
    public final Setting.Bool showPeerCd = new Setting.Bool("showPeerCd", "Кулдауны друга рядом с ним", true);
    public final Setting.Slider peerSize = new Setting.Slider("peerSize", "Размер этих подписей, %", 60, 200, 10, 100);

    /**
     * One shared parser; Gson instances are thread-safe, so the poll thread can use it.
     */
    private static final Gson GSON = new Gson();
    /**
     * Filled by the game thread through send(), placeMark() and the invite methods, and drained
     * only by the poll thread, hence a lock-free concurrent queue.
     */
    private final ConcurrentLinkedQueue<JsonObject> queue = new ConcurrentLinkedQueue<>();
    /**
     * Always replaced with a new record, never mutated; readers take the reference without
     * locking, while every read-modify-write runs inside snapLock so the poll thread and the game
     * thread do not lose each other's updates.
     */
    private volatile Snapshot snap = Snapshot.empty();
    /** Замок для чтения и замены снимка из разных потоков. */
    private final Object snapLock = new Object();
    /** Последняя ошибка сервера — показываем в интерфейсе. */
    private volatile String error = "";
    /**
     * Written by the poll thread and read by the UI through connected().
     */
    private volatile boolean connected;
    /**
     * Loop guard for the poll thread; cleared by stopThread() before the interrupt so the loop
     * exits even if the interrupt lands outside a blocking call.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Starts with no permits; each release() lets the poller skip the rest of its idle wait once.
     */
    private final java.util.concurrent.Semaphore wake = new java.util.concurrent.Semaphore(0);
    /**
     * Last seen key states, so an action fires only on the up-to-down transition and not on every
     * tick while the key is held.
     */
    private boolean clearWas, markWas;
    /**
     * The error already shown as a toast, so a repeated error is not shown again on every tick.
     */
    private String lastToastErr = "";
    /**
     * Filled once per process by token(); later calls return it without touching the disk.
     */
    private static String tokenCache;
    /** Моменты постановки последних меток — лимит частоты. */
    private final java.util.ArrayDeque<Long> markTimes = new java.util.ArrayDeque<>();
    /** Первый удачный опрос сделан — до него изменения списков на экран не кидаем. */
    private boolean synced;

    /**
     * Registers the settings in display order and makes the module always-on with no toggle key.
     */
    public Activity() {
        super("activity", "Activity", "Игроки с модом в табе, друзья по нику, группа и общие метки: куда поставил метку тимейт и сколько до неё метров", "users");
        INSTANCE = this;
        keybind.key = GLFW.GLFW_KEY_UNKNOWN; enabled = true; alwaysOn = true;
        for (Setting s : new Setting[] { share, tabMark, maxDist, markKey, clearKey,
                secShare, shareArmor, shareCd, shareInv, shareServer, shareCos, shareGraf,
                secSee, showCos, showPeers, showPeerCd, peerSize,
                secMark, markStyle, markAnim, markColor, markSize, markLife, markFade, markName, showDist, markLabelBg, markAlpha })
            settings.add(s);
        // Размер подписей прячется, пока не включена ни одна из них.
        peerSize.showIf(() -> Draft.bool(showPeers) || Draft.bool(showPeerCd));
        // The label background is offered only while at least one of the labels it sits under is
        // enabled.
        markLabelBg.showIf(() -> Draft.bool(markName) || Draft.bool(showDist));
        finishSettings();
    }

    /** Старый общий режим shareGear переносится в броню и кулдауны. */
    @Override public void migrate(com.google.gson.JsonObject o) {
        // Only runs for configs saved before shareArmor existed; an out-of-range old index is
        // ignored and both settings keep their defaults.
        if (!o.has("shareArmor") && o.has("shareGear")) {
            int g = o.get("shareGear").getAsInt();
            if (g >= 0 && g < AUDIENCE.length) shareArmor.index = shareCd.index = g;
        }
    }

    /** Снимок онлайна и дружб — для вкладки «Игроки». */
    public static Snapshot snapshot() { return INSTANCE == null ? Snapshot.empty() : INSTANCE.snap; }
    /** Последняя ошибка связи или действия, "" если всё хорошо. */
    public static String error() { return INSTANCE == null ? "" : INSTANCE.error; }
    /** Адрес сервера связи задан. */
    public static boolean configured() { return !url().isEmpty(); }
    /** Опрос доходит до сервера. */
    public static boolean connected() { return INSTANCE != null && INSTANCE.connected; }

    /** Есть ли ник среди игроков с модом в последнем снимке онлайна. */
    public static boolean hasMod(String name) {
        // Copy to a local so a concurrent change of INSTANCE cannot slip in between the null check
        // and the use.
        Activity a = INSTANCE;
        // Tab marking is suppressed entirely when the module or the tabMark option is off.
        if (a == null || !a.enabled || !a.tabMark.value || name == null) return false;
        // Linear, case-insensitive scan of the latest online list, for example "Steve" matches
        // "steve".
        for (String n : a.snap.online()) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Значок мода перед ником в таблице игроков. */
    public static class_2561 badge(class_2561 name) {
        // Style that selects the mod's "velratro:icons" font and forces the colour to white, so
        // the glyph keeps its own look whatever the name's colour.
        class_2583 ico = class_2583.field_24360
                .method_27704(new class_11719.class_11721(class_2960.method_60655("velratro", "icons")))
                .method_36139(0xFFFFFF);
        // Builds an empty text and appends the glyph, a space and the original name, so the name
        // keeps its own styling.
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470("\ue000").method_27696(ico))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(name);
    }

    /** Ключ из файла в папке конфигов; если файла нет или он кривой — создаётся случайный. */
    private static synchronized String token() {
        // Fast path after the first call; the method is synchronized so two threads cannot
        // generate and write two different keys.
        if (tokenCache != null) return tokenCache;
        java.nio.file.Path p = net.fabricmc.loader.api.FabricLoader.getInstance()
                .getConfigDir().resolve("velratro-activity-key.txt");
        try {
            if (java.nio.file.Files.exists(p)) {
                String t = java.nio.file.Files.readString(p).trim();
                // Accepts only 32 to 64 lowercase hex characters after trimming; anything else is
                // treated as corrupt and overwritten with a new key.
                if (t.matches("[0-9a-f]{32,64}")) return tokenCache = t;
            }
            // 24 random bytes become 48 hex characters, e.g. byte 0x0a is written as "0a", which
            // fits the accepted pattern on the next start.
            byte[] b = new byte[24];
            new java.security.SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            java.nio.file.Files.writeString(p, sb.toString());
            return tokenCache = sb.toString();
        } catch (Exception e) {
            // If reading or writing the file fails, a key is still generated and cached, but only
            // for this process, so the next start may present a different key.
            byte[] b = new byte[24];
            new java.security.SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return tokenCache = sb.toString();
        }
    }

    public static String relayUrl() { return url(); }

    /** Наш ключ для запросов к серверу связи. */
    public static String tokenValue() { return token(); }

    /**
     * Reads the relay address from velratro-relay.txt on every call; a missing, empty or
     * unreadable file falls back to the built-in address.
     */
    private static String url() {
        try {
            java.nio.file.Path p = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getConfigDir().resolve("velratro-relay.txt");
            if (!java.nio.file.Files.exists(p)) return RELAY_URL;
            String u = java.nio.file.Files.readString(p).trim();
            if (u.isEmpty()) return RELAY_URL;
            // One trailing slash is dropped so that appending "/sync" never yields a double slash.
            return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
        } catch (Exception e) { return RELAY_URL; }
    }

    // --- отправка действий ---

    private static JsonObject act(String name) { JsonObject a = new JsonObject(); a.addProperty("a", name); return a; }
    /**
     * A null key sends an action carrying only its name; the release wakes the poller so the
     * action goes out without waiting out the idle delay.
     */
    public void send(String name, String key, String val) { JsonObject a = act(name); if (key != null) a.addProperty(key, val); queue.add(a); wake.release(); }
    public void acceptInvite(int id) { JsonObject a = act("gaccept"); a.addProperty("id", id); queue.add(a); wake.release(); }
    public void declineInvite(int id) { JsonObject a = act("gdecline"); a.addProperty("id", id); queue.add(a); wake.release(); }

    /** Клавиши меток опрашиваются в tick(). */
    @Override public void onKey(boolean down, boolean once) {}

    /**
     * Drops every mark authored by the local player name (case-insensitive) and swaps in a copy of
     * the snapshot with all other fields unchanged.
     */
    private void removeOwnMark() {
        String me = class_310.method_1551().method_1548().method_1676();
        synchronized (snapLock) {
            List<Mark> rest = new ArrayList<>();
            for (Mark m : snap.marks()) if (!m.by().equalsIgnoreCase(me)) rest.add(m);
            Snapshot s = snap;
            snap = new Snapshot(s.online(), s.friends(), s.reqOut(), s.reqIn(), s.members(),
                    s.leader(), s.inGroup(), s.inviteIds(), s.inviteFrom(), rest);
        }
    }

    /** Не больше 5 меток за 10 секунд. */
    private boolean markLimitReached() {
        // Sliding window: timestamps older than ten seconds are evicted first. Example: marks at
        // 0, 1, 2, 3 and 4 s; at 9 s five remain and the request is refused without being
        // recorded; at 10.5 s the 0 s entry is gone and the new one is recorded.
        long now = System.nanoTime();
        while (!markTimes.isEmpty() && now - markTimes.peekFirst() > 10_000_000_000L) markTimes.pollFirst();
        if (markTimes.size() >= 5) return true;
        markTimes.addLast(now);
        return false;
    }

    /** Ставит метку туда, куда смотрит игрок. */
    private void placeMark() {
        // Nothing happens without both client fields set, since the raycast and the dimension need
        // them.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (!snap.inGroup()) {
            Toasts.show("Метки видны только в группе: создайте её в Activity", Toasts.Kind.INFO);
            return;
        }
        // The limit is checked before the raycast, so a press that then misses still uses one of
        // the five slots.
        if (markLimitReached()) {
            Toasts.show("Не больше 5 меток за 10 секунд, подождите", Toasts.Kind.ERROR);
            return;
        }
        // Raycast up to the maxDist setting; a miss result means nothing was hit in range.
        class_239 hit = mc.field_1724.method_5745(maxDist.value, 1.0f, false);
        if (hit.method_17783() == class_239.class_240.field_1333) {
            Toasts.show("Слишком далеко для метки", Toasts.Kind.INFO);
            return;
        }
        class_243 p = hit.method_17784();
        JsonObject a = act("mark");
        a.addProperty("x", p.field_1352);
        a.addProperty("y", p.field_1351);
        a.addProperty("z", p.field_1350);
        // The dimension id is sent so other clients and the renderers can skip marks from another
        // dimension.
        a.addProperty("dim", mc.field_1687.method_27983().method_29177().toString());
        queue.add(a);
        wake.release();
        // Своя метка видна сразу, не дожидаясь следующего опроса.
        String me = mc.method_1548().method_1676();
        synchronized (snapLock) {
            List<Mark> marks = new ArrayList<>();
            for (Mark m : snap.marks()) if (!m.by().equalsIgnoreCase(me)) marks.add(m);
            marks.add(new Mark(me, p.field_1352, p.field_1351, p.field_1350,
                    mc.field_1687.method_27983().method_29177().toString(), "", 0L, System.nanoTime()));
            Snapshot s = snap;
            snap = new Snapshot(s.online(), s.friends(), s.reqOut(), s.reqIn(), s.members(),
                    s.leader(), s.inGroup(), s.inviteIds(), s.inviteFrom(), marks);
        }
        Toasts.show("Метка поставлена", Toasts.Kind.SUCCESS);
    }

    public static void saveProfile(String name, byte[] data, boolean flag) {
        Profiles.upload(name, data, flag);
    }

    /** Разбудить поток опроса, чтобы синхронизация прошла сразу. */
    public static void wakeSync() {
        if (INSTANCE != null) INSTANCE.wake.release();
    }

    /**
     * Runs on the game thread every tick; turning off the module or sharing, or having an empty
     * relay address, stops the poller and reports disconnected.
     */
    @Override public void tick() {
        if (!enabled) { stopThread(); connected = false; return; }
        if (!share.value) { stopThread(); connected = false; return; }
        if (url().isEmpty()) { stopThread(); connected = false; return; }
        if (!running) startThread();
        // Gathers the local state for PeerShare on every tick while sharing is on; the poller
        // sends it with the next request.
        PeerShare.collect(this);

        {
            if (markKey.key >= 0) {
                class_310 mc = class_310.method_1551();
                boolean dn = mc.field_1755 == null && mc.method_22683() != null
                        && KeyInput.isDown(mc.method_22683(), markKey.key);
                // Fires only on the press edge, so holding the key places one mark.
                if (dn && !markWas) placeMark();
                markWas = dn;
            }
        }

        if (clearKey.key >= 0) {
            class_310 mc = class_310.method_1551();
            boolean dn = mc.field_1755 == null && mc.method_22683() != null
                    && KeyInput.isDown(mc.method_22683(), clearKey.key);
            if (dn && !clearWas) {
                // The server is told to clear the mark, and the local snapshot is edited at once;
                // the next poll reply then replaces the snapshot with the server's view.
                send("mclear", null, null);
                // Убираем сразу, не дожидаясь следующего опроса.
                removeOwnMark();
                Toasts.show("Метка убрана", Toasts.Kind.INFO);
            }
            clearWas = dn;
        }

        // Reads the volatile field once so the checks below compare the same value.
        String e = error;
        // A new non-empty error toasts once; the same text does not toast again until the error
        // has cleared and reappeared.
        if (!e.isEmpty() && !e.equals(lastToastErr)) { lastToastErr = e; Toasts.show(e, Toasts.Kind.ERROR); }
        if (e.isEmpty()) lastToastErr = "";
    }

    /** Отправить эмоцию через сервер связи. */
    public void sendEmote(int id) {
        // The emote goes out through PeerShare's state, and the wake-up makes the next poll carry
        // it right away.
        PeerShare.emote(id);
        wake.release();
    }

    @Override protected void onToggle() { if (!enabled) stopThread(); }

    /**
     * Daemon thread, so it never keeps the JVM alive on exit.
     */
    private void startThread() {
        running = true;
        thread = new Thread(this::loop, "velratro-activity");
        thread.setDaemon(true);
        thread.start();
    }
    private void stopThread() {
        running = false;
        // The interrupt breaks the poll thread out of its semaphore wait or sleep; the loop then
        // returns.
        if (thread != null) { thread.interrupt(); thread = null; }
    }

    /**
     * A four-second connect limit; each request also has its own five-second total timeout.
     */
    private static HttpClient newClient() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
    }

    // --- цикл опроса ---

    private void loop() {
        // Actions taken from the queue but not yet acknowledged; they stay in this list and go out
        // again with the next request until the server answers 200, 400 or 403.
        HttpClient hc = newClient();
        int fails = 0;
        List<JsonObject> unsent = new ArrayList<>();
        while (running) {
            try {
                class_310 mc = class_310.method_1551();
                JsonObject a;
                // Не больше 15 действий за раз.
                while (unsent.size() < 15 && (a = queue.poll()) != null) unsent.add(a);
                JsonObject msg = new JsonObject();
                msg.addProperty("name", mc.method_1548().method_1676());
                msg.addProperty("tok", token());
                JsonArray arr = new JsonArray();
                for (JsonObject pending : unsent) arr.add(pending);
                msg.add("acts", arr);
                // May be null, in which case the request carries no state object.
                JsonObject st = PeerShare.outgoing();
                if (st != null) msg.add("state", st);
                HttpRequest req = HttpRequest.newBuilder(URI.create(url() + "/sync"))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(msg.toString()))
                        .build();
                HttpResponse<String> resp;
                try {
                    resp = hc.send(req, HttpResponse.BodyHandlers.ofString());
                } catch (IOException staleConn) {
                    // Соединение могло оборваться между опросами — пересоздаём клиент и пробуем ещё раз.
                    hc = newClient();
                    // A single retry on a fresh client; a second IOException falls to the outer
                    // handler below.
                    resp = hc.send(req, HttpResponse.BodyHandlers.ofString());
                }
                if (resp.statusCode() == 200) {
                    JsonObject root = GSON.fromJson(resp.body(), JsonObject.class);
                    // The parse updates the snapshot before PeerShare and GroupChat read the same
                    // reply.
                    parse(root);
                    PeerShare.receive(root);
                    GroupChat.receive(root);
                    unsent.clear();
                    fails = 0;
                    connected = true;
                } else if (resp.statusCode() == 400 || resp.statusCode() == 403) {
                    unsent.clear();
                    connected = true;
                    try {
                        JsonObject root = GSON.fromJson(resp.body(), JsonObject.class);
                        error = root != null && root.has("err") ? root.get("err").getAsString() : "Сервер отклонил запрос";
                    } catch (Exception ignore) { error = "Сервер отклонил запрос"; }
                } else if (++fails >= 3) {
                    connected = false;
                    error = "Сервер связи ответил с ошибкой " + resp.statusCode();
                }
                // В группе опрашиваем чаще, чтобы метки тимейтов появлялись быстро; при сбоях и вне мира — реже.
                int idle = fails > 0 ? 1500 : mc.field_1687 == null ? 3000 : snap.inGroup() ? 400 : 1500;
                wake.tryAcquire(idle, java.util.concurrent.TimeUnit.MILLISECONDS);
                // Several wake-ups that arrived during one request collapse into a single early
                // poll instead of a burst.
                wake.drainPermits();
            } catch (InterruptedException e) {
                // Raised by the wait or by the HTTP call after stopThread() interrupts; ending
                // here ends the thread.
                return;
            } catch (Exception e) {
                // Any other failure, including a malformed body, counts toward the same
                // three-in-a-row rule, then the client is rebuilt and the loop pauses 1.5 s.
                if (++fails >= 3) { connected = false; error = "Нет связи с сервером Activity"; }
                hc = newClient();
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { return; }
            }
        }
    }

    /**
     * Returns an empty list when the key is missing or not an array, so snapshot lists are never
     * null.
     */
    private static List<String> strs(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (!o.has(key) || !o.get(key).isJsonArray()) return out;
        for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private void parse(JsonObject root) {
        // A successful reply without "err" clears the previous error.
        error = root.has("err") ? root.get("err").getAsString() : "";
        List<Mark> marks = new ArrayList<>();
        if (root.has("marks")) {
            for (JsonElement e : root.getAsJsonArray("marks")) {
                JsonObject m = e.getAsJsonObject();
                // Each mark stores the server-side age plus the local receive time; markVis adds
                // the two to get the current age.
                marks.add(new Mark(m.get("by").getAsString(), m.get("x").getAsDouble(),
                        m.get("y").getAsDouble(), m.get("z").getAsDouble(),
                        m.has("dim") ? m.get("dim").getAsString() : "",
                        m.has("label") ? m.get("label").getAsString() : "",
                        m.has("age") ? m.get("age").getAsLong() : 0L,
                        System.nanoTime()));
            }
        }
        List<int[]> invIds = new ArrayList<>();
        List<String> invFrom = new ArrayList<>();
        if (root.has("invites")) {
            for (JsonElement e : root.getAsJsonArray("invites")) {
                JsonObject n = e.getAsJsonObject();
                // Each id sits in a one-element array, kept in a list parallel to invFrom so index
                // i in both lists is the same invite.
                invIds.add(new int[] { n.get("id").getAsInt() });
                invFrom.add(n.get("from").getAsString());
            }
        }
        // Group fields are filled only when "group" is an object; otherwise members are empty and
        // the leader is "".
        boolean inGroup = root.has("group") && root.get("group").isJsonObject();
        List<String> members = inGroup ? strs(root.getAsJsonObject("group"), "members") : List.of();
        String leader = inGroup ? root.getAsJsonObject("group").get("leader").getAsString() : "";
        // Any "pv" entries are passed on to Profiles as a name and a number each.
        if (root.has("pv") && root.get("pv").isJsonObject())
            for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("pv").entrySet())
                Profiles.seen(en.getKey(), en.getValue().getAsLong());
        Snapshot next = new Snapshot(strs(root, "online"), strs(root, "friends"),
                strs(root, "reqOut"), strs(root, "reqIn"), members, leader, inGroup, invIds, invFrom, marks);
        // The comparison and the swap run under the lock, so old is exactly the snapshot being
        // replaced, including any local mark edit made just before.
        synchronized (snapLock) {
            notifyChanges(snap, next);
            snap = next;
        }
    }

    // --- уведомления о событиях друзей ---

    private static boolean has(List<String> l, String name) {
        // Case-insensitive membership test used for every list comparison in notifyChanges.
        for (String s : l) if (s.equalsIgnoreCase(name)) return true; return false;
    }

    /** Сравнивает свежий снимок с прошлым и показывает тост про заявку, нового друга, приглашение, вход и выход из группы. */
    private void notifyChanges(Snapshot old, Snapshot next) {
        // Only the poll thread calls this, so the plain flag needs no synchronization; without it
        // the whole first friend list would arrive as a flood of toasts.
        if (!synced) { synced = true; return; }   // первый снимок — отправной, о нём не сообщаем
        String me = class_310.method_1551().method_1548().method_1676();
        List<String> msgs = new ArrayList<>();
        for (String u : next.reqIn()) if (!has(old.reqIn(), u)) msgs.add("Заявка в друзья от " + u);
        for (String u : next.friends()) if (!has(old.friends(), u)) msgs.add(u + " теперь ваш друг");
        // Invites are matched by id rather than by sender, so a second invite from the same player
        // still shows as new.
        for (int i = 0; i < next.inviteFrom().size(); i++) {
            int id = next.inviteIds().get(i)[0];
            boolean seen = false;
            for (int[] have : old.inviteIds()) if (have[0] == id) seen = true;
            if (!seen) msgs.add(next.inviteFrom().get(i) + " зовёт вас в группу");
        }
        // Join and leave messages need group membership in both snapshots, so creating, joining or
        // leaving a group does not list every member; the local player is never reported.
        if (old.inGroup() && next.inGroup()) {
            for (String u : next.members()) if (!has(old.members(), u) && !u.equalsIgnoreCase(me)) msgs.add(u + " вступил в группу");
            for (String u : old.members()) if (!has(next.members(), u) && !u.equalsIgnoreCase(me)) msgs.add(u + " вышел из группы");
        }
        // Toasts are shown via execute() on the client thread, since this runs on the poll thread.
        if (!msgs.isEmpty()) class_310.method_1551().execute(() -> { for (String m : msgs) Toasts.show(m, Toasts.Kind.INFO); });
    }

    // --- рисование меток в мире ---

    private static int colorOf(String name) {
        // The hash of the lower-cased name is masked non-negative, reduced mod 360 and scaled to
        // 0..1, so a name gets the same hue in any letter case.
        return WorldVisuals.hue((name.toLowerCase(java.util.Locale.ROOT).hashCode() & 0x7FFFFFFF) % 360 / 360f, 0xFF);
    }

    /**
     * Index 0 colours by author, index 8 cycles the hue with time, and indices 1 to 7 take
     * Crosshair.COLORS[0..6] with alpha forced to full.
     */
    private int markRgb(Mark m, float t) {
        int i = markColor.index;
        if (i == 0) return colorOf(m.by());
        if (i == 8) return WorldVisuals.hue(t * 0.2f, 0xFF); // Радуга
        return 0xFF000000 | Crosshair.COLORS[i - 1];
    }

    /** Видимость метки: ноль после истечения времени показа, затухание в последние 3 с. */
    private float markVis(Mark m) {
        // Age in seconds equals server age plus time since receipt. Example: ageMs 58000 received
        // 500 ms ago with life 60 and alpha 90% gives age 58.5, 1.5 s left, alpha 0.9 × 1.5 / 3 =
        // 0.45.
        double age = (m.ageMs() + (System.nanoTime() - m.recvNs()) / 1_000_000.0) / 1000.0;
        double life = markLife.value;
        if (age >= life) return 0;
        float a = (float) (markAlpha.value / 100.0);
        if (markFade.value && life - age < 3.0) a *= (float) ((life - age) / 3.0);
        return a;
    }

    /**
     * Alpha is clamped to 0..1 and rounded, e.g. 0.5 gives round(127.5) = 128, and it replaces the
     * top byte of rgb.
     */
    private static int withA(int rgb, float a) {
        int alpha = Math.round(255f * Math.max(0f, Math.min(1f, a)));
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /** Точка (x, y, z), повёрнутая вокруг вертикали на угол ry и сдвинутая в центр c. */
    private static class_243 rot(double x, double y, double z, double ry, class_243 c) {
        double cs = Math.cos(ry), sn = Math.sin(ry);
        return new class_243(c.field_1352 + x * cs - z * sn, c.field_1351 + y, c.field_1350 + x * sn + z * cs);
    }

    /** 3D-фигура метки в мире. */
    public static void emit3d(class_310 mc) {
        // Marks are drawn only while the player is in a group and a world is loaded, matching
        // placeMark's group requirement.
        Activity a = INSTANCE;
        if (a == null || !a.enabled || !a.snap.inGroup() || mc.field_1687 == null) return;
        String dim = mc.field_1687.method_27983().method_29177().toString();
        double time = System.nanoTime() / 1e9;
        int mode = a.markAnim.index;
        boolean spin = mode == 1 || mode == 4, bob = mode == 2 || mode == 4, pulse = mode == 3;
        // Pulse scales the size by 1 ± 0.18 at time × 4 radians per second; without pulse the
        // scale stays 1.
        double pu = pulse ? 1.0 + 0.18 * Math.sin(time * 4) : 1.0;
        double s = a.markSize.value * pu;
        // When not spinning, a fixed 0.6 rad angle keeps the shapes from facing the camera edge-on
        // along the axes.
        double spinAng = spin ? time * 1.8 : 0.6;
        float lw = 2.5f;

        for (Mark m : a.snap.marks()) {
            // A mark with no dimension is drawn in every dimension.
            if (!m.dim().isEmpty() && !m.dim().equals(dim)) continue; // метка из другого измерения — не рисуем
            float vis = a.markVis(m);
            if (vis <= 0.01f) continue;                // метка истекла
            int rgb = a.markRgb(m, (float) time);
            int col = withA(rgb, vis);

            // The bob height uses the raw size, so pulse does not change how far the shape moves.
            double bobY = bob ? Math.sin(time * 2.2) * 0.18 * a.markSize.value : 0;
            class_243 c = new class_243(m.x(), m.y() + (0.9 * a.markSize.value + bobY), m.z());

            switch (a.markStyle.index) {
                case 1 -> { // Кольцо 3D — горизонтальное и вращающееся вертикальное кольцо
                    class_243 prevA = null, prevB = null;
                    // 33 points make 32 segments; point 32 equals point 0, which closes both
                    // loops.
                    for (int i = 0; i <= 32; i++) {
                        double ang = 2 * Math.PI * i / 32;
                        class_243 pA = new class_243(c.field_1352 + Math.cos(ang) * s * 0.55, c.field_1351, c.field_1350 + Math.sin(ang) * s * 0.55);
                        class_243 pB = rot(Math.cos(ang) * s * 0.55, Math.sin(ang) * s * 0.55, 0, spinAng, c);
                        if (prevA != null) {
                            class_12180.method_75546(prevA, pA, col, lw).method_75533();
                            class_12180.method_75546(prevB, pB, col, lw).method_75533();
                        }
                        prevA = pA; prevB = pB;
                    }
                }
                case 2 -> { // Столб света — четыре луча вверх и кольцо у основания
                    class_243 base = new class_243(m.x(), m.y() + 0.05, m.z());
                    for (int t = 0; t < 4; t++) {
                        double ang = spinAng + t * Math.PI / 2;
                        class_243 b = base.method_1031(Math.cos(ang) * 0.25 * s, 0, Math.sin(ang) * 0.25 * s);
                        // The beams get 70% of the mark's visibility, so they look fainter than
                        // the base ring.
                        class_12180.method_75546(b, b.method_1031(0, 7.0 * s, 0), withA(a.markRgb(m, (float) time), vis * 0.7f), 2f).method_75533();
                    }
                    WorldVisuals.ring(base, 0.45 * s, col, lw, 24);
                }
                case 3 -> { // Указатель 3D — ромб и рёбра к нижнему острию
                    // Four rim points at 45° offsets sit 0.25 s above the centre, and each is
                    // joined to its neighbour and to a tip 0.8 s below the centre, forming a
                    // downward pointer.
                    class_243 tip = c.method_1031(0, -0.8 * s, 0);
                    class_243 top = c.method_1031(0, 0.25 * s, 0);
                    class_243[] rim = new class_243[4];
                    for (int i = 0; i < 4; i++) {
                        double ang = Math.PI / 2 * i + Math.PI / 4;
                        rim[i] = rot(Math.cos(ang) * s * 0.5, 0.25 * s, Math.sin(ang) * s * 0.5, spinAng, c);
                    }
                    for (int i = 0; i < 4; i++) {
                        class_12180.method_75546(rim[i], rim[(i + 1) % 4], col, lw).method_75533();
                        class_12180.method_75546(tip, rim[i], col, lw).method_75533();
                    }
                }
                // Twelve edges in all: four around the middle square and four each to the top and
                // bottom apex.
                default -> { // Алмаз 3D — верх/низ + 4 ребра крыльев (октаэдр)
                    class_243 top = c.method_1031(0, 0.7 * s, 0);
                    class_243 bot = c.method_1031(0, -0.7 * s, 0);
                    class_243[] wings = new class_243[4];
                    for (int i = 0; i < 4; i++) {
                        double ang = Math.PI / 2 * i;
                        wings[i] = rot(Math.cos(ang) * s * 0.45, 0, Math.sin(ang) * s * 0.45, spinAng, c);
                    }
                    for (int i = 0; i < 4; i++) {
                        class_12180.method_75546(wings[i], wings[(i + 1) % 4], col, lw).method_75533();
                        class_12180.method_75546(top, wings[i], col, lw).method_75533();
                        class_12180.method_75546(bot, wings[i], col, lw).method_75533();
                    }
                }
            }
        }
    }

    /** Надпись по центру с тенью. */
    private static void label(class_332 ctx, Gfx.Face face, String s, float cx, float y, int col, float px, float vis) {
        // Centres on cx; the shadow is drawn one pixel down-right first so the main text sits
        // above it.
        float x = cx - Gfx.width(face, s, px) / 2f;
        Gfx.text(ctx, face, s, x + 1, y + 1, withA(0, 0.75f * vis), px);
        Gfx.text(ctx, face, s, x, y, col, px);
    }

    /** Экранные значки и подписи меток поверх интерфейса. */
    public static void renderMarks(class_332 ctx) {
        Activity a = INSTANCE;
        class_310 mc = class_310.method_1551();
        if (a == null || !a.enabled || !a.snap.inGroup() || mc.field_1724 == null || mc.field_1687 == null) return;
        List<Mark> marks = a.snap.marks();
        if (marks.isEmpty()) return;

        // Экранную позицию считаем сами: проецируем по базису камеры и FOV.
        class_4184 cam = mc.field_1773.method_19418();
        class_243 cp = cam.method_71156();
        Vector3fc fwd = cam.method_19335();
        Vector3fc lft = cam.method_35689();
        Vector3fc up = cam.method_19336();
        float W = ctx.method_51421(), H = ctx.method_51443();
        float cx = W / 2, cy = H / 2;
        // Focal length in pixels from the vertical FOV. Example: H=480, FOV 70° gives 240 / tan
        // 35° ≈ 343; a point with rx=2, ry=1, rz=10 lands about 69 px left of and 34 px above the
        // centre.
        float focal = (float) (cy / Math.tan(Math.toRadians((double) mc.field_1690.method_41808().method_41753()) / 2.0));
        String dim = mc.field_1687.method_27983().method_29177().toString();
        Gfx.beginGui();
        // The label scale follows markSize but is clamped to 0.7..1.6 so text stays readable.
        float sc = Math.max(0.7f, Math.min(1.6f, (float) a.markSize.value));
        double t0 = System.nanoTime() / 1e9;
        for (Mark m : marks) {
            if (!m.dim().isEmpty() && !m.dim().equals(dim)) continue;
            float vis = a.markVis(m);
            if (vis <= 0.01f) continue;                 // метка истекла — ни значка, ни подписи
            double dx = m.x() - cp.field_1352, dy = m.y() - cp.field_1351, dz = m.z() - cp.field_1350;
            float rx = (float) (dx * lft.x() + dy * lft.y() + dz * lft.z());   // вбок (влево-вправо)
            float ry = (float) (dx * up.x() + dy * up.y() + dz * up.z());      // вверх
            float rz = (float) (dx * fwd.x() + dy * fwd.y() + dz * fwd.z());   // вглубь экрана
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            float sx, sy; boolean edge;
            // In front of the camera, dividing by depth gives the screen point; within 12 px of
            // the sides or top, or 28 px of the bottom, it counts as an edge.
            if (rz > 0.05f) { sx = cx - rx / rz * focal; sy = cy - ry / rz * focal;
                edge = sx < 12 || sx > W - 12 || sy < 12 || sy > H - 28; }
            else { sx = cx - (rx == 0 ? 1 : rx) * 1000f; sy = cy - ry * 1000f; edge = true; }   // не перед нами
            int col = withA(a.markRgb(m, (float) t0), 1f);
            if (edge) { // за спиной или у самого края — значок у границы экрана
                // A direction shorter than 1 px falls back to straight down.
                float dx2 = sx - cx, dy2 = sy - cy, ml = (float) Math.hypot(dx2, dy2);
                if (ml < 1) { dx2 = 0; dy2 = 1; ml = 1; }
                float ux = dx2 / ml, uy = dy2 / ml, mr = 5f * sc;
                float bx0 = W / 2f - 40, by0 = H / 2f - 50;
                // The unit direction is scaled until it meets a box inset 40 px horizontally and
                // 50 px vertically. Example: W=854, H=480 and a direction of (1, 0) give min(387,
                // 190/0.001) = 387 px right of centre.
                float tt = Math.min(bx0 / Math.max(1e-3f, Math.abs(ux)), by0 / Math.max(1e-3f, Math.abs(uy)));
                sx = cx + ux * tt; sy = cy + uy * tt;
                Gfx.glow(ctx, sx - mr - 4, sy - mr - 4, (mr + 4) * 2, (mr + 4) * 2, mr + 4, withA(col, 1f), 0.5f * vis);
                Gfx.box(ctx, sx - mr, sy - mr, mr * 2, mr * 2, mr, withA(col, 0.95f * vis), withA(0xFFFFFF, vis));
            }
            if (a.markName.value || a.showDist.value) {
                String name = a.markName.value ? m.by() : "";
                String meta = a.showDist.value ? Math.round(dist) + " м" : "";
                float px = 11f * sc;
                float tw = Math.max(Gfx.width(Gfx.Face.BOLD, name, px), Gfx.width(Gfx.Face.MEDIUM, meta, px));
                // Edge labels sit below the icon; in-view labels sit above the mark point.
                float ty = sy + (edge ? 5f * sc : -24f * sc) + 6f;
                int nLines = (name.isEmpty() ? 0 : 1) + (meta.isEmpty() ? 0 : 1);
                // The background is 3.1 line heights tall for two lines and 1.9 for one.
                if (a.markLabelBg.value) Gfx.rrect(ctx, sx - tw / 2 - 5, ty - px * 0.5f, tw + 10, px * (nLines == 2 ? 3.1f : 1.9f), 5, withA(0, 0.6f * vis));
                float line = ty + px * 0.45f;
                if (!name.isEmpty()) { label(ctx, Gfx.Face.BOLD, name, sx, line, withA(0xFFFFFF, vis), px, vis); line += px * 1.1f; }
                if (!meta.isEmpty()) label(ctx, Gfx.Face.MEDIUM, meta, sx, line, withA(0xB8BEC8, vis), px, vis);
            }
        }
    }

    /**
     * ageMs is the server-reported age at receipt and recvNs the local System.nanoTime at receipt;
     * an empty dim means no dimension filter.
     */
    public record Mark(String by, double x, double y, double z, String dim, String label, long ageMs, long recvNs) {}
    /**
     * inviteIds and inviteFrom are parallel lists; leader is "" and members are empty when inGroup
     * is false.
     */
    public record Snapshot(List<String> online, List<String> friends, List<String> reqOut, List<String> reqIn,
                           List<String> members, String leader, boolean inGroup,
                           List<int[]> inviteIds, List<String> inviteFrom, List<Mark> marks) {
        static Snapshot empty() { return new Snapshot(List.of(), List.of(), List.of(), List.of(), List.of(), "", false, List.of(), List.of(), List.of()); }
    }
}
