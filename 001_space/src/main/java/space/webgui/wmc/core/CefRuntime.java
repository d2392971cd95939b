/*
 * Starts a native browser host at most once, on a background thread, and hands out offscreen web
 * views once that host is ready. The first whenReady or open call launches a daemon worker that
 * installs the native bundle, reporting download progress, then discovers the bundle's layout and
 * starts the host. Listeners see each state change and any failure, and the shared ready future
 * completes or fails to match. open chains view creation onto that future, wiring the browser's
 * paint and event callbacks to a new CefWebView and its frame. Settings are one process-wide
 * static value, read at start and at each open; pump and shutdown act only once a host exists.
 */
package space.webgui.wmc.core;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cef.CefClient;
import org.cef.browser.OffscreenBrowser;

import space.webgui.wmc.api.ConsoleLevel;
import space.webgui.wmc.api.Damage;
import space.webgui.wmc.api.Download;
import space.webgui.wmc.api.Platform;
import space.webgui.wmc.api.RuntimeInfo;
import space.webgui.wmc.api.RuntimeListener;
import space.webgui.wmc.api.RuntimeState;
import space.webgui.wmc.api.SchemeHandler;
import space.webgui.wmc.api.WebRuntime;
import space.webgui.wmc.api.WebView;
import space.webgui.wmc.api.WebViewSpec;

/**
 * The CEF implementation of {@link WebRuntime}.
 *
 * <p>It wires together {@link NativeInstaller}, {@link BundleLayout} and {@link CefHost}, and
 * reports their progress to the registered listeners as state transitions.
 */
public final class CefRuntime implements WebRuntime {

    /**
     * Set by {@link #configure}. Volatile because configuration may arrive on another thread
     * than the worker that starts the runtime.
     */
    private static volatile RuntimeSettings settings = RuntimeSettings.defaults();

    /**
     * Copy-on-write, so listeners can be added or removed while the worker or host callbacks are
     * iterating over them.
     */
    private final CopyOnWriteArrayList<RuntimeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by synchronizing on the map itself; insertion order is kept.
     */
    private final Map<String, SchemeHandler> schemes = new LinkedHashMap<>();
    /**
     * Completed once: with null after the host reports ready, or exceptionally by fail(). Every
     * open() is chained onto it.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    /**
     * Flips from false to true exactly once in startOnce, so only the first whenReady or open call
     * launches the worker.
     */
    private final AtomicBoolean starting = new AtomicBoolean();

    private volatile RuntimeState state = RuntimeState.IDLE;
    /**
     * Null until the host reports ready; it is assigned before ready completes, so code chained on
     * ready sees it.
     */
    private volatile CefHost host;
    /**
     * Install location of the native bundle, null until install returns; until then info() reports
     * an empty path.
     */
    private volatile Path installed;

    /**
     * Replaces the settings used when the runtime starts. If the host is already running,
     * its download settings are updated at once.
     */
    public static void configure(RuntimeSettings runtimeSettings) {
        settings = Objects.requireNonNull(runtimeSettings, "runtimeSettings");
        // Only a running instance of this implementation whose host has started gets the new
        // download settings now; all other settings take effect on the next start or open.
        if (WebRuntime.get() instanceof CefRuntime running) {
            CefHost started = running.host;
            if (started != null) {
                started.downloads(
                        settings.downloadDirectory(),
                        settings.downloads().askWhereToPut());
            }
        }
    }

    /** The settings currently in effect. */
    public static RuntimeSettings settings() {
        return settings;
    }

    @Override
    public RuntimeState state() {
        return state;
    }

    @Override
    public CompletableFuture<Void> whenReady() {
        // Asking for readiness is by itself enough to begin installing.
        startOnce();
        return ready;
    }

    @Override
    public CompletableFuture<WebView> open(WebViewSpec spec) {
        Objects.requireNonNull(spec, "spec");
        startOnce();
        // Runs openNow only after the host is ready; if startup fails, the returned future fails
        // with the same cause.
        return ready.thenApply(ignored -> openNow(spec));
    }

    private WebView openNow(WebViewSpec spec) {
        // Read once, so a single view sees one consistent settings value even if configure runs in
        // the meantime.
        RuntimeSettings current = settings;
        CefFrame frame = new CefFrame();
        // The browser's sinks need the view, and the view needs the browser: the sinks
        // reach the view through this slot, which is filled once both exist.
        CefWebView[] view = new CefWebView[1];
        OffscreenBrowser browser = host.open(spec.url(), spec.width(), spec.height(),
                spec.frameRate(), spec.isTransparent(),
                new OffscreenBrowser.PaintSink() {
                    @Override
                    public void onPaint(boolean popup, Rectangle[] dirty, ByteBuffer pixels, int paintedWidth, int paintedHeight) {
                        // Popups (<select> lists and the like) are painted separately and
                        // placed on top of the main view; they never reach the main frame.
                        if (popup) {
                            frame.acceptPopup(pixels, paintedWidth, paintedHeight);
                        } else {
                            // Dirty rectangles are merged into one bounding damage region before
                            // the view hands the pixels to the frame.
                            view[0].onPaint(pixels, cover(dirty), paintedWidth, paintedHeight);
                        }
                    }

                    @Override
                    public void onPopup(boolean visible, Rectangle rect) {
                        frame.placePopup(visible, rect.x, rect.y, rect.width, rect.height);
                    }
                });
        // Filling the slot right after the browser exists is what lets the sinks above reach the
        // view; the debugging port is passed on for the view's devtools.
        view[0] = new CefWebView(browser, frame, spec.width(), spec.height(),
                current.remoteDebuggingPort(), () -> {
                });
        browser.events(new OffscreenBrowser.EventSink() {
            @Override
            public void onLoadStart(String url) {
                view[0].notifyLoadStart(url);
            }

            @Override
            public void onLoadEnd(String url, int httpStatus) {
                view[0].notifyLoadEnd(url, httpStatus);
            }

            @Override
            public void onLoadFailed(String url, int errorCode, String description) {
                view[0].notifyLoadFailed(url, errorCode, description);
            }

            @Override
            public void onTitle(String title) {
                view[0].notifyTitle(title);
            }

            @Override
            public void onConsole(String severity, String message, String source, int line) {
                // Severity strings are reduced to four levels by their suffix; see consoleLevel.
                view[0].notifyConsole(consoleLevel(severity), message, source, line);
            }

            @Override
            public void onCursor(int cursorType) {
                view[0].notifyCursor(CefCursors.cssName(cursorType));
            }

            @Override
            public void onDownload(int id, String url, String name, String path,
                    long received, long total, boolean done, boolean canceled) {
                // A null url or name becomes an empty string, and a null or blank path becomes a
                // null path, so listeners never receive null text.
                view[0].notifyDownload(new Download(id, url == null ? "" : url,
                        name == null ? "" : name,
                        path == null || path.isBlank() ? null : Path.of(path),
                        received, total, done, canceled));
            }
        });
        // DevTools opens automatically only when the setting is on and the debugging port is
        // nonzero, since the listing is read from that port.
        if (current.openDevtoolsForEveryView() && current.remoteDebuggingPort() != 0) {
            openDevtoolsWhenListed(browser, current);
        }
        return view[0];
    }

    private static ConsoleLevel consoleLevel(String severity) {
        // Null is treated like an unknown severity, so it maps to INFO.
        String s = severity == null ? "" : severity;
        // Matching is by suffix: a value ending in VERBOSE or DEBUG gives DEBUG, WARNING gives
        // WARNING, and ERROR or FATAL gives ERROR; anything else falls through to INFO.
        if (s.endsWith("VERBOSE") || s.endsWith("DEBUG")) return ConsoleLevel.DEBUG;
        if (s.endsWith("WARNING")) return ConsoleLevel.WARNING;
        if (s.endsWith("ERROR") || s.endsWith("FATAL")) return ConsoleLevel.ERROR;
        return ConsoleLevel.INFO;
    }

    /**
     * Opens DevTools once the browser appears in the debugging port's listing.
     * Polled off the calling thread; gives up quietly if it never appears.
     */
    private void openDevtoolsWhenListed(OffscreenBrowser browser, RuntimeSettings current) {
        Thread opener = new Thread(() -> {
            // Makes up to 40 attempts. Each waits at most 5 seconds for the URL and sleeps 250 ms
            // after a failure, so at worst the thread gives up after about 40 × 5.25 = 210
            // seconds.
            for (int attempt = 0; attempt < 40; attempt++) {
                try {
                    String url = CefDevtools
                            .urlFor(browser, current.remoteDebuggingPort())
                            .get(5, TimeUnit.SECONDS);
                    current.urlOpener()
                            .accept(url);
                    return;
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops; an interrupt ends the polling rather
                    // than being retried.
                    Thread.currentThread()
                            .interrupt();
                    return;
                } catch (Exception notYet) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread()
                                .interrupt();
                        return;
                    }
                }
            }
        }, "wmc-devtools-open");
        // Daemon, so a pending poll never keeps the JVM alive.
        opener.setDaemon(true);
        opener.start();
    }

    @Override
    public void registerScheme(String scheme, SchemeHandler handler) {
        Objects.requireNonNull(scheme, "scheme");
        Objects.requireNonNull(handler, "handler");
        synchronized (schemes) {
            // Schemes are accepted only while the state is still IDLE; once DOWNLOADING or any
            // later state has been reported, this throws.
            if (state != RuntimeState.IDLE) {
                throw new IllegalStateException(
                        "the runtime has already started, and Chromium requires custom schemes to be registered before it does;"
                                + " register " + scheme + " before the first call to whenReady or open");
            }
            schemes.put(scheme, handler);
        }
        throw new UnsupportedOperationException(
                "custom schemes are not served yet; see the roadmap in the README");
    }

    /**
     * The CEF client behind {@link #host}, or {@code null} before the host exists.
     */
    public CefClient client() {
        CefHost running = host;
        // Reads the volatile host once, so the null check and the call use the same value.
        return running == null ? null : running.client();
    }

    @Override
    public RuntimeInfo info() {
        Path where = installed;
        return new RuntimeInfo(
                NativeBundles.CEF_VERSION,
                chromiumVersion(),
                Platform.current(),
                where == null ? "" : where.toString());
    }

    private static String chromiumVersion() {
        String detail = NativeBundles.JCEF_VERSION;
        // For the pinned build this returns "135.0.7049.85". It returns "unknown" if the marker is
        // missing.
        int marker = detail.indexOf("chromium-");
        // Everything after the first "chromium-" in the JCEF version string is taken as the
        // Chromium version.
        return marker < 0 ? "unknown" : detail.substring(marker + "chromium-".length());
    }

    @Override
    public void addListener(RuntimeListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void removeListener(RuntimeListener listener) {
        listeners.remove(listener);
    }

    // --- lifecycle -----------------------------------------------------------

    private void startOnce() {
        // When several callers arrive at once, exactly one wins the compareAndSet and starts the
        // worker; the rest return.
        if (!starting.compareAndSet(false, true)) {
            return;
        }
        // Installing may download the bundle, so it runs off the caller's thread.
        Thread worker = new Thread(this::start, "wmc-runtime-start");
        // Daemon, so a slow install or download does not keep the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    private void start() {
        try {
            RuntimeSettings current = settings;
            NativeArtifact artifact = NativeBundles.forThisMachine();
            RuntimePaths paths = RuntimePaths.standard(current.gameDirectory());
            NativeInstaller installer = new NativeInstaller(
                    paths, new MavenNativeSource(System.getProperty("wmc.repository", MavenNativeSource.CENTRAL),
                            NativeBundles.JCEF_VERSION));

            // DOWNLOADING is reported only when the artifact is missing; a bundle that is already
            // installed goes from IDLE straight to STARTING.
            if (!installer.isInstalled(artifact)) {
                moveTo(RuntimeState.DOWNLOADING);
            }
            // Download progress from the installer is forwarded to every registered listener
            // through fanOut().
            installed = installer.install(artifact, fanOut());

            moveTo(RuntimeState.STARTING);
            // READY is reported only once the host itself says it is ready.
            CefHost started = CefHost.start(
                    BundleLayout.discover(installed), paths.cacheRoot(), CefHost.HostOptions.from(current));
            started.whenReady().thenRun(() -> {
                // host must be assigned before ready completes, because openNow, which is chained
                // on ready, dereferences it.
                host = started;
                moveTo(RuntimeState.READY);
                ready.complete(null);
            }).exceptionally(failure -> {
                // Failures of the asynchronous host start reach fail() here; synchronous ones
                // reach it through the catch below.
                fail(failure);
                return null;
            });
        } catch (RuntimeException | Error e) {
            // Errors are caught as well, so ready is completed even when setup throws an Error.
            fail(e);
        }
    }

    private void fail(Throwable cause) {
        // The order matters: state becomes FAILED before listeners hear the cause, and ready fails
        // last, so stages chained on open or whenReady run after the listeners.
        moveTo(RuntimeState.FAILED);
        listeners.forEach(listener -> listener.onFailure(cause));
        ready.completeExceptionally(cause);
    }

    private void moveTo(RuntimeState next) {
        // State is written before listeners run, so a listener that reads state() sees the new
        // value.
        state = next;
        listeners.forEach(listener -> listener.onState(next));
    }

    private RuntimeListener fanOut() {
        // Only onDownload is overridden; the returned listener just relays the byte counts to
        // every registered listener.
        return new RuntimeListener() {
            @Override
            public void onDownload(long received, long total) {
                listeners.forEach(listener -> listener.onDownload(received, total));
            }
        };
    }

    /**
     * The one rectangle that covers all dirty rectangles. Returns {@code null} when none
     * were reported, and {@link Damage#NONE} when all of them were empty.
     */
    private static Damage cover(Rectangle[] dirty) {
        if (dirty == null || dirty.length == 0) {
            return null;
        }
        // These sentinels are replaced by any non-empty rectangle; if none is found, right stays
        // below left.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (Rectangle rectangle : dirty) {
            // Null rectangles and those with zero or negative width or height are skipped.
            if (rectangle == null || rectangle.width <= 0 || rectangle.height <= 0) {
                continue;
            }
            left = Math.min(left, rectangle.x);
            top = Math.min(top, rectangle.y);
            right = Math.max(right, rectangle.x + rectangle.width);
            bottom = Math.max(bottom, rectangle.y + rectangle.height);
        }
        // Example: (10,20,30,40) and (50,5,10,10) give left 10, top 5, right 60 and bottom 60, so
        // Damage(10,5,50,55). If every rectangle was skipped, MIN_VALUE <= MAX_VALUE holds and
        // NONE is returned.
        if (right <= left || bottom <= top) {
            return Damage.NONE;
        }
        return new Damage(left, top, right - left, bottom - top);
    }

    // --- pump ----------------------------------------------------------------

    /** Pumps the host's pending work, if the host is running. */
    public void pump() {
        // A single volatile read; before the host is ready this does nothing.
        CefHost running = host;
        if (running != null) {
            running.pump();
        }
    }

    /** Closes the host, if one is running. */
    public void shutdown() {
        CefHost running = host;
        // Does nothing before the host is ready.
        if (running != null) {
            running.close();
        }
    }

}
