/*
 * Reads the state of Linux media players over the MPRIS D-Bus interface by running busctl as a
 * child process, and sends playback commands the same way. poll queues read at most once a second;
 * read lists bus names, ranks each player and publishes the chosen track, bus name and track id in
 * volatile fields. Reads and commands run on one worker thread, so they never overlap. On other
 * systems poll does nothing and track stays null.
 */
package com.velratro.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Системный проигрыватель на Linux через MPRIS: состояние читается и
 * команды отправляются утилитой busctl по D-Bus. Среди нескольких
 * проигрывателей предпочитается играющий, при равенстве - Spotify.
 */
final class SystemMedia {
    private static final String PREFIX = "org.mpris.MediaPlayer2.";
    private static final String PATH = "/org/mpris/MediaPlayer2";
    private static final String PLAYER = "org.mpris.MediaPlayer2.Player";
    /**
     * A missing os.name property counts as not Linux.
     */
    private static final boolean LINUX = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("linux");

    /**
     * One thread keeps busctl calls in order, and as a daemon it does not keep the JVM alive.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "velratro-player");
        t.setDaemon(true);
        return t;
    });

    /** Последнее прочитанное состояние проигрывателя. */
    private static volatile BrowserMedia.Track track;
    private static volatile String bus = "";
    private static volatile String trackId = "";
    /**
     * Set before a read is queued and cleared when it ends, so at most one read waits or runs.
     */
    private static volatile boolean busy;
    private static long askedAt;

    private SystemMedia() {
    }

    /** Раз в секунду спросить проигрыватель: не на каждом кадре. */
    static void poll() {
        long now = System.currentTimeMillis();
        // Skipped while a read is pending or the last one began under a second ago; send resets
        // askedAt to 0 to force the next poll through.
        if (!LINUX || busy || now - askedAt < 1000) return;
        askedAt = now;
        busy = true;
        WORK.execute(() -> {
            try {
                read();
            } catch (Exception e) {
                LoggerFactory.getLogger("velratro").debug("player", e);
            } finally {
                busy = false;
            }
        });
    }

    /** Устаревшее состояние (старше 3.5 с) не отдаём. */
    static BrowserMedia.Track track() {
        BrowserMedia.Track t = track;
        // seen is stamped at read time, so a snapshot left unrefreshed, for example after reads
        // start failing, stops being returned after 3.5 s.
        return t != null && System.currentTimeMillis() - t.seen() < 3500 ? t : null;
    }

    private static String run(String... call) throws Exception {
        // --timeout=2 bounds each D-Bus call, and --json=short gives one compact JSON object per
        // reply.
        List<String> command = new ArrayList<>(List.of("busctl", "--user", "--json=short", "--timeout=2"));
        command.addAll(List.of(call));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Output is read to end of stream, up to 200,000 bytes, before waiting; a process still
        // alive after 3 s is killed, and what was read is still returned.
        byte[] out = process.getInputStream().readNBytes(200_000);
        if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly();
        return new String(out, StandardCharsets.UTF_8);
    }

    private static JsonObject value(JsonObject block, String name) {
        return block.has(name) ? block.getAsJsonObject(name) : null;
    }

    private static void read() throws Exception {
        // busctl wraps reply values in a "data" array; its first element holds the list of bus
        // names.
        JsonArray names = JsonParser.parseString(run("call", "org.freedesktop.DBus",
                        "/org/freedesktop/DBus", "org.freedesktop.DBus", "ListNames"))
                .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonArray();
        BrowserMedia.Track best = null;
        String chosenBus = "";
        String chosenId = "";
        String art = "";
        int rank = -1;
        for (JsonElement entry : names) {
            String name = entry.getAsString();
            // экземпляры chromium пропускаем
            if (!name.startsWith(PREFIX) || name.contains("chromium.instance")) continue;
            String all = run("call", name, PATH, "org.freedesktop.DBus.Properties", "GetAll", "s", PLAYER);
            // stderr is discarded, so a failed call shows up as empty output and that player is
            // skipped.
            if (all.isBlank()) continue;
            JsonObject root = JsonParser.parseString(all).getAsJsonObject()
                    .getAsJsonArray("data").get(0).getAsJsonObject();
            JsonObject status = value(root, "PlaybackStatus");
            JsonObject meta = value(root, "Metadata");
            if (status == null || meta == null) continue;
            JsonObject data = meta.getAsJsonObject("data");
            JsonObject titleBox = value(data, "xesam:title");
            JsonObject artistBox = value(data, "xesam:artist");
            JsonObject lengthBox = value(data, "mpris:length");
            JsonObject artBox = value(data, "mpris:artUrl");
            JsonObject idBox = value(data, "mpris:trackid");
            if (titleBox == null || titleBox.get("data").getAsString().isBlank()) continue;

            boolean playing = status.get("data").getAsString().equals("Playing");
            // Playing scores 2 and Spotify adds 1; a playing player (2) beats a paused Spotify
            // (1), and with strict comparison an equal score keeps the player listed first.
            int score = (playing ? 2 : 0) + (name.startsWith("org.mpris.MediaPlayer2.spotify") ? 1 : 0);
            if (score <= rank) continue;
            rank = score;
            chosenBus = name;
            chosenId = idBox == null ? "" : idBox.get("data").getAsString();
            art = artBox == null ? "" : artBox.get("data").getAsString();

            List<String> singers = new ArrayList<>();
            if (artistBox != null) {
                for (JsonElement one : artistBox.getAsJsonArray("data")) singers.add(one.getAsString());
            }
            JsonObject position = value(root, "Position");
            JsonObject volume = value(root, "Volume");
            // MPRIS gives position and length in microseconds, so dividing by 1e6 yields seconds;
            // with no artists the bus name after the prefix stands in.
            best = new BrowserMedia.Track(null, titleBox.get("data").getAsString(),
                    singers.isEmpty() ? name.substring(PREFIX.length()) : String.join(", ", singers),
                    position == null ? 0 : position.get("data").getAsLong() / 1e6,
                    lengthBox == null ? 0 : lengthBox.get("data").getAsLong() / 1e6,
                    !playing,
                    volume == null ? 1 : volume.get("data").getAsDouble(),
                    System.currentTimeMillis());
        }
        // Published only after the loop, so when no player qualifies, bus, id and track are all
        // cleared together.
        bus = chosenBus;
        trackId = chosenId;
        track = best;
        if (best != null) BrowserMedia.picture(art);
    }

    private static void send(String... args) {
        String target = bus;
        if (target.isEmpty()) return;
        WORK.execute(() -> {
            try {
                List<String> call = new ArrayList<>(List.of(args));
                // Bus and object path go after the verb, so call("Pause") runs busctl call <bus>
                // /org/mpris/MediaPlayer2 org.mpris.MediaPlayer2.Player Pause.
                call.add(1, target);
                call.add(2, PATH);
                run(call.toArray(String[]::new));
                askedAt = 0; // перечитать состояние при ближайшем опросе
            } catch (Exception e) {
                LoggerFactory.getLogger("velratro").debug("player", e);
            }
        });
    }

    /** Метод проигрывателя без аргументов. */
    static void call(String method) {
        send("call", PLAYER, method);
    }

    /** Перемотка на долю трека 0..1; D-Bus ждёт абсолютную позицию в микросекундах. */
    static void seek(double fraction) {
        BrowserMedia.Track now = track();
        if (now == null || trackId.isEmpty()) return;
        send("call", PLAYER, "SetPosition", "ox", trackId,
                String.valueOf((long) (Math.max(0, Math.min(1, fraction)) * now.length() * 1e6)));
    }

    static void volume(double volume) {
        // "d" sends a double, clamped to 0..1 first.
        send("set-property", PLAYER, "Volume", "d", String.valueOf(Math.max(0, Math.min(1, volume))));
    }
}
