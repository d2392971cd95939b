/*
 * Keeps one cached `Profile` per lower-cased nickname and fills it from the relay on background
 * daemon threads. `ensure` and `seen` start `load`, which fetches JSON and then, when flagged, the
 * avatar bytes. The decoded avatar image is handed to the client thread through `execute`, where
 * `setAvatar` registers it. The `loading` flag and the `pv` revision stop repeated fetches.
 * `prepareAvatar` turns a local image file into 64x64 PNG bytes, and `upload` posts bio and avatar
 * changes, reporting the result as a toast.
 */
package com.velratro.module;

import com.velratro.gui.Toasts;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Public profiles: a bio and an avatar, stored on the relay and keyed by nickname.
 */
public final class Profiles {

    /**
     * Fields are volatile because a loader thread writes them while other threads read them.
     */
    public static final class Profile {
        /** Bio text; empty when none. */
        public volatile String bio = "";
        /** Server revision; -1 means "not fetched/created yet". */
        public volatile long pv = -1;
        public volatile class_2960 avatar;
        volatile boolean loading;
    }

    private static final Map<String, Profile> CACHE = new ConcurrentHashMap<>();

    /** The cached profile for a name, created empty on first use. */
    public static Profile of(String name) {
        // Lower-casing the key makes "Abc" and "abc" share one entry.
        return CACHE.computeIfAbsent(name.toLowerCase(),
                key -> new Profile());
    }

    public static Profile get(String n) { return of(n); }

    /** The player's avatar texture, or null when none is loaded. */
    public static class_2960 texture(String name) { return of(name).avatar; }

    /** Make sure a profile is being fetched; safe to call every frame. */
    public static void ensure(String raw) {
        // Null and any string that is not 3 to 16 letters, digits or underscores are ignored.
        if (raw == null || !raw.matches("[A-Za-z0-9_]{3,16}")) return;
        Profile p = of(raw);
        // Only the first call fetches. Afterwards `pv` is no longer -1, since `load` always sets
        // it, so per-frame calls cost a map lookup.
        if (p.pv == -1 && !p.loading) seen(raw, 0);
    }

    /** Fetches the profile again when the known revision differs from the given one. */
    public static void seen(String name, long version) {
        Profile p = of(name);
        String url = com.velratro.module.Activity.relayUrl();
        // Nothing happens without a relay URL, when the revision already matches, or while a load
        // is running. With `pv` 5, `seen(name, 5)` returns at once but `seen(name, 6)` refetches.
        if (url.isEmpty() || p.pv == version || p.loading) return;
        // Set before the thread starts, so a second call made before it runs cannot start a
        // duplicate.
        p.loading = true;
        Thread t = new Thread(() -> load(name, version, p, url), "velratro-profile");
        t.setDaemon(true);
        t.start();
    }

    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(4)).build();
    private static final Gson GSON = new Gson();

    private static void load(String name, long version, Profile p, String base) {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(
                    URI.create(base + "/profile/" + name)).timeout(java.time.Duration.ofSeconds(5)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any other status leaves the bio and avatar as they were.
            if (r.statusCode() == 200) {
                JsonObject o = GSON.fromJson(r.body(), JsonObject.class);
                p.bio = o.has("bio") ? o.get("bio").getAsString() : "";
                if (o.has("avatar") && o.get("avatar").getAsBoolean()) {
                    HttpResponse<byte[]> a = HTTP.send(HttpRequest.newBuilder(
                            URI.create(base + "/avatar/" + name)).timeout(java.time.Duration.ofSeconds(6)).GET().build(),
                            HttpResponse.BodyHandlers.ofByteArray());
                    if (a.statusCode() == 200) {
                        class_1011 img = class_1011.method_4309(new java.io.ByteArrayInputStream(a.body()));
                        // The image is decoded on this worker, but registering the texture is
                        // deferred to the client thread, so `avatar` is set some time after `pv`.
                        class_310.method_1551().execute(() -> setAvatar(name, p, img));
                    }
                } else p.avatar = null;
                p.pv = version;
            }
        } catch (Exception ignored) {
            // offline: whatever was received before keeps showing
        } finally {
            // After a failed first load, `pv` still takes the requested revision, so `ensure`
            // stops retrying. A later `seen` with another revision tries again.
            if (p.pv == -1) p.pv = version; // don't ask again every frame
            p.loading = false;
        }
    }

    private static void setAvatar(String name, Profile p, class_1011 img) {
        // Each name maps to one fixed id, so every reload registers under the same id.
        class_2960 id = class_2960.method_60655("velratro", "avatar/" + name.toLowerCase());
        class_310.method_1551().method_1531().method_4616(id,
                new class_1043(() -> "velratro avatar", img));
        p.avatar = id;
    }

    /** Crop an image square, shrink to 64x64 and return PNG bytes. */
    public static byte[] prepareAvatar(java.nio.file.Path file) throws java.io.IOException {
        class_1011 src;
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
            src = class_1011.method_4309(in);
        }
        class_1011 out = new class_1011(64, 64, true);
        try {
            // The centred square uses the shorter side. A 200x120 image gives side 120, x offset
            // 40 and y offset 0.
            int side = Math.min(src.method_4307(), src.method_4323());
            src.method_4300((src.method_4307() - side) / 2, (src.method_4323() - side) / 2, side, side, out);
            // The PNG goes through a temporary file that is deleted in the `finally`, even if
            // reading it back fails.
            java.nio.file.Path tmp = java.nio.file.Files.createTempFile("blv-avatar", ".png");
            try {
                out.method_4314(tmp);
                return java.nio.file.Files.readAllBytes(tmp);
            } finally {
                java.nio.file.Files.deleteIfExists(tmp);
            }
        } finally {
            // Both images are closed whether or not cropping or writing throws.
            src.close();
            out.close();
        }
    }

    /** Save the profile on the server. */
    public static void upload(String bio, byte[] png, boolean removeAvatar) {
        String base = com.velratro.module.Activity.relayUrl();
        // Without a relay URL an error toast is shown and no thread is started.
        if (base.isEmpty()) {
            Toasts.show("Сервер связи не настроен", Toasts.Kind.ERROR);
            return;
        }
        Thread t = new Thread(() -> {
            try {
                JsonObject o = new JsonObject();
                o.addProperty("name", class_310.method_1551().method_1548().method_1676());
                o.addProperty("tok", com.velratro.module.Activity.tokenValue());
                // A null bio or PNG and a false remove flag leave those fields out of the request.
                if (bio != null) o.addProperty("bio", bio);
                if (png != null) o.addProperty("avatar", Base64.getEncoder().encodeToString(png));
                if (removeAvatar) o.addProperty("removeAvatar", true);
                HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/profile"))
                        .timeout(java.time.Duration.ofSeconds(8))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(o.toString())).build(),
                        HttpResponse.BodyHandlers.ofString());
                class_310.method_1551().execute(() -> Toasts.show(
                        r.statusCode() == 200 ? "Профиль сохранён" : "Не удалось сохранить профиль",
                        r.statusCode() == 200 ? Toasts.Kind.SUCCESS : Toasts.Kind.ERROR));
                // The sync wake-up happens only after a 200 response.
                if (r.statusCode() == 200) com.velratro.module.Activity.wakeSync();
            } catch (Exception e) {
                class_310.method_1551().execute(() -> Toasts.show(
                        "Нет связи с сервером Activity", Toasts.Kind.ERROR));
            }
        }, "velratro-profile-save");
        t.setDaemon(true);
        t.start();
    }

    private Profiles() {}
}
