/*
 * Starts and stops the single Chromium runtime of the process through the JCEF library and creates
 * offscreen browsers on it. start loads the native code, builds command-line switches and
 * settings, registers app callbacks, and creates the app and client on the Swing event thread.
 * Every callback and message-loop step then runs on that thread. whenReady completes once the
 * browser context is initialized. Chromium asks for message-loop work through a callback that the
 * nested Pump turns into Swing timers, and callers can also force steps with pump. close pumps
 * until open browsers are gone before disposing the app, and clears the process-wide instance so
 * start can run again.
 */
package space.webgui.wmc.core;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.cef.CefApp;
import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.OffscreenBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.handler.CefAppHandlerAdapter;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefDownloadHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.network.CefRequest;

public final class CefHost implements AutoCloseable {
    private static final int SHUTDOWN_SECONDS = 10;
    private static final int STARTUP_SECONDS = 30;
    /**
     * Runs work inline when already on the Swing event thread and queues it there otherwise.
     * Startup, browser creation and shutdown all go through it, and so does pending in Pump, which
     * therefore needs no locking.
     */
    private static final Executor BROWSER_THREAD = work -> {
        if (SwingUtilities.isEventDispatchThread()) {
            work.run();
        } else {
            SwingUtilities.invokeLater(work);
        }
    };
    /**
     * Process-wide instance guarded by the class lock; start refuses to run while it is set and
     * not closed.
     */
    private static CefHost running;
    private final CefApp app;
    private final CefClient client;
    private final CompletableFuture<Void> contextReady;

    /**
     * Drives Chromium's message loop from the Swing thread. Chromium's requests and explicit pump
     * calls both end in pumpNow, and each pumpNow arms a one-shot timer for the next step. The
     * loop therefore keeps ticking at about 30 Hz, or every 250 ms while a caller is pumping,
     * until stop sets suppressed.
     */
    private static final class Pump {
        private static final int IDLE_MILLIS = 33;
        private static final int LAPSE_MILLIS = 250;
        private static final Method DO_WORK = findDoWork();
        /**
         * At most one pending timer exists, because every post and every new step cancels or
         * replaces it first.
         */
        private static Timer pending;
        private static volatile boolean suppressed;
        /**
         * System.nanoTime of the last explicit drive; 0 means never, since reset.
         */
        private static volatile long lastDriven;

        // The message-loop step is private native in CefApp, so it is reached reflectively.
        private static Method findDoWork() {
            try {
                Method method = CefApp.class.getDeclaredMethod("N_DoMessageLoopWork");
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException | RuntimeException upstreamChanged) {
                return null;
            }
        }

        /**
         * While a caller has pumped within the last 250 ms, Chromium's own scheduling requests are
         * ignored and the caller's pace plus the fallback timer keep work going.
         */
        static void schedule(long delayMillis) {
            if (isDriven()) {
                return;
            }
            post(delayMillis);
        }

        static void drive() {
            lastDriven = System.nanoTime();
            post(0L);
        }

        private static void post(long delayMillis) {
            SwingUtilities.invokeLater(() -> {
                cancel();
                if (suppressed) {
                    return;
                }
                if (delayMillis <= 0L) {
                    pumpNow();
                } else {
                    // Delays are capped at IDLE_MILLIS, so a request for 100 ms still runs after
                    // 33 ms.
                    arm((int) Math.min(delayMillis, IDLE_MILLIS));
                }
            });
        }

        private static void arm(int delayMillis) {
            pending = new Timer(delayMillis, event -> {
                pending = null;
                pumpNow();
            });
            pending.setRepeats(false);
            pending.start();
        }

        /**
         * Example: last drive 100 ms ago counts as driven; 300 ms ago does not, and Chromium's
         * requests are honoured again.
         */
        private static boolean isDriven() {
            long last = lastDriven;
            return last != 0L && System.nanoTime() - last < TimeUnit.MILLISECONDS.toNanos(LAPSE_MILLIS);
        }

        static void stop() {
            suppressed = true;
            cancel();
        }

        static void reset() {
            suppressed = false;
            lastDriven = 0L;
        }

        /**
         * Always re-arms after working, so a missed scheduling request is covered by the next
         * tick.
         */
        private static void pumpNow() {
            if (suppressed) {
                return;
            }
            work();
            arm(isDriven() ? LAPSE_MILLIS : IDLE_MILLIS);
        }

        /**
         * Returns false when the loop step is unavailable, when the app is not yet started or has
         * terminated, or when the call throws. close relies on false to stop waiting for browsers.
         */
        static boolean work() {
            CefApp.CefAppState state = CefApp.getState();
            if (DO_WORK == null || state == CefApp.CefAppState.NONE
                    || state == CefApp.CefAppState.NEW
                    || state == CefApp.CefAppState.TERMINATED) {
                return false;
            }
            try {
                DO_WORK.invoke(CefApp.getInstance());
                return true;
            } catch (ReflectiveOperationException | RuntimeException upstreamChanged) {
                return false;
            }
        }

        private static void cancel() {
            if (pending != null) {
                pending.stop();
                pending = null;
            }
        }
    }

    /**
     * Browsers between onAfterCreated and onBeforeClose. close pumps until this empties.
     */
    private final Set<CefBrowser> live = ConcurrentHashMap.newKeySet();
    private final HostOptions options;
    /**
     * Volatile so downloads() can change where the next download goes from any thread; the handler
     * reads both fields once per download.
     */
    private volatile Path downloadDirectory;
    private volatile boolean askWhereToDownload;
    private volatile boolean closed;

    private CefHost(CefApp app, CefClient client, CompletableFuture<Void> contextReady,
                    HostOptions options) {
        this.options = options;
        this.downloadDirectory = options.downloadDirectory();
        this.askWhereToDownload = options.askWhereToDownload();
        this.app = app;
        this.client = client;
        this.contextReady = contextReady;
        // Only OffscreenBrowser instances are tracked and told they exist; removal accepts any
        // browser.
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public void onAfterCreated(CefBrowser browser) {
                if (browser instanceof OffscreenBrowser offscreen) {
                    live.add(offscreen);
                    offscreen.markCreated();
                }
            }

            @Override
            public void onBeforeClose(CefBrowser browser) {
                live.remove(browser);
            }
        });
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadStart(CefBrowser browser, org.cef.browser.CefFrame frame,
                                    CefRequest.TransitionType transition) {
                // Load events from subframes are dropped; only the main frame is reported to the
                // page's listener.
                OffscreenBrowser page = mainFrameOf(browser, frame);
                if (page != null) {
                    page.events().onLoadStart(frame.getURL());
                }
            }

            @Override
            public void onLoadEnd(CefBrowser browser, org.cef.browser.CefFrame frame, int status) {
                OffscreenBrowser page = mainFrameOf(browser, frame);
                if (page != null) {
                    // Both a finished load and a failed load end the first load, so callers
                    // waiting on it are released either way.
                    page.markFirstLoadDone();
                    page.events().onLoadEnd(frame.getURL(), status);
                }
            }

            @Override
            public void onLoadError(CefBrowser browser, org.cef.browser.CefFrame frame,
                                    CefLoadHandler.ErrorCode errorCode, String errorText,
                                    String failedUrl) {
                OffscreenBrowser page = mainFrameOf(browser, frame);
                if (page != null) {
                    page.markFirstLoadDone();
                    page.events().onLoadFailed(failedUrl,
                            errorCode == null ? 0 : errorCode.getCode(), errorText);
                }
            }
        });
        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public void onTitleChange(CefBrowser browser, String title) {
                if (browser instanceof OffscreenBrowser page) {
                    page.events().onTitle(title == null ? "" : title);
                }
            }

            @Override
            public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level,
                                            String message, String source, int line) {
                if (browser instanceof OffscreenBrowser page) {
                    page.events().onConsole(level == null ? "" : level.name(), message, source, line);
                }
                // Returning false does not consume the message, so the runtime's usual console
                // logging still happens.
                return false;
            }
        });
        client.addDownloadHandler(new CefDownloadHandlerAdapter() {
            @Override
            public boolean onBeforeDownload(CefBrowser browser, CefDownloadItem item,
                                            String suggestedName, CefBeforeDownloadCallback callback) {
                // A failure to create the directory is only logged; the download still proceeds to
                // the chosen path.
                Path directory = downloadDirectory;
                String name = safeName(suggestedName, item);
                try {
                    Files.createDirectories(directory);
                } catch (Exception cannot) {
                    System.err.println("wmc: could not make " + directory + " (" + cannot + ")");
                }
                // Passes an absolute, normalized path; the second argument decides whether the
                // save dialog is shown.
                callback.Continue(directory.toAbsolutePath().normalize().resolve(name).toString(),
                        askWhereToDownload);
                return true;
            }

            @Override
            public void onDownloadUpdated(CefBrowser browser, CefDownloadItem item,
                                          CefDownloadItemCallback callback) {
                if (browser instanceof OffscreenBrowser page) {
                    page.events().onDownload(item.getId(), item.getURL(), item.getSuggestedFileName(),
                            item.getFullPath(), item.getReceivedBytes(), item.getTotalBytes(),
                            item.isComplete(), item.isCanceled());
                }
            }
        });
    }

    /**
     * Reduces a suggested name to one file-name segment. Example: "..\reports/a:b.pdf" becomes
     * "../reports/a:b.pdf", then "a:b.pdf", then "a_b.pdf". Blank, ".", or ".." results fall back
     * to "download".
     */
    private static String safeName(String suggested, CefDownloadItem item) {
        String name = suggested == null || suggested.isBlank() ? item.getSuggestedFileName() : suggested;
        if (name == null || name.isBlank()) {
            name = "download";
        }
        name = name.replace('\\', '/');
        int lastPart = name.lastIndexOf('/');
        if (lastPart >= 0) {
            name = name.substring(lastPart + 1);
        }
        name = name.replaceAll("[\\x00-\\x1f<>:\"|?*]", "_").strip();
        return name.isBlank() || name.equals(".") || name.equals("..") ? "download" : name;
    }

    private static OffscreenBrowser mainFrameOf(CefBrowser browser, org.cef.browser.CefFrame frame) {
        return frame != null && frame.isMain() && browser instanceof OffscreenBrowser page ? page : null;
    }

    /**
     * Synchronized on the class so two starts cannot race past the running check. Failures to
     * load, start, or construct within 30 seconds surface as InstallException, while
     * initialization failures after construction surface through whenReady.
     */
    public static synchronized CefHost start(BundleLayout layout, Path cache, HostOptions options) {
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(cache, "cache");
        Objects.requireNonNull(options, "options");
        if (running != null && !running.closed) {
            throw new IllegalStateException("Chromium is already running in this process");
        }
        CefLoader.load(layout);
        String[] arguments = arguments(layout, options);
        if (!CefApp.startup(arguments)) {
            throw new InstallException("Chromium refused to start from " + layout.root());
        }
        CefSettings settings = settings(layout, cache, options);
        CompletableFuture<Void> contextReady = new CompletableFuture<>();
        // Clears suppression left by an earlier close, or no pump step would ever run.
        Pump.reset();
        // The app handler is added before CefApp.getInstance, so context-ready, pump-scheduling
        // and failure callbacks are in place when the app is created.
        CefApp.addAppHandler(new CefAppHandlerAdapter(arguments) {
            @Override
            public void onContextInitialized() {
                contextReady.complete(null);
            }

            @Override
            public void onScheduleMessagePumpWork(long delayMillis) {
                Pump.schedule(delayMillis);
            }

            @Override
            public void stateHasChanged(CefApp.CefAppState state) {
                if (state == CefApp.CefAppState.INITIALIZATION_FAILED) {
                    contextReady.completeExceptionally(new InstallException(
                            "Chromium failed to initialise from " + layout.root()
                                    + "; if the runtime installed cleanly, the usual cause is another"
                                    + " instance still holding the browser cache at " + cache));
                }
            }
        });
        CompletableFuture<CefHost> built = new CompletableFuture<>();
        // If start is itself called on the Swing thread, this runs inline and built is already
        // complete before the wait below.
        BROWSER_THREAD.execute(() -> {
            try {
                CefApp app = CefApp.getInstance(arguments, settings);
                built.complete(new CefHost(app, app.createClient(), contextReady, options));
            } catch (RuntimeException | Error failure) {
                built.completeExceptionally(failure);
            }
        });
        try {
            // A timeout or a construction failure lands in the generic catch and becomes an
            // InstallException naming the bundle root.
            running = built.get(STARTUP_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InstallException("interrupted while starting Chromium", interrupted);
        } catch (Exception e) {
            throw new InstallException("could not start Chromium from " + layout.root(), e);
        }
        return running;
    }

    private static CefSettings settings(BundleLayout layout, Path cache, HostOptions options) {
        CefSettings settings = new CefSettings();
        settings.windowless_rendering_enabled = true;
        settings.browser_subprocess_path = layout.helper().toString();
        settings.resources_dir_path = layout.resourcesDirectory().toString();
        layout.localesDirectory().ifPresent(locales -> settings.locales_dir_path = locales.toString());
        settings.cache_path = cache.toString();
        settings.persist_session_cookies = true;
        settings.log_severity = options.logSeverity();
        settings.remote_debugging_port = options.remoteDebuggingPort();
        settings.windowless_rendering_enabled = true;
        // A fully transparent background, so unpainted page areas keep alpha 0.
        settings.background_color = settings.new ColorType(0, 0, 0, 0);
        try {
            Files.createDirectories(cache);
        } catch (Exception e) {
            throw new InstallException("could not create the browser cache directory at " + cache, e);
        }
        return settings;
    }

    /**
     * Switch order matters: bundle-layout paths first, then rendering and GPU switches, optional
     * autoplay and debugger origins, and the caller's extra arguments last.
     */
    private static String[] arguments(BundleLayout layout, HostOptions options) {
        List<String> arguments = new ArrayList<>();
        layout.frameworkDirectory().ifPresent(framework -> {
            arguments.add("--framework-dir-path=" + framework);
            layout.helperBundle().ifPresent(bundle -> arguments.add("--main-bundle-path=" + bundle));
            arguments.add("--browser-subprocess-path=" + layout.helper());
        });
        arguments.add("--off-screen-rendering-enabled");
        arguments.add("--disable-gpu");
        arguments.add("--disable-gpu-compositing");
        if (options.autoplay()) {
            arguments.add("--autoplay-policy=no-user-gesture-required");
        }
        // Port 0 leaves remote debugging off and adds no origin list.
        if (options.remoteDebuggingPort() != 0) {
            arguments.add("--remote-allow-origins=" + allowedDebuggerOrigins(options.remoteDebuggingPort()));
        }
        arguments.addAll(options.extraArguments());
        return arguments.toArray(String[]::new);
    }

    private static String allowedDebuggerOrigins(int port) {
        return "devtools://devtools,http://127.0.0.1:" + port + ",http://localhost:" + port;
    }

    /**
     * Fails with InstallException when Chromium reports INITIALIZATION_FAILED.
     */
    public CompletableFuture<CefHost> whenReady() {
        return contextReady.thenApply(ignored -> this);
    }

    /**
     * The frame rate caps how often Chromium paints this browser, and sink receives those paints.
     * Creation starts at once instead of waiting for a component to be shown.
     */
    public OffscreenBrowser open(String url, int width, int height, int frameRate,
                                 boolean transparent, OffscreenBrowser.PaintSink sink) {
        if (closed) {
            throw new IllegalStateException("the browser runtime has been shut down");
        }
        CefBrowserSettings settings = new CefBrowserSettings();
        settings.windowless_frame_rate = frameRate;
        OffscreenBrowser browser = new OffscreenBrowser(client, url, transparent, null, settings,
                width, height, BROWSER_THREAD, sink);
        browser.createImmediately();
        return browser;
    }

    public Executor browserThread() {
        return BROWSER_THREAD;
    }

    /**
     * Affects only downloads that start after the call.
     */
    public void downloads(Path directory, boolean ask) {
        this.downloadDirectory = Objects.requireNonNull(directory, "directory");
        this.askWhereToDownload = ask;
    }

    public void pump() {
        if (!closed) {
            Pump.drive();
        }
    }

    /**
     * Checks the condition, pumps, and sleeps 5 ms in a loop, then checks once more after the
     * deadline. Example: a 1-second timeout gives at most about 200 rounds.
     */
    public boolean pumpUntil(BooleanSupplier until, long timeout, TimeUnit unit)
            throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (System.nanoTime() < deadline) {
            if (until.getAsBoolean()) {
                return true;
            }
            pump();
            Thread.sleep(5L);
        }
        return until.getAsBoolean();
    }

    public CefClient client() {
        return client;
    }

    @Override
    public void close() {
        // Only the first call proceeds; later or concurrent calls return at once without waiting
        // for shutdown.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Stops the timer-driven pump and then steps the loop by hand, because browsers finish
        // closing only while message-loop work runs.
        BROWSER_THREAD.execute(() -> {
            Pump.stop();
            client.dispose();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SHUTDOWN_SECONDS);
            // Stops when every browser is closed, after 10 seconds, or once a loop step cannot
            // run.
            while (!live.isEmpty() && System.nanoTime() < deadline && Pump.work()) {
                try {
                    Thread.sleep(2L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            app.dispose();
        });
        // Waits up to 10 more seconds for termination, then clears the instance whether or not it
        // was reached.
        waitFor(() -> CefApp.getState() == CefApp.CefAppState.TERMINATED, SHUTDOWN_SECONDS);
        synchronized (CefHost.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Polls every 10 ms and returns early on interrupt with the flag restored; it does not report
     * whether the condition became true.
     */
    private static void waitFor(BooleanSupplier until, int seconds) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!until.getAsBoolean() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runtime startup choices. Download fields only seed the host's values, which downloads() can
     * later change.
     */
    public record HostOptions(CefSettings.LogSeverity logSeverity, int remoteDebuggingPort,
                              boolean autoplay, List<String> extraArguments, Path downloadDirectory,
                              boolean askWhereToDownload) {
        public HostOptions {
            Objects.requireNonNull(logSeverity, "logSeverity");
            // Stores an immutable copy, so later changes to the caller's list do not reach the
            // switches.
            extraArguments = List.copyOf(extraArguments);
        }

        /**
         * Warning-level logging, no debugging port, no autoplay, and downloads under
         * .wmc/downloads relative to the working directory, with no save dialog.
         */
        public static HostOptions defaults() {
            return new HostOptions(CefSettings.LogSeverity.LOGSEVERITY_WARNING, 0, false,
                    List.of(), Paths.get(".").resolve(".wmc").resolve("downloads"), false);
        }

        public static HostOptions from(RuntimeSettings settings) {
            // Maps each of the five log levels to its Chromium severity, with OFF disabling
            // logging.
            CefSettings.LogSeverity severity = switch (settings.logLevel()) {
                case VERBOSE -> CefSettings.LogSeverity.LOGSEVERITY_VERBOSE;
                case INFO -> CefSettings.LogSeverity.LOGSEVERITY_INFO;
                case WARNING -> CefSettings.LogSeverity.LOGSEVERITY_WARNING;
                case ERROR -> CefSettings.LogSeverity.LOGSEVERITY_ERROR;
                case OFF -> CefSettings.LogSeverity.LOGSEVERITY_DISABLE;
            };
            return new HostOptions(severity, settings.remoteDebuggingPort(),
                    settings.allowAutoplay(), settings.extraArguments(),
                    settings.downloadDirectory(), settings.downloads().askWhereToPut());
        }

        public HostOptions withRemoteDebuggingPort(int port) {
            return new HostOptions(logSeverity, port, autoplay, extraArguments,
                    downloadDirectory, askWhereToDownload);
        }

        public HostOptions withLogSeverity(CefSettings.LogSeverity severity) {
            return new HostOptions(severity, remoteDebuggingPort, autoplay, extraArguments,
                    downloadDirectory, askWhereToDownload);
        }
    }
}
