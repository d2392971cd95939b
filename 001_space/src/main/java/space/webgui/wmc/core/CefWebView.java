/*
 * Exposes one offscreen browser as a view. Navigation, resizing, frame-rate, scripting and zoom
 * calls go straight to the browser, pixels go to the frame, and input and devtools are served by
 * helpers built at construction around the same browser. The runtime drives the view from the
 * other side through onPaint and the notify methods, which fan browser events out to the
 * registered listeners. A closed flag, set by close(), makes most public calls throw afterwards;
 * frame(), the listener methods, isClosed and isPopupOpen still answer.
 */
package space.webgui.wmc.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.browser.OffscreenBrowser;

import space.webgui.wmc.api.Channel;
import space.webgui.wmc.api.ConsoleLevel;
import space.webgui.wmc.api.Damage;
import space.webgui.wmc.api.Devtools;
import space.webgui.wmc.api.Download;
import space.webgui.wmc.api.Frame;
import space.webgui.wmc.api.Input;
import space.webgui.wmc.api.WebView;
import space.webgui.wmc.api.WebViewListener;

/**
 * A {@link WebView} backed by an {@link OffscreenBrowser}.
 */
final class CefWebView implements WebView {

    private final OffscreenBrowser browser;
    private final CefFrame frame;
    /**
     * Keeps its own held-button and modifier state, so this one instance serves all input for the
     * view.
     */
    private final CefInput input;

    private final CefDevtools devtools;

    /**
     * Iteration works on a snapshot, so a listener can remove itself during a callback without
     * disturbing the loop.
     */
    private final CopyOnWriteArrayList<WebViewListener> listeners =
            new CopyOnWriteArrayList<>();
    private final Runnable onClose;

    /**
     * The last size set through the constructor or resize; it is used only to skip redundant
     * resizes.
     */
    private volatile int width;
    private volatile int height;
    /**
     * Volatile, so a close on one thread is seen by alive() checks on others; it is never reset.
     */
    private volatile boolean closed;

    CefWebView(OffscreenBrowser browser, CefFrame frame, int width, int height,
            int debuggingPort, Runnable onClose) {
        this.browser = Objects.requireNonNull(browser, "browser");
        this.frame = Objects.requireNonNull(frame, "frame");
        this.input = new CefInput(browser);
        this.devtools = new CefDevtools(browser, debuggingPort);
        this.width = width;
        this.height = height;
        this.onClose = Objects.requireNonNull(onClose, "onClose");
    }

    // --- navigation ----------------------------------------------------------

    @Override
    public void load(String url) {
        alive();
        browser.loadURL(Objects.requireNonNull(url, "url"));
    }

    @Override
    public void loadHtml(String html, String baseUrl) {
        alive();
        Objects.requireNonNull(html, "html");
        // Base64 of the UTF-8 bytes avoids escaping the HTML for the URL; for example "<p>"
        // becomes "PHA+".
        String encoded = Base64.getEncoder()
                .encodeToString(html.getBytes(StandardCharsets.UTF_8));
        browser.loadURL("data:text/html;base64," + encoded);
        if (baseUrl != null && !baseUrl.isBlank()) {
            // The page is loaded as a data: URL; listeners are told about the given base instead.
            listeners.forEach(l -> l.onLoadStart(baseUrl));
        }
    }

    @Override
    public String url() {
        alive();
        // A null URL from the browser is reported as an empty string.
        String current = browser.getURL();
        return current == null ? "" : current;
    }

    @Override
    public void reload(boolean ignoreCache) {
        alive();
        if (ignoreCache) {
            browser.reloadIgnoreCache();
        } else {
            browser.reload();
        }
    }

    @Override
    public void stop() {
        alive();
        browser.stopLoad();
    }

    // --- rendering -----------------------------------------------------------

    @Override
    public void resize(int newWidth, int newHeight) {
        alive();
        // Invalid sizes are rejected before the size fields change, so a bad call leaves the view
        // as it was.
        if (newWidth <= 0 || newHeight <= 0) {
            throw new IllegalArgumentException("size must be positive, got " + newWidth + "x" + newHeight);
        }
        // Asking for the current size again is a no-op, and the browser is not called.
        if (newWidth == width && newHeight == height) {
            return;
        }
        this.width = newWidth;
        this.height = newHeight;
        browser.resize(newWidth, newHeight);
    }

    @Override
    public void setFrameRate(int framesPerSecond) {
        alive();
        // The accepted range is 1 to 240 inclusive; 0, negative values and anything from 241 up
        // throw.
        if (framesPerSecond <= 0 || framesPerSecond > 240) {
            throw new IllegalArgumentException("frame rate must be 1..240, got " + framesPerSecond);
        }
        browser.setWindowlessFrameRate(framesPerSecond);
    }

    @Override
    public Frame frame() {
        // No closed check here, so the frame can still be read after close.
        return frame;
    }

    // --- scripting -----------------------------------------------------------

    @Override
    public void evaluate(String script, String sourceUrl, int startLine) {
        alive();
        Objects.requireNonNull(script, "script");
        // A null source URL is passed on as an empty string; startLine is passed through
        // unchanged.
        browser.executeJavaScript(script, sourceUrl == null ? "" : sourceUrl, startLine);
    }

    @Override
    public void setZoom(double level) {
        alive();
        browser.setZoomLevel(level);
    }

    // --- input and bridge ----------------------------------------------------

    @Override
    public Input input() {
        alive();
        return input;
    }

    @Override
    public Channel channel(String name) {
        Objects.requireNonNull(name, "name");
        throw new UnsupportedOperationException("channels are not implemented yet; see the roadmap in the README");
    }

    @Override
    public Devtools devtools() {
        alive();
        return devtools;
    }

    // --- events --------------------------------------------------------------

    @Override
    public void addListener(WebViewListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    @Override
    public void removeListener(WebViewListener listener) {
        listeners.remove(listener);
    }

    /**
     * Whether the browser currently reports a popup (such as an open {@code <select>} list),
     * i.e. a non-empty popup rectangle. Always {@code false} once the view is closed.
     */
    @Override
    public boolean isPopupOpen() {
        return !closed && !browser.popupRect().isEmpty();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    // --- lifecycle -----------------------------------------------------------

    @Override
    public void close() {
        // A call made after the flag is set returns here, so onClose and the browser close are not
        // repeated.
        if (closed) {
            return;
        }
        // Set before closing, so alive() starts failing even while the close is still under way.
        closed = true;
        onClose.run();
        // Force the close rather than waiting on the page's unload handlers.
        browser.close(true);
    }

    // --- internals -----------------------------------------------------------

    /** Pixel delivery entry point, called by the runtime's paint routing. */
    void onPaint(ByteBuffer pixels, Damage dirty, int paintedWidth, int paintedHeight) {
        // dirty may be null (no rectangles reported) or Damage.NONE (all of them empty), as
        // produced by the runtime's cover(); popup pixels never come through here.
        frame.accept(pixels, dirty, paintedWidth, paintedHeight);
    }

    void notifyLoadStart(String url) {
        // These notify methods are called by the runtime's event sink and forward each event
        // unchanged to every listener, in registration order.
        listeners.forEach(l -> l.onLoadStart(url));
    }

    void notifyLoadEnd(String url, int httpStatus) {
        listeners.forEach(l -> l.onLoadEnd(url, httpStatus));
    }

    void notifyLoadFailed(String url, int errorCode, String description) {
        listeners.forEach(l -> l.onLoadFailed(url, errorCode, description));
    }

    void notifyTitle(String title) {
        listeners.forEach(l -> l.onTitle(title));
    }

    void notifyConsole(ConsoleLevel level, String message, String source, int line) {
        listeners.forEach(l -> l.onConsole(level, message, source, line));
    }

    void notifyCursor(String cssCursor) {
        listeners.forEach(l -> l.onCursor(cssCursor));
    }

    void notifyDownload(Download download) {
        listeners.forEach(l -> l.onDownload(download));
    }

    /** The underlying browser. */
    OffscreenBrowser browser() {
        return browser;
    }

    private void alive() {
        // Most public calls start with this guard. It throws before any argument is checked, so a
        // closed view reports that it is closed first.
        if (closed) {
            throw new IllegalStateException("this view has been closed");
        }
    }
}
