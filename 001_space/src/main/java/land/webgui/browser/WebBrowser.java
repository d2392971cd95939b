package land.webgui.browser;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import land.webgui.WebGUIClientConfig;
import land.webgui.WebSession;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.cef.CefClient;

import space.webgui.wmc.api.ConsoleLevel;
import space.webgui.wmc.api.Download;
import space.webgui.wmc.api.MouseButton;
import space.webgui.wmc.api.RuntimeState;
import space.webgui.wmc.api.WebRuntime;
import space.webgui.wmc.api.WebView;
import space.webgui.wmc.api.WebViewListener;
import space.webgui.wmc.api.WebViewSpec;
import space.webgui.wmc.core.CefRuntime;

/**
 * A page, seen from the client: a handle on a {@link WebView} that may not exist yet, passing
 * input to it and its painted frames to a texture.
 */
public final class WebBrowser {

    /** Presses of the same button closer together than this count as one multi-click. */
    private static final long DOUBLE_CLICK_MILLIS = 500L;

    private final BrowserTexture texture = new BrowserTexture();
    private final BrowserCursor cursor = new BrowserCursor();
    /**
     * Null until the runtime has opened the page, and again after close. Every caller reads it
     * once into a local, so it cannot turn null between the check and the use.
     */
    private volatile WebView view;
    /**
     * Written by close and read from the open callback and the cursor task, which run on other
     * threads.
     */
    private volatile boolean closed;

    // Applied the moment the view exists: everything asked for before then must not be lost.
    private String pendingUrl;
    private int pendingWidth;
    private int pendingHeight;
    private double pendingZoom;
    private boolean pendingFocus;
    private boolean hasPendingZoom;
    private int pendingFrameRate;

    /**
     * Tracks the left button only; moves report it as held for dragging.
     */
    private boolean leftDown;
    private long lastClickAt;
    /**
     * -1 matches no button, so the first press always counts as 1.
     */
    private int lastClickButton = -1;
    private int clickCount;

    private WebBrowser() {
    }

    // ---- Process ------------------------------------------------------------------------------

    public static boolean ready() {
        return WebRuntime.get().state() == RuntimeState.READY;
    }

    /** Whether a page can still be opened at all: {@code false} once the runtime is unavailable or failed. */
    public static boolean usable() {
        RuntimeState state = WebRuntime.get().state();
        return state != RuntimeState.UNAVAILABLE && state != RuntimeState.FAILED;
    }

    public static void whenReady(Runnable action) {
        // The action runs only if the runtime becomes ready; a failed start never runs it.
        WebRuntime.get().whenReady().thenRun(action);
    }

    public static CefClient client() {
        WebRuntime runtime = WebRuntime.get();
        // Null when the runtime is not a CefRuntime.
        return runtime instanceof CefRuntime cef ? cef.client() : null;
    }

    public static void shutdown() {
        WebRuntime runtime = WebRuntime.get();
        if (runtime instanceof CefRuntime cef) cef.shutdown();
    }

    // ---- Load handler -------------------------------------------------------------------------

    /** Page events from every browser. */
    public interface Listener {
        default void onLoadStart(WebBrowser browser, String url) {}
        default void onLoadEnd(WebBrowser browser, String url, int httpStatus) {}
        default void onLoadFailed(WebBrowser browser, String url, int errorCode, String description) {}
        default void onConsole(WebBrowser browser, ConsoleLevel level, String message, String source, int line) {}

        default void onDownload(WebBrowser browser, Download download) {}
    }

    /**
     * Copy-on-write lets page events iterate while listeners are added from another thread. No
     * method here removes one.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        LISTENERS.add(listener);
    }

    // ---- Open ---------------------------------------------------------------------------------

    /**
     * Opens a page.
     *
     * <p>The handle comes back at once: whatever is asked for before the page exists is queued
     * and applied once it does.
     */
    public static WebBrowser create(String url, boolean transparent) {
        WebBrowser browser = new WebBrowser();
        WebViewSpec spec = WebViewSpec.of(url).transparent(transparent);

        WebRuntime.get().open(spec).whenComplete((opened, failure) -> {
            // After a failed or empty open, view stays null: input is dropped and queued values
            // are never applied.
            if (failure != null || opened == null) {
                // No view: the handle stays empty.
                return;
            }
            if (browser.closed) {
                // Closed while it was still coming up, so the new view is closed too.
                opened.close();
                return;
            }
            browser.adopt(opened);
        });

        return browser;
    }

    /**
     * Synchronized with the setters that queue values. A value is therefore either queued before
     * this reads it, or sent straight to the view it publishes.
     */
    private synchronized void adopt(WebView opened) {
        if (closed) {
            // Closed while it was still coming up, so the new view is closed too.
            opened.close();
            return;
        }
        // Published before the queued values are applied, so setters that run afterwards go
        // straight to the view.
        this.view = opened;
        opened.addListener(new WebViewListener() {
            @Override
            public void onLoadStart(String url) {
                LISTENERS.forEach(listener -> listener.onLoadStart(WebBrowser.this, url));
            }

            @Override
            public void onLoadEnd(String url, int httpStatus) {
                LISTENERS.forEach(listener -> listener.onLoadEnd(WebBrowser.this, url, httpStatus));
            }

            @Override
            public void onLoadFailed(String url, int errorCode, String description) {
                LISTENERS.forEach(listener ->
                        listener.onLoadFailed(WebBrowser.this, url, errorCode, description));
            }

            @Override
            public void onConsole(ConsoleLevel level, String message, String source, int line) {
                LISTENERS.forEach(listener ->
                        listener.onConsole(WebBrowser.this, level, message, source, line));
            }

            @Override
            public void onDownload(Download download) {
                LISTENERS.forEach(listener -> listener.onDownload(WebBrowser.this, download));
            }

            /**
             * The system cursor follows the page, but only while this is the session's browser;
             * the change is applied on the client thread.
             */
            @Override
            public void onCursor(String cssCursor) {
                // Checked here and again on the client thread, because the session's browser or
                // closed may change before the task runs.
                if (WebSession.browser() != WebBrowser.this) return;
                class_310 client = class_310.method_1551();
                if (client == null) return;
                client.execute(() -> {
                    if (closed || WebSession.browser() != WebBrowser.this) return;
                    cursor.set(cssCursor);
                });
            }
        });

        // Apply what was asked for before the view existed.
        if (pendingWidth > 0 && pendingHeight > 0) opened.resize(pendingWidth, pendingHeight);
        if (hasPendingZoom) opened.setZoom(pendingZoom);
        if (pendingFrameRate > 0) opened.setFrameRate(pendingFrameRate);
        if (pendingUrl != null) {
            opened.load(pendingUrl);
            // Only the URL is cleared once sent; size, zoom and focus stay recorded.
            pendingUrl = null;
        }
        if (pendingFocus) opened.input().focus(true);
    }

    /** The page under this handle; {@code null} before it has opened and after {@link #close()}. */
    public WebView view() {
        return view;
    }

    public class_2960 getTextureIdentifier() {
        WebView current = view;
        // Null while there is no live view. With a live view, upload still gives null for an empty
        // frame.
        if (current == null || closed || current.isClosed()) return null;
        return texture.upload(current.frame());
    }

    public boolean isTextureReady() {
        WebView current = view;
        return current != null && !closed && !current.isClosed() && !current.frame().isEmpty();
    }

    public synchronized void loadURL(String url) {
        WebView current = view;
        if (current == null) {
            pendingUrl = url;
            return;
        }
        current.load(url);
    }

    public String getURL() {
        WebView current = view;
        // Before the view exists this is the queued URL, or null if none was asked for.
        return current == null ? pendingUrl : current.url();
    }

    public void reload() {
        WebView current = view;
        if (current != null) current.reload(false);
    }

    public synchronized void resize(int width, int height) {
        // A zero or negative size is ignored and not queued either.
        if (width <= 0 || height <= 0) return;
        pendingWidth = width;
        pendingHeight = height;
        WebView current = view;
        if (current != null) current.resize(width, height);
    }

    public synchronized void setZoomLevel(double level) {
        pendingZoom = level;
        hasPendingZoom = true;
        WebView current = view;
        if (current != null) current.setZoom(level);
    }

    public void executeJavaScript(String script, String url, int line) {
        WebView current = view;
        if (current != null) current.evaluate(script, url, line);
    }

    public synchronized void setWindowlessFrameRate(int framesPerSecond) {
        pendingFrameRate = framesPerSecond;
        WebView current = view;
        if (current != null) current.setFrameRate(framesPerSecond);
    }

    public synchronized void setFocus(boolean focused) {
        pendingFocus = focused;
        WebView current = view;
        if (current != null) current.input().focus(focused);
    }

    // ---- Input --------------------------------------------------------------------------------

    public void sendMouseMove(int x, int y) {
        WebView current = view;
        if (current != null) current.input().moveTo(x, y, leftDown);
    }

    public void sendMousePress(int x, int y, int button) {
        WebView current = view;
        if (current == null) return;
        // Only button 0 changes leftDown; right and middle presses do not.
        if (button == 0) leftDown = true;
        // Buttons other than 1 and 2 are sent as left.
        current.input().press(button(button), x, y, countClick(button));
    }

    public void sendMouseRelease(int x, int y, int button) {
        WebView current = view;
        if (current == null) return;
        if (button == 0) leftDown = false;
        current.input().release(button(button), x, y);
    }

    public void sendMouseWheel(int x, int y, double vertical, int horizontal) {
        WebView current = view;
        if (current == null) return;
        // The configured number of notches for one click of the wheel, sign flipped for the page.
        int notches = WebGUIClientConfig.scrollNotches();
        // With 3 notches, a vertical step of +1 scrolls the page by -3.
        current.input().scroll(x, y, -horizontal * notches, -vertical * notches);
    }

    public void sendKeyPress(int keyCode, int scanCode, int modifiers) {
        WebView current = view;
        if (current == null) return;
        current.input().keyDown(keyCode, scanCode, modifiers);

        // Enter gets no typed character of its own, so its carriage return is sent here.
        if (keyCode == KEY_ENTER || keyCode == KEY_KEYPAD_ENTER) {
            current.input().type('\r', modifiers);
        }
    }

    public void sendKeyRelease(int keyCode, int scanCode, int modifiers) {
        WebView current = view;
        if (current != null) current.input().keyUp(keyCode, scanCode, modifiers);
    }

    public void sendKeyTyped(char character, int modifiers) {
        WebView current = view;
        if (current != null) current.input().type(character, modifiers);
    }

    /** Click count for a press: quick repeats of the same button count up, to at most 3. */
    private synchronized int countClick(int button) {
        long now = System.currentTimeMillis();
        // Presses 400 ms apart on the same button count 1, 2, 3, 3. A different button, or a gap
        // of 500 ms or more, starts again at 1.
        if (button == lastClickButton && now - lastClickAt < DOUBLE_CLICK_MILLIS) {
            clickCount = Math.min(clickCount + 1, 3);
        } else {
            clickCount = 1;
        }
        lastClickAt = now;
        lastClickButton = button;
        return clickCount;
    }

    private static MouseButton button(int button) {
        return switch (button) {
            case 1 -> MouseButton.RIGHT;
            case 2 -> MouseButton.MIDDLE;
            default -> MouseButton.LEFT;
        };
    }

    /**
     * GLFW key codes, as keyCode carries them.
     */
    private static final int KEY_ENTER = 257;
    private static final int KEY_KEYPAD_ENTER = 335;

    // ---- Instruments --------------------------------------------------------------------------

    /** Receives DevTools protocol events of the current page. */
    public void onDevToolsEvent(BiConsumer<String, String> handler) {
        WebView current = view;
        if (current != null) current.devtools().onEvent(handler);
    }

    /** Calls a DevTools protocol method without parameters; the result is not waited for. */
    public void callDevTools(String method) {
        WebView current = view;
        if (current != null) current.devtools().call(method, null);
    }

    /**
     * Opens the inspector for this page through the runtime's URL opener, or tells
     * {@code whenFailed} why it could not.
     */
    public void openDevTools(Consumer<String> whenFailed) {
        WebView current = view;
        if (current == null) {
            whenFailed.accept("there is no page open");
            return;
        }

        current.devtools().frontendUrl().whenComplete((url, failure) -> {
            // A blank address counts as a failure too. whenFailed gets the exception's message
            // when there is one.
            if (failure != null || url == null || url.isBlank()) {
                whenFailed.accept(failure == null
                        ? "Chromium named no address for this page"
                        : failure.getMessage());
                return;
            }

            CefRuntime.settings().urlOpener().accept(url);
        });
    }

    // ---- Teardown -----------------------------------------------------------------------------

    public void close() {
        // Set before the view is taken, so an open still in flight sees it and closes its own
        // view.
        closed = true;
        WebView current;
        synchronized (this) {
            current = view;
            // Cleared before closing, so later calls find no view to send to.
            view = null;
        }
        if (current != null) current.close();
        // Unregister on the client thread; without a client, free the texture here.
        class_310 mc = class_310.method_1551();
        if (mc != null) mc.execute(texture::unregister); else texture.close();
        // Put the arrow back.
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(cursor::reset);
    }
}
