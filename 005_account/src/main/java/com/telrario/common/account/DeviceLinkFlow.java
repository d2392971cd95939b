package com.telrario.common.account;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The client half of the device flow: one WebSocket that carries the flow end
 * to end, a fresh {@link DeviceCrypto} for the attempt, and -- on
 * {@code approved} -- decryption of the issued token before it is stored.
 *
 * Callbacks fire on the WebSocket's own threads.  The crypto material is
 * destroyed on every terminal outcome, approval included.
 */
public final class DeviceLinkFlow {

    public interface Listener {
        /** URL and code are usable from this point on. */
        void onStarted(String userCode, String verificationUrlComplete);
        /** Terminal success: the token is in the store. */
        void onApproved(AccountStore.Account account);
        /** Terminal failure.  {@code msgKey} is a lang key; {@code detail}
         *  is extra text or null. */
        void onFailed(String msgKey, String detail);
    }

    /** Connect budget for the HTTP client and the socket. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);

    private static final Gson GSON = new Gson();

    private final TelraRioClient client;
    private final Listener listener;
    private final HttpClient http;

    private DeviceCrypto crypto;
    private WebSocket socket;
    private String deviceId;

    /** Accumulator for fragmented text frames. */
    private final StringBuilder partial = new StringBuilder();

    /** Flipped on the first terminal outcome so only one of onApproved and
     *  onFailed is ever reported. */
    private final AtomicBoolean settled = new AtomicBoolean(false);

    DeviceLinkFlow(Listener listener, TelraRioClient client) {
        this.listener = listener;
        this.client = client;
        this.http = HttpClient.newBuilder()
            .version(client.httpVersion())
            .connectTimeout(CONNECT_TIMEOUT)
            .build();
    }

    /** {@code <apiBase>/auth/device/ws}, https→wss / http→ws. */
    private URI endpoint() {
        String base = client.apiBase();
        String wsBase;
        if (base.startsWith("https://")) wsBase = "wss://" + base.substring("https://".length());
        else if (base.startsWith("http://")) wsBase = "ws://" + base.substring("http://".length());
        else wsBase = base;
        return URI.create(wsBase + "/auth/device/ws");
    }

    /** Generate the key, open the socket, send {@code start}. */
    public void start() {
        try {
            // A fresh key pair is made for every attempt. If this fails, the failure is reported
            // before any socket is opened.
            this.crypto = DeviceCrypto.generate();
        } catch (DeviceCrypto.GeneralSecurityFailure e) {
            client.log().error("{}: could not start a sign-in", client.info().name(), e);
            fail("telrario_account.error.crypto", e.getMessage());
            return;
        }
        this.http.newWebSocketBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .buildAsync(endpoint(), new Handler())
            .whenComplete((conn, err) -> {
                // A failed connect is terminal and tears down the crypto material through fail().
                if (err != null) {
                    client.log().warn("{}: sign-in socket failed to connect",
                        client.info().name(), err);
                    fail("telrario_account.error.connect", err.getMessage());
                    return;
                }
                this.socket = conn;
                // A flow that settled while connecting, such as a cancel, closes the late socket.
                if (this.settled.get()) {
                    doClose();
                    return;
                }
                JsonObject msg = new JsonObject();
                msg.addProperty("op", "start");
                try {
                    // The public key lets the server encrypt the issued token for this attempt
                    // only.
                    msg.addProperty("client_public_key", this.crypto.publicKeyBase64());
                } catch (DeviceCrypto.GeneralSecurityFailure e) {
                    fail("telrario_account.error.crypto", e.getMessage());
                    return;
                }
                // Client identity travels on the start frame itself.
                msg.addProperty("client_name", this.client.info().name());
                msg.addProperty("client_version", this.client.info().modVersion());
                msg.addProperty("game_version", ClientInfo.gameVersion());
                // The whole start message is sent as a single final frame.
                conn.sendText(GSON.toJson(msg), true);
            });
    }

    /** Abandon the flow; no callback fires afterwards. */
    public void cancel() {
        // Marked settled before closing, so the onClose callback that follows finds nothing to
        // report.
        this.settled.set(true);
        doClose();
    }

    private void doClose() {
        // The field is cleared before closing, so a second call does nothing. sendClose is
        // best-effort and abort always follows.
        WebSocket open = this.socket;
        this.socket = null;
        if (open != null) {
            try { open.sendClose(WebSocket.NORMAL_CLOSURE, "done"); } catch (Exception ignored) { }
            open.abort();
        }
        DeviceCrypto keys = this.crypto;
        this.crypto = null;
        // Key material is destroyed on every close, whichever outcome caused it.
        if (keys != null) keys.destroy();
    }

    /** Terminal failure: closes the flow and reports it, unless an outcome
     *  was already settled. */
    private void fail(String msgKey, String detail) {
        // Only the first terminal outcome passes. The flow is closed before the listener is told.
        if (this.settled.compareAndSet(false, true)) {
            doClose();
            this.listener.onFailed(msgKey, detail);
        }
    }

    /** Runs on the WebSocket's thread(s). */
    private void handleFrame(String raw) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception e) {
            fail("telrario_account.error.protocol", "malformed frame");
            return;
        }
        // A missing op reads as "" and falls through to the ignored default. A non-string op
        // throws, which onText turns into a protocol failure.
        String op = msg.has("op") ? msg.get("op").getAsString() : "";
        switch (op) {
            case "started" -> {
                // Kept for decrypting the approval, where it is passed to open().
                this.deviceId = optString(msg, "device_id");
                String userCode = optString(msg, "user_code");
                String url = optString(msg, "verification_url_complete");
                // All three fields are required, and JSON null counts as missing.
                if (this.deviceId == null || userCode == null || url == null) {
                    fail("telrario_account.error.protocol", "incomplete start frame");
                    return;
                }
                this.listener.onStarted(userCode, url);
            }
            case "pending" -> { /* keep-alive */ }
            case "resumed" -> { }
            case "approved" -> handleApproved(msg);
            case "denied" -> fail("telrario_account.error.denied", null);
            case "expired" -> fail("telrario_account.error.expired", null);
            case "error" -> fail("telrario_account.error.server", optString(msg, "message"));
            default -> { // unknown op, ignore
                this.client.log().debug("{}: ignoring unknown sign-in frame {}",
                    this.client.info().name(), op);
            }
        }
    }

    private void handleApproved(JsonObject msg) {
        // Settled up front, so the close below can't also report a failure. For that reason the
        // failure paths here call the listener directly instead of fail().
        if (!this.settled.compareAndSet(false, true)) return;
        try {
            JsonObject envelope = msg.getAsJsonObject("envelope");
            if (envelope == null) throw new IllegalStateException("no envelope");
            int version = envelope.has("v") ? envelope.get("v").getAsInt() : -1;
            // Only envelope version 1 is understood. A missing "v" reads as -1.
            if (version != 1) {
                doClose();
                this.listener.onFailed("telrario_account.error.version",
                    "envelope v" + version);
                return;
            }
            String plaintext = this.crypto.open(
                envelope.get("server_public_key").getAsString(),
                envelope.get("salt").getAsString(),
                envelope.get("nonce").getAsString(),
                envelope.get("ciphertext").getAsString(),
                this.deviceId);
            JsonObject payload = JsonParser.parseString(plaintext).getAsJsonObject();

            AccountStore.Account account = new AccountStore.Account();
            account.accessToken = payload.get("access_token").getAsString();
            // The issue time comes from the local clock; expires_in is in seconds. For example,
            // now=1000 and expires_in=3600 give expiresAt=4600, and rotation becomes due from
            // 2800.
            long now = System.currentTimeMillis() / 1000L;
            long expiresIn = payload.has("expires_in") ? payload.get("expires_in").getAsLong() : 0L;
            account.issuedAt = now;
            // An absent or non-positive expires_in stores 0, which means no expiry.
            account.expiresAt = expiresIn > 0 ? now + expiresIn : 0L;
            JsonObject user = payload.getAsJsonObject("user");
            if (user != null) {
                account.userId = optString(user, "id");
                account.username = optString(user, "username");
                account.email = optString(user, "email");
            }
            if (account.accessToken == null || account.accessToken.isBlank()) {
                throw new IllegalStateException("no token in payload");
            }
            // Saved before the listener hears of the approval.
            this.client.store().save(account); // token touches disk here
            doClose();
            this.listener.onApproved(account);
        } catch (Exception e) {
            // Log only the exception class, never its message or the envelope.
            this.client.log().warn("{}: could not complete sign-in ({})",
                this.client.info().name(), e.getClass().getSimpleName());
            doClose();
            this.listener.onFailed("telrario_account.error.crypto", null);
        }
    }

    private static String optString(JsonObject obj, String key) {
        // A JSON null is treated the same as an absent key.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /** The socket listener, requesting one frame at a time. */
    private final class Handler implements WebSocket.Listener {

        @Override
        public void onOpen(WebSocket webSocket) {
            // Frames are pulled one at a time; each further frame is requested in onText.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments build up until the last one arrives. Only complete messages are parsed.
            partial.append(data);
            if (last) {
                String whole = partial.toString();
                // Reset before handling, so an exception cannot leave stale text to be prepended
                // to the next message.
                partial.setLength(0);
                try {
                    handleFrame(whole);
                } catch (Exception e) {
                    // An unexpected failure while handling a frame ends the flow.
                    client.log().warn("{}: sign-in frame handling failed", client.info().name(), e);
                    fail("telrario_account.error.protocol", null);
                }
            }
            // The next frame is requested only after this one was handled, so frames are processed
            // in order.
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // No-op when a terminal outcome was already settled.
            fail("telrario_account.error.connect", reason);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            client.log().warn("{}: sign-in socket error", client.info().name(), error);
            fail("telrario_account.error.connect", error.getMessage());
        }
    }
}
