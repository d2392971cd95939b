package com.velratro.module;

import com.velratro.config.Draft;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Discord Rich Presence по IPC-сокету — без сторонних библиотек.
 *
 * Бинарный клиент Discord (не веб-версия) слушает IPC-сокет и принимает RPC-команды
 * фреймами: opcode(u32 LE) + length(u32 LE) + JSON-пейлоад.
 *   1. opcode 0 (HANDSHAKE) с {v:1, client_id} — разрешаем rpc-вход.
 *   2. opcode 1 (FRAME) с командой SET_ACTIVITY — ставим статус.
 *
 * Где сокет: у обычного клиента, Flatpak и Snap — в разных каталогах.
 * Пробуем все варианты подряд. Discord нет / он закрыт — тихо ждём и переподключаемся.
 */
public final class DiscordRpc extends Module {

    /**
     * Assigned in the constructor.
     */
    public static DiscordRpc INSTANCE;

    /**
     * Used when the config file is absent, empty or unreadable.
     */
    private static final String APP_ID = "YOUR_DISCORD_APPLICATION_ID";

    /**
     * Id приложения: из файла velratro-discord-id.txt в папке конфигов, если он есть
     * и не пуст, иначе встроенный.
     */
    private static String appId() {
        // Any error reading the file falls back to APP_ID instead of failing.
        try {
            Path f = FabricLoader.getInstance()
                    .getConfigDir().resolve("velratro-discord-id.txt");
            if (Files.exists(f)) {
                // Trimming stops a trailing newline from becoming part of the id, and a
                // whitespace-only file counts as empty.
                String id = Files.readString(f).trim();
                if (!id.isEmpty()) return id;
            }
        } catch (Exception ignored) {
        }
        // The file is read again on every call, so start, the handshake and the icon lookup each
        // see its current content.
        return APP_ID;
    }

    public final Setting.Bool showWorld = new Setting.Bool("showWorld",
            "Показывать, где вы играете (мир или сервер)", true);
    public final Setting.Bool showServer = new Setting.Bool("showServer",
            "Показывать адрес сервера", false);
    public final Setting.Bool showTime = new Setting.Bool("showTime",
            "Показывать время игры", true);

    // Меняются с главного потока (tick), читаются потоком RPC.
    private volatile String details = "В главном меню";
    private volatile String state = "Minecraft 1.21.11";
    /**
     * Written by the main thread and read by the RPC thread. volatile lets the loop see stop.
     */
    private volatile boolean running;
    /** URL картинки приложения (берём из Discord по id), пусто если не вышло. */
    private volatile String iconUrl = "";
    /** Одно диагностическое сообщение в лог — чтобы было понятно, найден ли Discord. */
    private boolean logged;
    private Thread thread;
    /**
     * Epoch seconds fixed at construction, so play time counts from then and not from each enable.
     */
    private final long started = System.currentTimeMillis() / 1000L;

    public DiscordRpc() {
        super("discord", "Discord RPC",
                "Показывает в Discord, что вы играете в velratro: где вы сейчас и сколько играете", "users");
        INSTANCE = this;
        keybind.key = -1;

        showServer.showIf(() -> Draft.bool(showWorld));

        Collections.addAll(settings, showWorld, showServer, showTime);
        finishSettings();
    }

    @Override
    public void tick() {
        // Runs on every disabled tick. With no thread present, stop only clears the flag.
        if (!enabled) {
            stop();
            return;
        }
        if (!running) start();

        class_310 mc = class_310.method_1551();
        String s = "Minecraft 1.21.11";
        String d;
        if (mc.field_1687 == null) {
            d = "В главном меню";
        } else if (!showWorld.value) {
            d = "В игре";
        } else if (mc.method_1558() != null && !mc.method_1496()) {
            d = showServer.value ? "Сервер: " + mc.method_1558().field_3761 : "Играет на сервере";
        } else {
            d = "Одиночная игра";
        }
        // These are two separate volatile writes, so the loop may briefly pair a new details with
        // the old state. The next 2 s poll catches up.
        details = d;
        state = s;
    }

    private void start() {
        // running stays false, so each tick retries start.
        if (appId().isEmpty()) return; // без id приложения подключаться нечему
        // Set before the thread starts so its first loop check passes.
        running = true;
        thread = new Thread(this::loop, "velratro-discord");
        // A daemon thread does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void stop() {
        running = false;
        if (thread != null) {
            // Interrupt wakes any sleep at once instead of waiting out up to 15 s.
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    protected void onToggle() {
        if (!enabled) stop();
    }

    private void loop() {
        // Fetched once per thread, before the first connection attempt.
        fetchIcon();
        while (running) {
            // try-with-resources accepts a null resource and closes the socket on every exit path.
            try (SocketChannel ch = open()) {
                if (ch == null) {
                    if (!logged) {
                        System.out.println("[velratro] Discord не найден (нет сокета discord-ipc)");
                        logged = true;
                    }
                    // The socket search is repeated every 15 s.
                    Thread.sleep(15000);
                    continue; // Discord не запущен — подождём и попробуем снова
                }
                if (!logged) {
                    System.out.println("[velratro] Discord найден, отправляю статус");
                    logged = true;
                }
                OutputStream out = Channels.newOutputStream(ch);
                DataInputStream in = new DataInputStream(Channels.newInputStream(ch));

                // рукопожатие; ответ вычитываем и отбрасываем
                JsonObject hs = new JsonObject();
                hs.addProperty("v", 1);
                hs.addProperty("client_id", appId());
                send(out, 0, hs.toString());
                readFrame(in);

                // Starting from an empty key forces a send on the first pass.
                String last = "";
                while (running) {
                    // The key covers what activity() reads except iconUrl, so an icon change alone
                    // triggers no resend.
                    String key = details + "|" + state + "|" + showTime.value;
                    if (!key.equals(last)) {
                        // статус шлём только при изменении, ответ вычитываем
                        send(out, 1, activity(true).toString());
                        readFrame(in);
                        last = key;
                    }
                    // Status changes reach Discord within about 2 s.
                    Thread.sleep(2000);
                }
                // выключили модуль — убираем статус
                send(out, 1, activity(false).toString());
                readFrame(in);
            } catch (InterruptedException e) {
                // An interrupt from stop ends the thread.
                return;
            } catch (Exception e) {
                // Discord закрыли или связь оборвалась — тихо ждём, потом проверим снова
                try {
                    // Any I/O error or rejected frame backs off 15 s before the next search.
                    Thread.sleep(15000);
                } catch (InterruptedException e2) {
                    return;
                }
            }
        }
    }

    /** Берём иконку приложения по client_id публичным REST-вызовом (без авторизации). */
    private void fetchIcon() {
        try {
            // The 6 s timeout bounds the delay before the first connection attempt.
            HttpResponse<String> res = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("https://discord.com/api/v10/applications/" + appId() + "/rpc"))
                            .timeout(Duration.ofSeconds(6)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // On any other status iconUrl stays empty and no assets are sent.
            if (res.statusCode() == 200) {
                JsonObject o = new Gson().fromJson(res.body(), JsonObject.class);
                if (o.has("icon") && !o.get("icon").isJsonNull()) {
                    iconUrl = "https://cdn.discordapp.com/app-icons/" + appId() + "/"
                            + o.get("icon").getAsString() + ".png?size=512";
                }
            }
        } catch (Exception ignored) {
            // нет сети/прав — просто без иконки, RPC всё равно заработает
        }
    }

    private JsonObject activity(boolean on) {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        // When off, args carries only pid, and the missing activity clears the status.
        if (on) {
            JsonObject act = new JsonObject();
            act.addProperty("details", details);
            act.addProperty("state", state);
            if (showTime.value) {
                JsonObject ts = new JsonObject();
                // Seconds, the same unit as started.
                ts.addProperty("start", started);
                act.add("timestamps", ts);
            }
            if (!iconUrl.isEmpty()) {
                JsonObject assets = new JsonObject();
                assets.addProperty("large_image", iconUrl);
                assets.addProperty("large_text", "velratro");
                act.add("assets", assets);
            }
            args.add("activity", act);
        }
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", "SET_ACTIVITY");
        cmd.add("args", args);
        cmd.addProperty("nonce", UUID.randomUUID().toString());
        return cmd;
    }

    /** Находит и открывает IPC-сокет Discord; null — клиент не запущен. */
    private static SocketChannel open() {
        // каталоги, в которых Discord может создать IPC-сокет
        String uid = null;
        // This throws where the unix attribute view is unavailable, leaving uid null so the entry
        // is skipped.
        try { uid = "/run/user/" + Files.getAttribute(Path.of("/proc/self"), "unix:uid"); } catch (Exception ignored) {}
        // Unset environment variables give null entries, which are skipped below.
        String[] dirs = {
                System.getenv("XDG_RUNTIME_DIR"),
                uid, // тот же /run/user/<uid>, только напрямую по uid
                System.getenv("TMPDIR"),
                "/tmp"
        };
        // где лежит сокет в зависимости от способа установки Discord
        String[] subs = {
                "", // обычный клиент
                "/app/com.discordapp.Discord", // Flatpak
                "/snap.discord", // Snap
                "/app/com.discordapp.DiscordCanary" // Flatpak Canary
        };
        // The search goes by directory, then layout, then index 0-9, and the first socket that
        // accepts a connection wins.
        for (String dir : dirs) {
            if (dir == null) continue;
            for (String sub : subs) {
                for (int i = 0; i < 10; i++) {
                    Path p = Path.of(dir + sub, "discord-ipc-" + i);
                    // A missing path is skipped without opening a channel.
                    if (!Files.exists(p)) continue;
                    try {
                        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
                        try {
                            ch.connect(UnixDomainSocketAddress.of(p));
                        } catch (Exception e) {
                            ch.close();
                            throw e;
                        }
                        return ch;
                    } catch (Exception ignored) {
                        // мёртвый сокет — пробуем следующий
                    }
                }
            }
        }
        return null;
    }

    private static void send(OutputStream out, int op, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The 8-byte header holds opcode then length, little-endian. Op 1 with a 20-byte body
        // starts 01 00 00 00 14 00 00 00.
        ByteBuffer b = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(op).putInt(data.length).put(data);
        // Header and body go out in one write.
        out.write(b.array());
        out.flush();
    }

    /** Читает и отбрасывает ответ Discord, чтобы он не копился в сокете. */
    private static void readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        // The length sits at offset 4. The opcode at offset 0 is not checked.
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        // Lengths below 0 or above 1,048,576 are rejected before any allocation.
        if (len < 0 || len > 1 << 20) throw new IOException("bad frame");
        // The body is read in full and discarded.
        in.readFully(new byte[len]);
    }
}
