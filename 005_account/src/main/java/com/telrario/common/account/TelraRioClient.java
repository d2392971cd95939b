package com.telrario.common.account;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telrario.common.platform.Platform;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared "TelraRio" half of an applet's client.
 *
 * <p>It owns the HTTP client, exposes the account, and decorates requests bound for the
 * TelraRio API. The account itself is shared between all clients.
 */
public final class TelraRioClient {

    /**
     * One Gson for every client. Gson instances can be shared between threads.
     */
    private static final Gson GSON = new Gson();

    private final ClientInfo info;
    private final Logger log;
    private final String apiBase;
    private final HttpClient http;
    private final AccountStore store;
    private final TelraRioAccount account;

    /**
     * @param applet     the mod's name, for human-facing copy
     * @param applicationId the mod's id, used for the logger and the debug-override key
     *                   ({@code -D<applicationId>.api=})
     * @param accountFile where this mod stores the signed-in account on disk
     */
    public TelraRioClient(String applet, String applicationId, Supplier<Path> accountFile) {
        this.info = new ClientInfo(applet, applicationId);
        this.log = LoggerFactory.getLogger(applicationId);
        // Must be assigned before the HTTP client is built, because httpVersion() reads this
        // field.
        this.apiBase = apiBase(applicationId, log);
        // HTTP/1.1 for a plaintext endpoint, HTTP/2 otherwise (see httpVersion()).
        this.http = HttpClient.newBuilder()
                .version(httpVersion())
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        // Receives both the file shared by all applets and this mod's own file.
        this.store = new AccountStore(TelraRioClient::sharedAccountFile, accountFile, log, applet);
        // Created last: the account registers itself with every instance and reaches back for
        // store() and log(), which are already set.
        this.account = new TelraRioAccount(this);
    }

    /**
     * The one signed-in account file every TelraRio applet shares. The
     * {@code telrario.account.file} system property points it elsewhere.
     */
    public static Path sharedAccountFile() {
        // A blank property is ignored, the same as an absent one.
        String override = System.getProperty("telrario.account.file");
        if (override != null && !override.isBlank()) {
            return Path.of(override);
        }
        return Platform.gameDir()
                .resolve("config").resolve("telrario").resolve("account.json");
    }

    /**
     * Each mod id's override is logged at most once per JVM, however many clients are built for
     * it.
     */
    private static final Set<String> LOGGED_OVERRIDES = ConcurrentHashMap.newKeySet();

    /**
     * The TelraRio API this client talks to — {@code -D<applicationId>.api=<url>} to point
     * an env at a local server in dev.
     */
    private static String apiBase(String applicationId, Logger log) {
        ApiBase.Choice choice = ApiBase.choose(System.getProperty(applicationId + ".api"));

        // Logged only once per mod id.
        if (choice.rejected() != null && LOGGED_OVERRIDES.add(applicationId)) {
            log.warn("Ignoring -D{}.api pointing at {}: only https, or http to localhost, is "
                    + "accepted. Using {}.", applicationId, choice.rejected(), "https://api.modhub.example");
        } else if (choice.override() && LOGGED_OVERRIDES.add(applicationId)) {
            log.info("Using the TelraRio API at {} (-D{}.api)",
                    URI.create(choice.base()).getHost(), applicationId);
        }
        return choice.base();
    }

    public String apiBase() {
        return this.apiBase;
    }

    /** Whether this client talks to a local plaintext server, which it must do as HTTP/1.1. */
    public HttpClient.Version httpVersion() {
        return apiBase.startsWith("http://") ? HttpClient.Version.HTTP_1_1 : HttpClient.Version.HTTP_2;
    }

    public HttpClient http() {
        return this.http;
    }

    public ClientInfo info() {
        return this.info;
    }

    public TelraRioAccount account() {
        return this.account;
    }

    /** This client's logger, for sharing with its secondary pieces. */
    Logger log() {
        return this.log;
    }

    /** The on-disk account store, for sharing with the account façade. */
    AccountStore store() {
        return this.store;
    }

    // --- request decoration ----------------------------------------------------------------

    /**
     * Decorate an outbound request with the applet's identity and the signed-in account's
     * credential, when the request is destined for TelraRio.
     *
     * <p>Only for TelraRio URLs: the bearer and identity are never sent to other hosts.
     *
     * @param url the request URL, deciding whether it is decorated
     */
    public HttpRequest.Builder authorized(HttpRequest.Builder builder, String url) {
        // Non-TelraRio requests are returned untouched, without identity headers or a token.
        if (!isOwnApi(url)) {
            return builder;
        }
        this.info.describe(builder);
        // The account is shared by every mod in this JVM, so the player signs in only once.
        String token = this.account.bearerToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    public boolean isOwnApi(String url) {
        try {
            // Scheme and authority are compared case-insensitively, and the path is ignored. The
            // authority includes the port, so "host:443" does not match a base written as "host".
            URI target = URI.create(url);
            URI api = URI.create(apiBase);
            return target.getScheme() != null
                    && target.getScheme().equalsIgnoreCase(api.getScheme())
                    && target.getAuthority() != null
                    && target.getAuthority().equalsIgnoreCase(api.getAuthority());
        } catch (Exception e) {
            // A URL that cannot be parsed counts as foreign and is never given the token.
            return false;
        }
    }

    /**
     * Inspect an HTTP status code after a request to TelraRio. On a 401, forget the
     * account. No-op for non-TelraRio URLs or other statuses.
     *
     * @param url the request URL
     * @param status the HTTP status code
     */
    public void noteStatus(String url, int status) {
        // Only 401 signs out. Other error statuses leave the account in place.
        if (status == 401 && isOwnApi(url)) {
            this.account.onUnauthorized();
        }
    }

    // --- package internals used by the auth flow ------------------------------------------

    /**
     * Revoke an access token server-side ({@code POST /auth/logout}). Best-effort: the
     * future completes exceptionally if the request fails or returns an unexpected status.
     *
     * @return a future that completes once the logout request returns
     */
    CompletableFuture<Void> revokeToken(String accessToken) {
        // The token is passed explicitly rather than through authorized(), because signOut() has
        // already cleared the account by the time this runs.
        HttpRequest req = this.info
                .describe(HttpRequest.newBuilder(URI.create(apiBase + "/auth/logout")))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return this.http.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .thenAccept(resp -> {
                    // A 401 means the token is already dead, which is what logout wanted. For
                    // example, 204 / 100 = 2 passes and 500 fails.
                    if (resp.statusCode() / 100 != 2 && resp.statusCode() != 401) {
                        throw new CompletionException(
                                new IllegalStateException("logout returned " + resp.statusCode()));
                    }
                });
    }

    /**
     * Swap a still-valid credential for a fresh one ({@code POST /auth/refresh}).
     *
     * @return a future completing with the fresh credential's token and lifetime; it completes
     *         exceptionally on a non-2xx status or an unreadable body, and a 401 also signs
     *         the account out
     */
    CompletableFuture<RefreshedToken> refreshSession(String accessToken) {
        HttpRequest req = this.info
                .describe(HttpRequest.newBuilder(URI.create(apiBase + "/auth/refresh")))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return this.http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .thenApply(resp -> {
                    // The refresh always targets the own API, so a 401 here signs the account out
                    // as well as failing the future.
                    noteStatus(apiBase, resp.statusCode());
                    if (resp.statusCode() / 100 != 2) {
                        throw new CompletionException(
                                new IllegalStateException("refresh returned " + resp.statusCode()));
                    }
                    try {
                        // An empty body parses to null, which tryRotate treats as a failed
                        // rotation.
                        return GSON.fromJson(resp.body(), RefreshedToken.class);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                });
    }

    /** The response of {@link #refreshSession(String)}: the new token and its lifetime in seconds. */
    static final class RefreshedToken {
        @SerializedName("access_token") String accessToken;
        /**
         * Boxed so that a missing field reads as null rather than 0.
         */
        @SerializedName("expires_in") Long expiresIn;
    }
}
