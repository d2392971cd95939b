package land.webgui.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import land.webgui.WebGUIMod;
import land.webgui.WebGUIVersion;

/**
 * Asks the server config's {@code updateCheckUrl} for the newest version (plain text) and logs
 * when it is not the running one.
 */
public final class WebGUIUpdateChecker {

    private WebGUIUpdateChecker() {}

    /**
     * Completes with the newer version, or null when up to date, not configured or unreachable;
     * never blocks the caller.
     */
    public static CompletableFuture<String> checkAsync() {
        String url = WebviewServerConfig.updateCheckUrl();
        if (url.isEmpty()) return CompletableFuture.completedFuture(null);
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
        } catch (IllegalArgumentException e) {
            WebGUIMod.LOGGER.warn("webgui: the update check address {} is not valid", url);
            return CompletableFuture.completedFuture(null);
        }
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    String latest = response.body().strip();
                    if (response.statusCode() != 200 || latest.isEmpty()) {
                        WebGUIMod.LOGGER.warn("webgui: the update check got status {}", response.statusCode());
                        return null;
                    }
                    String current = WebGUIVersion.current();
                    if (latest.equals(current)) return null;
                    WebGUIMod.LOGGER.info("webgui: version {} is available (this is {})", latest, current);
                    return latest;
                })
                .exceptionally(failure -> {
                    WebGUIMod.LOGGER.warn("webgui: the update check failed ({})", failure.toString());
                    return null;
                });
    }
}
