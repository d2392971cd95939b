/*
 * Turns a diffed material list into a JSON body and uploads it to the marketplace, remembering for
 * each schematic key the code and edit token the site returns. share builds the body with payload
 * and checks the saved map. With a saved entry it sends a PUT to that code, falling back to a
 * fresh POST if the site answers 404 or 403; without one it sends a POST. send adds the session's
 * authorization, turns any non-2xx status into an HttpException and requires a code and share_url
 * in the reply. The saved map is read lazily from material_shares.json and written out whole after
 * every remember.
 */
package com.brivezo.client.materials;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.RawMaterials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telrario.common.platform.Platform;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Sharing material lists through the marketplace. The list goes up over
 * the marketplace session's authorized channel.
 *
 * <p>Re-shares reuse the stored code and prove ownership with the edit token
 * the site returned. A lost token (cleared config dir) just means the list
 * gets a new code.
 */
public final class MaterialShare {
    private MaterialShare() {}

    /**
     * Handed back to callers: the site's code and its share_url.
     */
    public record Result(String code, String url) {}

    /** A remembered share: site code + the token that may re-share it. */
    private static final class Saved {
        String code;
        String token;
    }

    /** The site's answer (Gson ignores unknown fields). */
    private static final class Answer {
        String code;
        /**
         * The site's snake_case JSON fields are mapped onto these fields; edit_token may be
         * absent.
         */
        @com.google.gson.annotations.SerializedName("share_url") String shareUrl;
        @com.google.gson.annotations.SerializedName("edit_token") String editToken;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type SAVED = new TypeToken<Map<String, Saved>>() {}.getType();

    /**
     * Null until the first savedFor or remember call. Both are synchronized on the class, so
     * loading and updating this map never interleave.
     */
    private static Map<String, Saved> saved;

    /** Only namespaced ids go up - a hostile payload can't make the site ingest junk. */
    private static final java.util.regex.Pattern ID =
            java.util.regex.Pattern.compile("^[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,127}$");

    /** Row cap per array. */
    private static final int MAX_ROWS = 1024;

    /** Build the upload body from a diffed list: every non-extra entry goes
     *  to {@code built}. Container / entity items also go to {@code raw};
     *  the placeable blocks are counted and expanded through their crafting
     *  chains into further {@code raw} rows. */
    public static com.google.gson.JsonObject payload(String name, com.brivezo.schematic.compare.MaterialList ml,
                                                     int[] size, boolean withProgress,
                                                     java.util.function.Function<String, RawMaterials.Step> recipes,
                                                     String source) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("name", name);
        // Without a size there is no "size" key; negative dimensions become 0, so {-1, 5, 3} is
        // sent as [0, 5, 3].
        if (size != null) {
            com.google.gson.JsonArray d = new com.google.gson.JsonArray();
            for (int v : size) d.add(Math.max(0, v));
            body.add("size", d);
        }

        com.google.gson.JsonArray built = new com.google.gson.JsonArray();
        com.google.gson.JsonArray raw = new com.google.gson.JsonArray();
        // Sums required counts of placeable entries only; container and entity entries are not
        // included.
        long blockTotal = 0;
        // Raw-material inputs: placeable lines are merged per id and
        // expanded through their crafting chains below.
        Map<String, Integer> req = new HashMap<>();
        Map<String, Integer> got = new HashMap<>();
        // Per-id totals of owed counts, passed to RawMaterials.lines as its third input.
        Map<String, Integer> fromCont = new HashMap<>();

        for (MaterialList.Entry e : ml.allEntries()) {
            // Extra entries, ids the pattern rejects and counts of zero or less are left out of
            // built, raw and blockTotal alike.
            if (e.extra() || !ID.matcher(e.blockId()).matches() || e.required() <= 0) continue;
            // A full built array only drops the row; the entry still feeds the raw inputs below,
            // so raw totals still count it.
            if (built.size() < MAX_ROWS)
                built.add(row(e.blockId(), e.required(), withProgress ? e.placed() : -1, false));
            // Container and entity items are copied into raw as they are, never expanded through
            // recipes.
            if (e.container() || e.entity()) {
                if (raw.size() < MAX_ROWS)
                    raw.add(row(e.blockId(), e.required(), withProgress ? e.placed() : -1, false));
            } else {
                blockTotal += e.required();
                // Repeated ids add up: entries of 10 and 6 for one id become a single requirement
                // of 16.
                req.merge(e.blockId(), e.required(), Integer::sum);
                if (e.placed() > 0) got.merge(e.blockId(), e.placed(), Integer::sum);
                if (e.owed() > 0) fromCont.merge(e.blockId(), e.owed(), Integer::sum);
            }
        }
        // Uses continue rather than break, so after raw fills every remaining line is skipped one
        // at a time.
        for (RawMaterials.Line ln : RawMaterials.lines(req, got, fromCont, recipes)) {
            if (raw.size() >= MAX_ROWS || !ID.matcher(ln.id()).matches() || ln.required() <= 0) continue;
            raw.add(row(ln.id(), ln.required(), withProgress ? ln.placed() : -1, ln.estimate()));
        }
        body.addProperty("blocks", blockTotal);
        body.add("built", built);
        body.add("raw", raw);
        if (source != null) body.addProperty("source", source);
        return body;
    }

    /**
     * Passing -1 for placed leaves the key out. Otherwise placed is capped at required, so
     * required 10 with placed 12 is sent as 10. "estimate" is written only when true.
     */
    private static com.google.gson.JsonObject row(String id, long required, long placed, boolean estimate) {
        com.google.gson.JsonObject r = new com.google.gson.JsonObject();
        r.addProperty("id", id);
        r.addProperty("required", required);
        if (placed >= 0) r.addProperty("placed", Math.min(placed, required));
        if (estimate) r.addProperty("estimate", true);
        return r;
    }

    /** Share a list: update the remembered one when its token still works,
     *  otherwise (no token, revoked token, deleted list) create a new one. */
    public static CompletableFuture<Result> share(String key, String name,
                                                  com.brivezo.schematic.compare.MaterialList ml,
                                                  int[] size, boolean withProgress) {
        // With no version known the source is "BuildPrint " with nothing after it.
        com.google.gson.JsonObject body = payload(name, ml, size, withProgress, RawRecipes::of,
                "BuildPrint " + Platform.modVersion("buildprint").orElse(""));
        // Serialized once; the PUT and any fallback POST send this same string.
        String json = body.toString();

        Saved prev = savedFor(key);
        CompletableFuture<Answer> sent;
        if (prev != null) {
            // The stored code is URL-encoded into the path, and the stored token goes along as the
            // X-Edit-Token header.
            sent = send("PUT", "/materials/lists/" + URLEncoder.encode(prev.code, StandardCharsets.UTF_8), json, prev.token)
                    .exceptionallyCompose(err -> {
                        // A failure from an earlier stage may arrive wrapped in a
                        // CompletionException; unwrapping exposes the HttpException thrown by
                        // send.
                        Throwable cause = err instanceof CompletionException && err.getCause() != null
                                ? err.getCause() : err;
                        // Only these two statuses lead to a new list; any other status or a
                        // network error fails the future with the unwrapped cause.
                        if (cause instanceof MarketplaceApi.HttpException h
                                && (h.status == 404 || h.status == 403)) {
                            // list gone or token no longer valid - start over
                            return send("POST", "/materials/lists", json, null);
                        }
                        return CompletableFuture.failedFuture(cause);
                    });
        } else {
            sent = send("POST", "/materials/lists", json, null);
        }
        return sent.thenApply(a -> {
            // If the reply carries no edit token, nothing is remembered and any earlier saved
            // entry is left as it was.
            if (a.editToken != null) remember(key, a.code, a.editToken);
            return new Result(a.code, a.shareUrl);
        });
    }

    private static CompletableFuture<Answer> send(String method, String path, String json, String editToken) {
        String url = MarketplaceApi.API_BASE + path;
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        // Only PUT re-shares pass a token; POSTs pass null and send no header.
        if (editToken != null) b.header("X-Edit-Token", editToken);
        HttpRequest req = MarketplaceApi.SESSION.authorized(b, url).build();
        return MarketplaceApi.SESSION.http().sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> {
                    // The session sees every status, errors included, before the check below.
                    MarketplaceApi.SESSION.noteStatus(url, r.statusCode());
                    // Anything outside 200–299 fails here, for example 301 or 404, with the
                    // response body kept in the exception.
                    if (r.statusCode() / 100 != 2) {
                        throw new CompletionException(new MarketplaceApi.HttpException(r.statusCode(), r.body()));
                    }
                    Answer a = GSON.fromJson(r.body(), Answer.class);
                    // A 2xx reply that lacks a code or share_url still counts as a failure.
                    if (a == null || a.code == null || a.shareUrl == null)
                        throw new CompletionException(new IllegalStateException("The site's answer had no link"));
                    return a;
                });
    }

    // ---- saved lists (schematic key -> code/token) ----

    private static synchronized Saved savedFor(String key) {
        // The first lookup reads the file; later lookups use the map in memory.
        if (saved == null) load();
        return saved.get(key);
    }

    private static synchronized void remember(String key, String code, String token) {
        if (saved == null) load();
        Saved s = new Saved();
        s.code = code;
        s.token = token;
        saved.put(key, s);
        // Every remember rewrites the whole file while the class lock is held.
        flush();
    }

    /**
     * Takes no lock of its own; it is called only from remember, which holds it. A failed write is
     * logged and the entry stays in memory, so it is gone after a restart.
     */
    private static void flush() {
        Path f = file();
        try {
            com.telrario.common.config.SafeFiles.writeString(f, GSON.toJson(saved, SAVED));
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Couldn't save the shared material list links", e);
        }
    }

    /**
     * Entries missing a code or a token are dropped, since a re-share needs both. An unreadable
     * file leaves the map empty.
     */
    private static void load() {
        saved = new TreeMap<>();
        Path f = file();
        if (!Files.isRegularFile(f)) return;
        try {
            Map<String, Saved> res = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), SAVED);
            if (res == null) return;
            res.forEach((k, v) -> {
                if (v != null && v.code != null && v.token != null) saved.put(k, v);
            });
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Couldn't read the shared material list links, starting empty", e);
        }
    }

    /**
     * Sits in the same root folder as material_checks.json.
     */
    private static Path file() {
        return BuildprintPaths.root().resolve("material_shares.json");
    }
}
