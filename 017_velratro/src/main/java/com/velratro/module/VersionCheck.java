package com.velratro.module;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.class_310;

/**
 * Auto-update. The relay's /version endpoint reports the latest version and the relay-relative path
 * of its jar; a newer jar is downloaded into mods and older jars are moved to the Trash.
 */
public final class VersionCheck {
    private VersionCheck() {}

    /** version plus the relay-relative path of the jar */
    public record Info(String version, String url) {}

    private static volatile Info latest;
    private static volatile boolean checked;
    /** a new version is downloaded into mods; the game is closed and started again to apply it */
    private static volatile boolean updateReady;
    /** Old jars that could not be moved to the Trash yet; retried on shutdown. */
    private static final java.util.List<java.nio.file.Path> pendingTrash =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    private static volatile boolean shutdownHookReady;

    private static synchronized void prepareShutdownHook() {
        if (shutdownHookReady) return;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (java.nio.file.Path stale : pendingTrash) moveToTrash(stale);
        }, "velratro-update-shutdown"));
        shutdownHookReady = true;
    }

    private static boolean moveToTrash(java.nio.file.Path path) {
        try {
            if (!java.nio.file.Files.exists(path)) return true;
            return java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH)
                    && java.awt.Desktop.getDesktop().moveToTrash(path.toFile());
        } catch (Exception e) {
            return false;
        }
    }

    public static String currentVersion() {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("velratro")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("0.0.0");
    }

    /** negative if cur is older; non-digits in each part are ignored */
    private static int compare(String cur, String lat) {
        String[] a = cur.split("\\.", -1);
        String[] b = lat.split("\\.", -1);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The jar has been replaced - the game itself must be closed and started again. */
    public static boolean updateRequired() {
        return updateReady;
    }

    private static boolean newerAvailable() {
        Info l = latest;
        return l != null && compare(currentVersion(), l.version()) < 0;
    }

    public static Info latest() {
        return latest;
    }

    /** Runs once in the background; any failure is ignored. */
    public static void checkAsync() {
        if (checked) return;
        checked = true;
        Thread t = new Thread(() -> {
            try {
                String relay = Activity.relayUrl();
                if (relay.isEmpty()) return;
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
                HttpResponse<String> res = client.send(
                        HttpRequest.newBuilder(URI.create(relay + "/version"))
                                .timeout(Duration.ofSeconds(6)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() != 200) return;
                JsonObject json = new Gson().fromJson(res.body(), JsonObject.class);
                latest = new Info(json.get("version").getAsString(),
                        json.has("url") ? json.get("url").getAsString() : "");
                if (newerAvailable()) download(() -> {
                    updateReady = true;
                    class_310.method_1551().execute(() -> {
                        // the update screen is only opened while no world is loaded
                        class_310 c = class_310.method_1551();
                        if (c.field_1687 == null) c.method_1507(new com.velratro.menu.UpdateScreen());
                    });
                }, m -> {});
            } catch (Exception ignored) {
            }
        }, "velratro-version-check");
        t.setDaemon(true);
        t.start();
    }

    /** Fetches the jar from the relay into mods; older jars go to the Trash. */
    public static void download(Runnable onDone, java.util.function.Consumer<String> onError) {
        Info l = latest;
        if (l == null || l.url().isEmpty()) { onError.accept("Нет ссылки на обновление"); return; }
        Thread t = new Thread(() -> {
            try {
                String relay = Activity.relayUrl();
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
                HttpResponse<byte[]> res = client.send(
                        HttpRequest.newBuilder(URI.create(relay + l.url()))
                                .timeout(Duration.ofSeconds(60)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) { onError.accept("Сервер вернул ошибку " + res.statusCode()); return; }

                java.nio.file.Path dir = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("mods");
                java.nio.file.Files.createDirectories(dir);
                java.nio.file.Path target = dir.resolve("velratro-" + l.version() + ".jar");
                java.nio.file.Path part = java.nio.file.Files.createTempFile(dir, "velratro-update-", ".part");
                try {
                    java.nio.file.Files.write(part, res.body());
                    try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(part.toFile())) {
                        if (zf.getEntry("fabric.mod.json") == null)
                            throw new java.io.IOException("Скачан не JAR мода");
                    }
                    java.nio.file.Files.move(part, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    java.nio.file.Files.deleteIfExists(part);
                }

                // old jars that cannot be trashed now are retried on shutdown
                prepareShutdownHook();
                try (var stream = java.nio.file.Files.newDirectoryStream(dir, "{velratro,blvisuals}-*.jar")) {
                    for (java.nio.file.Path old : stream) {
                        if (old.equals(target)) continue;
                        if (!moveToTrash(old)) pendingTrash.add(old);
                    }
                }
                onDone.run();
            } catch (Exception e) {
                onError.accept("Не удалось скачать: " + e.getMessage());
            }
        }, "velratro-update-download");
        t.setDaemon(true);
        t.start();
    }
}
