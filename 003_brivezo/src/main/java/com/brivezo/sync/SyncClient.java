package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.MarketplaceApi;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldSign;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A WebSocket client for one shared sync session. One instance joins one code. It keeps the link
 * alive with pings, reconnects itself, and turns the server's frames into listener callbacks.
 */
public final class SyncClient {

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** Reconnect delays in ticks (20/sec): 2 s, 5 s, 10 s, 20 s, then every 30 s. */
    private static final int[] RETRY_TICKS = {40, 100, 200, 400, 600};
    /**
     * Ticks of outbound silence before a ping: 1200 ticks at 20 per second is 60 s. Any frame sent
     * restarts the count.
     */
    private static final int KEEPALIVE_TICKS = 1200;

    private final String code;
    private final String displayName;
    private final String ownerSecret;
    private final Listener listener;

    /**
     * Non-null from the moment the socket opens until a drop, a stop or close. Socket callbacks
     * write it and the game tick reads it, so it is volatile.
     */
    private volatile WebSocket socket;
    /**
     * The last send handed to a socket. The next send waits for it, since a WebSocket allows only
     * one outstanding send at a time. Guarded by this.
     */
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
    /**
     * Holds text fragments until the last fragment of a message arrives. Only the Handler touches
     * it.
     */
    private final StringBuilder partial = new StringBuilder();
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Index into RETRY_TICKS. It resets only when the server answers "joined", so a link that
     * opens but never joins keeps backing off.
     */
    private int retryIndex;
    /**
     * Zero means no reconnect is pending. A positive value counts down in tick while the socket is
     * null.
     */
    private int retryCountdown;
    private int keepaliveTicks;
    /**
     * Decides whether a drop is reported as dropped or as a connect failure.
     */
    private volatile boolean everJoined;
    /** The last thing logged, so an endlessly failing link does not repeat the same line. */
    private String lastNote;

    public SyncClient(String code, String displayName, String ownerSecret, Listener listener) {
        this.code = code;
        this.displayName = displayName;
        this.ownerSecret = ownerSecret;
        this.listener = listener;
    }

    /** Logs a line about the session, unless it is the same as the last one. */
    private void note(String line) {
        if (line.equals(lastNote)) return;
        lastNote = line;
        Buildprint.LOGGER.info("BuildPrint: sync session {}: {}", code, line);
    }

    /** The root cause's class name and message, without the wrapping exceptions. */
    private static String rootMessage(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /** The session code this client joins. */
    public String code() {
        return code;
    }

    /** Whether the socket is currently open. */
    public boolean connected() {
        // True once the socket has opened, even before the server has answered the join.
        return socket != null;
    }

    /**
     * Opens the socket and sends {@code join}; a failure schedules a retry.
     */
    public void connect() {
        // After close, session_deleted or a no_session error, nothing reopens the link.
        if (stopped.get()) return;

        HTTP.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(SyncApi.socketUri(), new Handler())
                .whenComplete((opened, error) -> {
                    if (error != null) {
                        Buildprint.LOGGER.debug("BuildPrint: sync socket failed to connect", error);
                        note("could not connect: " + rootMessage(error));
                        scheduleRetry("buildprint.sync.error.connect");
                        return;
                    }
                    // From here on, tick sends keepalives instead of counting down a retry.
                    socket = opened;
                    // close may have run while the connect was pending; it then saw no socket.
                    if (stopped.get()) {
                        socket = null;
                        opened.abort();
                        return;
                    }
                    JsonObject join = new JsonObject();
                    join.addProperty("op", "join");
                    join.addProperty("code", code);
                    join.addProperty("name", displayName);
                    // The bearer token and the owner secret are sent only when present. A null
                    // leaves the key out of the join frame.
                    String bearer = MarketplaceApi.account().bearerToken();
                    if (bearer != null) join.addProperty("token", bearer);
                    if (ownerSecret != null) join.addProperty("owner_secret", ownerSecret);
                    queueSend(opened, GSON.toJson(join));
                });
    }

    /** Called once per game tick: keeps the link warm and fires due reconnects. */
    public void tick() {
        if (stopped.get()) return;

        if (socket != null) {
            // sendFrame also zeroes keepaliveTicks, so a ping goes out only after 1200 ticks
            // without any outgoing frame.
            if (++keepaliveTicks >= KEEPALIVE_TICKS) {
                keepaliveTicks = 0;
                JsonObject ping = new JsonObject();
                ping.addProperty("op", "ping");
                sendFrame(ping);
            }
            return;
        }

        // Checking for a positive value first keeps an idle zero from going negative. connect
        // fires once, on the tick the count reaches zero. Example: a first failure sets 40, and
        // the reconnect runs on the 40th tick after it.
        if (retryCountdown > 0 && --retryCountdown == 0) {
            connect();
        }
    }

    /** Leaves the session for good: no reconnect, and the server is told politely. */
    public void close() {
        // stopped is set before the socket closes, so the close callback this triggers reports
        // reconnecting as false instead of scheduling a retry.
        stopped.set(true);
        WebSocket open = socket;
        // Cleared before closing so that tick and the senders stop using it at once.
        socket = null;
        if (open != null) {
            try {
                open.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            } catch (Exception ignored) {
                // The socket is going away anyway.
            }
            // abort releases the socket without waiting for the server to answer the close.
            open.abort();
        }
    }

    /**
     * Shares one build with the session.
     * @param size {@code {blocks, sizeX, sizeY, sizeZ}}, or null to leave the size out
     */
    public void sendPlacement(String placementKey, String schematicHash, String name, String worldKey,
                              String dimension, int originX, int originY, int originZ, String rotation,
                              boolean flipped, long[] size, Map<String, Integer> materials,
                              Map<String, String> swaps, Map<String, Integer> sourceMaterials,
                              WorldFingerprint world, WorldSign sign) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "place");
        msg.add("placement", placementJson(placementKey, schematicHash, name, worldKey, dimension,
                originX, originY, originZ, rotation, flipped, size, materials, swaps,
                sourceMaterials, world, sign));
        sendFrame(msg);
    }

    /**
     * A placement's wire JSON, without the envelope.
     */
    static JsonObject placementJson(String placementKey, String schematicHash, String name,
                                    String worldKey, String dimension, int originX, int originY,
                                    int originZ, String rotation, boolean flipped, long[] size,
                                    Map<String, Integer> materials, Map<String, String> swaps,
                                    Map<String, Integer> sourceMaterials, WorldFingerprint world,
                                    WorldSign sign) {
        JsonObject p = new JsonObject();
        p.addProperty("placement_key", placementKey);
        p.addProperty("schematic_hash", schematicHash);
        if (name != null) p.addProperty("name", name);
        if (worldKey != null) p.addProperty("world_key", worldKey);
        if (dimension != null) p.addProperty("dimension", dimension);
        p.addProperty("origin_x", originX);
        p.addProperty("origin_y", originY);
        p.addProperty("origin_z", originZ);
        p.addProperty("rotation", rotation);
        p.addProperty("flipped", flipped);
        // Size fields are written only for exactly four entries. Any other length leaves all four
        // out.
        if (size != null && size.length == 4) {
            p.addProperty("block_count", size[0]);
            p.addProperty("size_x", size[1]);
            p.addProperty("size_y", size[2]);
            p.addProperty("size_z", size[3]);
        }
        if (materials != null && !materials.isEmpty()) p.add("materials", GSON.toJsonTree(materials));
        // swaps is always present, as an empty object when null. The other material maps are left
        // out when null or empty.
        p.add("swaps", GSON.toJsonTree(swaps == null ? Map.of() : swaps));
        if (sourceMaterials != null && !sourceMaterials.isEmpty())
            p.add("source_materials", GSON.toJsonTree(sourceMaterials));

        // The world fingerprint and the world sign travel in one object (the sign under its "sign"
        // key); absent when neither exists.
        boolean hasGeometry = world != null && !world.isEmpty();
        if (hasGeometry || sign != null) {
            JsonObject geometry = hasGeometry ? GSON.toJsonTree(world).getAsJsonObject() : new JsonObject();
            // With only a sign, an empty samples array is added so the record still carries that
            // field, for example {"samples":[],"sign":{...}}.
            if (!hasGeometry) geometry.add("samples", new JsonArray());
            if (sign != null) geometry.add(SyncSign.FIELD, SyncSign.write(sign));
            p.add("world_fingerprint", geometry);
        }
        return p;
    }

    /** Promotes or demotes a member. */
    public void sendRole(String memberId, boolean admin) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", admin ? "promote" : "demote");
        msg.addProperty("member_id", memberId);
        sendFrame(msg);
    }

    /** Removes a shared build. */
    public void sendRemove(String placementKey) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "remove");
        msg.addProperty("placement_key", placementKey);
        sendFrame(msg);
    }

    /** Publishes a claim toggle of one material. */
    public void sendClaim(String placementKey, String material, boolean claimed) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "claim");
        msg.addProperty("placement_key", placementKey);
        msg.addProperty("material", material);
        msg.addProperty("claimed", claimed);
        sendFrame(msg);
    }

    /** Broadcasts local progress on one shared build. */
    public void sendProgress(String placementKey, SyncApi.Progress progress) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "progress");
        msg.addProperty("placement_key", placementKey);
        msg.add("progress", GSON.toJsonTree(progress));
        sendFrame(msg);
    }

    /**
     * Sends captured block sections for one shared build; {@code baseline} marks a full snapshot.
     */
    public void sendState(String placementKey, List<Map<String, Object>> sections, boolean baseline) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "state");
        msg.addProperty("placement_key", placementKey);
        if (baseline) msg.addProperty("baseline", true);
        msg.add("sections", GSON.toJsonTree(sections));
        sendFrame(msg);
    }

    private void sendFrame(JsonObject msg) {
        WebSocket open = socket;
        // Frames sent while disconnected are dropped, not queued.
        if (open == null) return;
        keepaliveTicks = 0;
        queueSend(open, GSON.toJson(msg));
    }

    /** Sends one text frame once every earlier send has finished, logging a failed send. */
    private synchronized void queueSend(WebSocket open, String text) {
        lastSend = lastSend.handle((r, e) -> null)
                .thenCompose(ignored -> open.sendText(text, true))
                .whenComplete((r, e) -> {
                    if (e != null) Buildprint.LOGGER.debug("BuildPrint: sync send failed", e);
                });
    }

    /** Opens the retry window after a drop, unless stopped, and tells the listener. */
    private void scheduleRetry(String cause) {
        // Clearing the socket moves tick from sending keepalives to counting down the retry.
        socket = null;
        if (stopped.get()) {
            listener.onClosed(cause, false);
            return;
        }
        // The index is capped at the last entry. Example: the sixth and later failures (retryIndex
        // 5 or more) all wait 600 ticks, which is 30 s.
        retryCountdown = RETRY_TICKS[Math.min(retryIndex, RETRY_TICKS.length - 1)];
        retryIndex++;
        listener.onClosed(cause, true);
    }

    // ---- frames in -------------------------------------------------------------------------

    /** Reads one server frame and routes it to the listener. */
    private void handleFrame(String text) {
        JsonObject msg;
        try {
            // A frame that is not a JSON object is ignored without logging.
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return;
        }

        // A frame without an op falls to the default branch and is ignored.
        switch (msg.has("op") ? msg.get("op").getAsString() : "") {
            case "joined" -> {
                everJoined = true;
                // A successful join clears the remembered note, so the same failure logs again
                // after a later drop. It also restarts the backoff at 2 s.
                lastNote = null;
                retryIndex = 0;
                SyncApi.Session session = GSON.fromJson(msg.get("session"), SyncApi.Session.class);
                List<SyncApi.RemotePlacement> placements = new ArrayList<>();
                if (msg.has("placements")) {
                    for (JsonElement e : msg.getAsJsonArray("placements")) {
                        // One unreadable build is left out rather than losing the whole list.
                        try {
                            placements.add(GSON.fromJson(e, SyncApi.RemotePlacement.class));
                        } catch (RuntimeException badEntry) {
                            Buildprint.LOGGER.warn("BuildPrint: left out a shared build that couldn't be read", badEntry);
                        }
                    }
                }
                listener.onJoined(msg.has("member_id") ? msg.get("member_id").getAsString() : null,
                        session, placements);
            }
            case "placement" -> listener.onPlacement(
                    GSON.fromJson(msg.get("placement"), SyncApi.RemotePlacement.class));
            case "placement_removed" -> listener.onPlacementRemoved(
                    msg.get("placement_key").getAsString(),
                    msg.has("by") && !msg.get("by").isJsonNull() ? msg.get("by").getAsString() : null);
            case "progress" -> listener.onProgress(
                    msg.get("placement_key").getAsString(),
                    GSON.fromJson(msg.get("progress"), SyncApi.Progress.class),
                    msg.has("progress_by") && !msg.get("progress_by").isJsonNull()
                            ? msg.get("progress_by").getAsString() : null);
            case "state" -> {
                List<SyncApi.Section> sections = new ArrayList<>();
                if (msg.has("sections") && msg.get("sections").isJsonArray()) {
                    for (com.google.gson.JsonElement element : msg.getAsJsonArray("sections")) {
                        // Unlike the joined placements, one unreadable section throws and loses
                        // the whole frame. onText catches and logs it.
                        sections.add(GSON.fromJson(element, SyncApi.Section.class));
                    }
                }
                listener.onState(msg.get("placement_key").getAsString(), sections);
            }
            case "members" -> {
                List<SyncApi.Member> members = new ArrayList<>();
                // The members array is required here. A frame without it throws and is logged by
                // onText.
                for (JsonElement e : msg.getAsJsonArray("members")) {
                    members.add(GSON.fromJson(e, SyncApi.Member.class));
                }
                listener.onMembers(members);
            }
            case "session_updated" -> listener.onSessionUpdated(
                    GSON.fromJson(msg.get("session"), SyncApi.Session.class));
            case "session_deleted" -> {
                note("ended by its owner; forgetting it");
                // Stopped before onClosed, so no retry is scheduled when the server then closes
                // the socket.
                stopped.set(true);
                socket = null;
                listener.onClosed("buildprint.sync.error.ended", false);
            }
            case "error" -> {
                String errorCode = msg.has("code") ? msg.get("code").getAsString() : "";
                // The server has no session with this code, so reconnecting would only repeat the
                // refusal: stop for good instead of retrying.
                boolean fatal = "no_session".equals(errorCode);
                if (fatal) {
                    note("the server has no session with this code; forgetting it");
                    stopped.set(true);
                    socket = null;
                    listener.onClosed("buildprint.sync.error.no_session", false);
                    return;
                }
                String serverMessage = msg.has("message") && !msg.get("message").isJsonNull()
                        ? msg.get("message").getAsString() : errorCode;
                // Any other error code keeps the link open and only reports the refusal.
                Buildprint.LOGGER.info("BuildPrint: sync server said: {}", serverMessage);
                // The placement the refusal concerns, if the server named one; an empty key counts as none.
                String key = msg.has("placement_key") && !msg.get("placement_key").isJsonNull()
                        ? msg.get("placement_key").getAsString() : null;
                listener.onRefused(errorCode, serverMessage, key == null || key.isEmpty() ? null : key);
            }
            default -> {
                // Any other op: nothing to do.
            }
        }
    }

    // ---- the socket --------------------------------------------------------------------------

    /** WebSocket callbacks; fragmented text frames are reassembled before parsing. */
    private final class Handler implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            // The java.net.http WebSocket delivers nothing until messages are requested. This asks
            // for the first one.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Only the last fragment of a message has last set to true. Earlier fragments are only
            // buffered.
            partial.append(data);
            if (last) {
                String text = partial.toString();
                // Cleared before handling, so a frame that throws cannot leave text behind for the
                // next message.
                partial.setLength(0);
                try {
                    handleFrame(text);
                } catch (Exception e) {
                    Buildprint.LOGGER.warn("BuildPrint: sync frame failed", e);
                }
            }
            // Requested after every fragment, including partial ones, or delivery would stall.
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // After a stop the close is expected and is not noted.
            if (!stopped.get()) {
                note("connection closed (" + statusCode
                        + (reason == null || reason.isBlank() ? "" : " " + reason) + ")"
                        + (everJoined ? "" : " before joining"));
            }
            // A close before any join is reported as a connect failure, which tells the user why
            // joining never happened.
            scheduleRetry(everJoined ? "buildprint.sync.error.dropped" : "buildprint.sync.error.connect");
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            Buildprint.LOGGER.debug("BuildPrint: sync socket error", error);
            // As in onClose, scheduleRetry runs even after a stop, so the listener hears
            // reconnecting as false.
            if (!stopped.get()) note("connection error: " + rootMessage(error));
            scheduleRetry("buildprint.sync.error.connect");
        }
    }

    /**
     * What the link reports to the app.
     */
    public interface Listener {
        /**
         * memberId is null when the joined frame carries none. placements holds only the entries
         * that could be read.
         */
        void onJoined(String memberId, SyncApi.Session session, List<SyncApi.RemotePlacement> placements);

        void onPlacement(SyncApi.RemotePlacement placement);

        /**
         * by is null when the server sent none, or sent null.
         */
        void onPlacementRemoved(String placementKey, String by);

        void onProgress(String placementKey, SyncApi.Progress progress, String by);

        /**
         * Captured block sections arrived for one shared build. The default ignores them.
         */
        default void onState(String placementKey, List<SyncApi.Section> sections) {
        }

        void onMembers(List<SyncApi.Member> members);

        void onSessionUpdated(SyncApi.Session session);

        /**
         * The server refused an operation. placementKey names the build it concerned, or is null
         * when the server named none.
         */
        void onRefused(String code, String message, String placementKey);

        /**
         * The link dropped. reconnecting is true for a drop that will be retried after a delay, and
         * false when the client has stopped (closed, or the session ended or does not exist).
         */
        void onClosed(String reason, boolean reconnecting);
    }
}
