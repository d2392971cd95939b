package space.webgui.wmc.core;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cef.browser.OffscreenBrowser;

import space.webgui.wmc.api.Devtools;

/**
 * The inspector of one view: protocol calls and events through JCEF's DevTools client, and the
 * inspector's address from the debugging port's page list.
 */
final class CefDevtools implements Devtools {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private final OffscreenBrowser browser;
    /** Fixed when Chromium starts; 0 when it listens on none. */
    private final int debuggingPort;

    CefDevtools(OffscreenBrowser browser, int debuggingPort) {
        this.browser = browser;
        this.debuggingPort = debuggingPort;
    }

    /**
     * The inspector address of {@code browser}, from {@code http://127.0.0.1:<port>/json/list};
     * fails while the page is not listed yet.
     */
    static CompletableFuture<String> urlFor(OffscreenBrowser browser, int port) {
        if (port <= 0) {
            return CompletableFuture.failedFuture(new IllegalStateException("no debugging port is open"));
        }
        String base = "http://127.0.0.1:" + port;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/json/list"))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            String url = browser.getURL();
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                JsonObject page = element.getAsJsonObject();
                if (page.has("devtoolsFrontendUrl") && page.has("url")
                        && page.get("url").getAsString().equals(url)) {
                    String frontend = page.get("devtoolsFrontendUrl").getAsString();
                    return frontend.startsWith("/") ? base + frontend : frontend;
                }
            }
            throw new IllegalStateException("the page " + url + " is not listed on port " + port + " yet");
        });
    }

    /** The port is chosen when Chromium starts; this only confirms the one in use. */
    @Override
    public CompletableFuture<Integer> enable(int port) {
        if (debuggingPort > 0 && (port == 0 || port == debuggingPort)) {
            return CompletableFuture.completedFuture(debuggingPort);
        }
        return CompletableFuture.failedFuture(new IllegalStateException(
                "the debugging port is set before the runtime starts (RuntimeSettings.remoteDebuggingPort)"));
    }

    @Override
    public OptionalInt port() {
        return debuggingPort > 0 ? OptionalInt.of(debuggingPort) : OptionalInt.empty();
    }

    @Override
    public CompletableFuture<String> call(String method, String paramsJson) {
        return paramsJson == null
                ? browser.getDevToolsClient().executeDevToolsMethod(method)
                : browser.getDevToolsClient().executeDevToolsMethod(method, paramsJson);
    }

    @Override
    public void onEvent(BiConsumer<String, String> listener) {
        browser.getDevToolsClient().addEventListener(listener::accept);
    }

    @Override
    public CompletableFuture<String> frontendUrl() {
        return urlFor(browser, debuggingPort);
    }

    /** Opens the inspector through the runtime's URL opener. */
    @Override
    public void openWindow() {
        frontendUrl().thenAccept(url -> CefRuntime.settings().urlOpener().accept(url));
    }

    @Override
    public void closeWindow() {
        browser.closeDevtoolsWindow();
    }

    /** Closes the protocol client; the port itself stays open until Chromium ends. */
    @Override
    public void disable() {
        browser.getDevToolsClient().close();
    }
}
