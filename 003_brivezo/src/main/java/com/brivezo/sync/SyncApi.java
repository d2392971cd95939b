/*
 * Asynchronous HTTP client for the sync service under MarketplaceApi.API_BASE: sessions, per-build
 * state, and schematic and preview uploads and downloads. Most calls build a request with
 * request() (bearer token if signed in) or requestAnonymous(), send it on the shared client, and
 * map the JSON body onto the Gson types declared here. Any non-2xx status fails the returned
 * future with a CompletionException wrapping MarketplaceApi.HttpException, so callers inspect the
 * cause for the status. sendRequest additionally logs failures before rethrowing.
 */
package com.brivezo.sync;

import com.brivezo.marketplace.MarketplaceApi;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class SyncApi {
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    /**
     * Redirects are never followed, so a 3xx answer reaches the status/100 != 2 checks and fails
     * the call.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .version(MarketplaceApi.httpVersion())
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    private SyncApi() {
    }

    public static URI socketUri() {
        String base = MarketplaceApi.API_BASE;
        String scheme = base.startsWith("https://") ? "wss://" + base.substring(8)
            : base.startsWith("http://") ? "ws://" + base.substring(7) : base;
        return URI.create(scheme + "/sync/ws");
    }

    /**
     * ownerSecret is the value updateSession and deleteSession send as X-Sync-Owner. members
     * defaults to an empty list when the field is absent from the JSON.
     */
    public static final class Session {
        public String id;
        public String code;
        @com.google.gson.annotations.SerializedName("join_url") public String joinUrl;
        public String name;
        @com.google.gson.annotations.SerializedName("share_files") public boolean shareFiles;
        @com.google.gson.annotations.SerializedName("is_owner") public boolean isOwner;
        @com.google.gson.annotations.SerializedName("owner_secret") public String ownerSecret;
        public List<Member> members = List.of();
        @com.google.gson.annotations.SerializedName("expires_at") public long expiresAt;
        @com.google.gson.annotations.SerializedName("ttl_days") public int ttlDays;
    }

    /**
     * A member with a null or blank userId is a guest; RosterNews then tracks that member by name
     * only.
     */
    public static final class Member {
        @com.google.gson.annotations.SerializedName("member_id") public String memberId;
        public String name;
        @com.google.gson.annotations.SerializedName("user_id") public String userId;
        @com.google.gson.annotations.SerializedName("is_admin") public boolean isAdmin;
        @com.google.gson.annotations.SerializedName("is_owner") public boolean isOwner;
        public java.util.Map<String, List<String>> claims;

        public boolean isGuest() {
            return userId == null || userId.isBlank();
        }
    }

    /**
     * rotation defaults to "NONE" when omitted. The size and count fields are boxed, so a missing
     * value stays null and is not confused with zero.
     */
    public static final class RemotePlacement {
        @com.google.gson.annotations.SerializedName("placement_key") public String placementKey;
        @com.google.gson.annotations.SerializedName("schematic_hash") public String schematicHash;
        public String name;
        @com.google.gson.annotations.SerializedName("world_key") public String worldKey;
        public String dimension;
        @com.google.gson.annotations.SerializedName("origin_x") public int originX;
        @com.google.gson.annotations.SerializedName("origin_y") public int originY;
        @com.google.gson.annotations.SerializedName("origin_z") public int originZ;
        public String rotation = "NONE";
        public boolean flipped;
        @com.google.gson.annotations.SerializedName("block_count") public Long blockCount;
        @com.google.gson.annotations.SerializedName("size_x") public Integer sizeX;
        @com.google.gson.annotations.SerializedName("size_y") public Integer sizeY;
        @com.google.gson.annotations.SerializedName("size_z") public Integer sizeZ;
        public Progress progress;
        @com.google.gson.annotations.SerializedName("progress_by") public String progressBy;
        @com.google.gson.annotations.SerializedName("progress_at") public Long progressAt;
        public java.util.Map<String, String> swaps;
        @com.google.gson.annotations.SerializedName("world_fingerprint") public com.google.gson.JsonElement worldPrint;

        /**
         * Only a JSON object counts as a fingerprint; null, arrays and primitives give null.
         */
        private com.google.gson.JsonObject parsePrint() {
            return worldPrint instanceof com.google.gson.JsonObject json ? json : null;
        }

        /**
         * A fingerprint that fails to parse becomes null instead of failing the whole placement,
         * and a parsed one passes through WorldFingerprint.sanitize first.
         */
        public com.telrario.common.world.WorldFingerprint worldFingerprint() {
            com.google.gson.JsonObject json = parsePrint();
            if (json == null) return null;
            try {
                return com.telrario.common.world.WorldFingerprint.sanitize(
                    GSON.fromJson(json, com.telrario.common.world.WorldFingerprint.class));
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        public com.telrario.common.world.WorldSign worldSign() {
            return SyncSign.read(parsePrint());
        }
    }

    public static final class Progress {
        public long required;
        public long placed;
        public long missing;
        @com.google.gson.annotations.SerializedName("wrong_block") public long wrongBlock;
        @com.google.gson.annotations.SerializedName("wrong_state") public long wrongState;
        public long extra;
        public java.util.Map<String, Integer> materials;
    }

    /**
     * Defaults to sending the account token when one exists.
     */
    public static CompletableFuture<Session> createSession(String name, boolean shareFiles) {
        return createSession(name, shareFiles, true);
    }

    /**
     * With withAccount false the request carries no Authorization header. A null name is sent as
     * "", since Map.of rejects null values.
     */
    public static CompletableFuture<Session> createSession(String name, boolean shareFiles, boolean withAccount) {
        String body = GSON.toJson(java.util.Map.of("name", name == null ? "" : name,
            "share_files", shareFiles));
        HttpRequest.Builder builder = withAccount ? request("/sync/sessions")
            : requestAnonymous("/sync/sessions");
        return sendRequest(builder.header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)), Session.class);
    }

    public static CompletableFuture<Session> getSession(String code) {
        return sendRequest(request("/sync/sessions/" + encodeSegment(code)).GET(), Session.class);
    }

    public static final class Section {
        public int x;
        public int y;
        public int z;
        public String d;
        public Long at;
        public String by;
    }

    public static final class BuildState {
        public List<Section> sections;
    }

    /**
     * Both the code and the placement key are encoded as single path segments.
     */
    public static CompletableFuture<BuildState> getState(String code, String placementKey) {
        return sendRequest(request("/sync/sessions/" + encodeSegment(code) + "/builds/"
            + encodeSegment(placementKey) + "/state").GET(), BuildState.class);
    }

    /**
     * share_files goes into the body only when non-null, so a null shareFiles sends "{}". PATCH
     * needs method() because the builder has no shortcut for it.
     */
    public static CompletableFuture<Session> updateSession(String code, String ownerSecret, Boolean shareFiles) {
        Map<String, Object> body = new HashMap<>();
        if (shareFiles != null) {
            body.put("share_files", shareFiles);
        }
        HttpRequest.Builder builder = request("/sync/sessions/" + encodeSegment(code))
            .header("Content-Type", "application/json");
        if (ownerSecret != null) {
            builder.header("X-Sync-Owner", ownerSecret);
        }
        return sendRequest(builder.method("PATCH",
            HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8)), Session.class);
    }

    /**
     * The body is discarded, and a non-2xx status fails with a fixed message. Unlike sendRequest,
     * nothing is logged here.
     */
    public static CompletableFuture<Void> deleteSession(String code, String ownerSecret) {
        HttpRequest.Builder builder = request("/sync/sessions/" + encodeSegment(code)).DELETE();
        if (ownerSecret != null) {
            builder.header("X-Sync-Owner", ownerSecret);
        }
        return CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.discarding())
            .thenAccept(response -> {
                if (response.statusCode() / 100 != 2) {
                    throw new java.util.concurrent.CompletionException(
                        new MarketplaceApi.HttpException(response.statusCode(), "could not end the session"));
                }
            });
    }

    /**
     * The hash goes into the path as given, while the session code is encoded as the query value.
     */
    public static CompletableFuture<Void> uploadSchematic(String hash, String filename, byte[] bytes,
                                                          String sessionCode) {
        return upload("/sync/schematics/" + hash + "?code=" + encodeSegment(sessionCode), filename,
            "application/octet-stream", bytes);
    }

    public static CompletableFuture<Void> uploadPreview(String hash, byte[] png, String sessionCode) {
        return upload("/sync/schematics/" + hash + "/preview?code=" + encodeSegment(sessionCode),
            "preview.png", "image/png", png);
    }

    /**
     * Builds one multipart part named "file". Quotes, CR, LF and backslashes in the filename
     * become '_', so the header line cannot be split, e.g. a"b.nbt becomes a_b.nbt. The content
     * bytes are written raw between the headers and the closing boundary.
     */
    static byte[] multipartBody(String boundary, String filename, String mime, byte[] bytes) throws IOException {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        String safeName = filename.replaceAll("[\"\\r\\n\\\\]", "_");
        body.write(("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
            + "Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    private static CompletableFuture<Void> upload(String path, String filename, String mime, byte[] bytes) {
        // The fixed prefix plus 32 hex digits of a random UUID makes it unlikely that the boundary
        // also occurs inside the file bytes.
        String boundary = "buildprint" + UUID.randomUUID().toString().replace("-", "");
        byte[] body;
        // A failure while building the body becomes a failed future, so callers see it the same
        // way as a network error.
        try {
            body = multipartBody(boundary, filename, mime, bytes);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        // The 120-second timeout replaces the 20 seconds set in requestAnonymous, to allow for
        // large uploads.
        HttpRequest request = request(path)
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", "multipart/form-data; boundary=" + boundary)
            .PUT(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> {
                if (response.statusCode() / 100 != 2) {
                    throw new java.util.concurrent.CompletionException(
                        new MarketplaceApi.HttpException(response.statusCode(), response.body()));
                }
            });
    }

    /**
     * Any non-2xx status fails with "schematic not hosted"; the actual status code is still kept
     * in the HttpException.
     */
    public static CompletableFuture<byte[]> downloadSchematic(String hash) {
        HttpRequest request = request("/sync/schematics/" + hash)
            .timeout(Duration.ofSeconds(60))
            .GET().build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
            .thenApply(response -> {
                if (response.statusCode() / 100 != 2) {
                    throw new java.util.concurrent.CompletionException(
                        new MarketplaceApi.HttpException(response.statusCode(), "schematic not hosted"));
                }
                return response.body();
            });
    }

    /**
     * Every request starts here: API_BASE plus path, passed through
     * MarketplaceApi.SESSION.info().describe, with a 20-second timeout that callers may override.
     */
    private static HttpRequest.Builder requestAnonymous(String path) {
        return MarketplaceApi.SESSION.info()
            .describe(HttpRequest.newBuilder(URI.create(MarketplaceApi.API_BASE + path)))
            .timeout(Duration.ofSeconds(20));
    }

    /**
     * Adds a bearer header only when the account holds a token; without one the request matches
     * requestAnonymous.
     */
    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder builder = requestAnonymous(path);
        String bearer = MarketplaceApi.account().bearerToken();
        if (bearer != null) {
            builder.header("Authorization", "Bearer " + bearer);
        }
        return builder;
    }

    /**
     * Non-2xx statuses and JSON parse errors are both thrown as CompletionException. Transport
     * errors reach the same exceptionally stage, which unwraps one level to log a 401 at info and
     * everything else at warn, then rethrows. Gson maps an empty 2xx body to null rather than an
     * error.
     */
    private static <T> CompletableFuture<T> sendRequest(HttpRequest.Builder builder, Class<T> type) {
        return CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() / 100 != 2) {
                    throw new java.util.concurrent.CompletionException(
                        new MarketplaceApi.HttpException(response.statusCode(), response.body()));
                }
                try {
                    return GSON.fromJson(response.body(), type);
                } catch (Exception e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            })
            .exceptionally(throwable -> {
                Throwable cause = throwable instanceof java.util.concurrent.CompletionException
                    && throwable.getCause() != null ? throwable.getCause() : throwable;
                if (cause instanceof MarketplaceApi.HttpException http && http.status == 401) {
                    com.brivezo.Buildprint.LOGGER.info(
                        "BuildPrint: sync request refused our sign-in (401)");
                } else {
                    com.brivezo.Buildprint.LOGGER.warn("BuildPrint: sync request failed", throwable);
                }
                // Rethrows an existing CompletionException as is, so callers see the same cause;
                // anything else is wrapped.
                throw throwable instanceof java.util.concurrent.CompletionException completion
                    ? completion : new java.util.concurrent.CompletionException(throwable);
            });
    }

    /**
     * URLEncoder uses form encoding, so '/' becomes %2F and a space becomes '+'. This keeps the
     * value inside a single path segment.
     */
    private static String encodeSegment(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
