package land.webgui.browser;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import land.webgui.WebGUIClientConfig;
import land.webgui.WebGUIMod;
import land.webgui.WebGUIRemoteDebugging;

import space.webgui.wmc.api.WebRuntime;
import space.webgui.wmc.core.CefRuntime;
import space.webgui.wmc.core.RuntimeSettings;

/**
 * Configures the browser runtime once: game directory, Chromium flags, autoplay, downloads and
 * the optional remote debugging port.
 */
public final class BrowserBoot {

    /** Folder under the game directory that downloads are saved into. */
    private static final String DOWNLOADS = "webgui-downloads";

    /** Extra command-line switches handed to Chromium. */
    private static final List<String> CHROMIUM_FLAGS = List.of(
            "--enable-gpu-rasterization",
            "--enable-oop-rasterization",
            "--disable-gpu-vsync");

    /**
     * Only ever read and written inside the synchronized start().
     */
    private static volatile boolean started;

    private BrowserBoot() {}

    /** Idempotent; only the first call configures the runtime. */
    public static synchronized void start() {
        if (started) return;
        // Set before anything is configured, so any later call returns here, even if this one
        // throws partway through.
        started = true;

        // The game runs with its own directory as the working directory.
        Path gameDirectory = Paths.get("").toAbsolutePath().normalize();

        RuntimeSettings settings = RuntimeSettings.defaults()
                .gameDirectory(gameDirectory)
                .extraArguments(CHROMIUM_FLAGS);

        // Loaded first, because the autoplay, download and devTools settings below are read from
        // it.
        WebGUIClientConfig.load();

        settings = settings
                .allowAutoplay(WebGUIClientConfig.allowPageAutoplay())
                .downloads(RuntimeSettings.Downloads.defaults()
                        .into(gameDirectory.resolve(DOWNLOADS))
                        .asking(WebGUIClientConfig.askWhereToSaveDownloads()));

        // An explicitly requested port wins; otherwise the devTools setting opens the inspector on 9222.
        int port = WebGUIRemoteDebugging.port();
        // A port of zero or below means none was requested.
        if (port <= 0 && WebGUIClientConfig.devTools()) port = 9222;
        if (port > 0) {
            settings = settings.remoteDebuggingPort(port);
            WebGUIRemoteDebugging.started(port);
            WebGUIMod.LOGGER.info(
                    "webgui: the page inspector is available on http://127.0.0.1:{}", port);
        }

        CefRuntime.configure(settings);

        // Only a failure is acted on; a successful start logs nothing here.
        WebRuntime.get().whenReady().whenComplete((ignored, failure) -> {
            if (failure != null) {
                WebGUIMod.LOGGER.error("webgui: the browser engine did not start — web GUI will not work", failure);
            }
        });
    }
}
