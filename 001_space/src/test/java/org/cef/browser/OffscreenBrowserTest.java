/*
 * Exercises OffscreenBrowser without a native browser. Each test builds one with a list or a no-op
 * as the executor for browser-thread work and with a PaintSink. It then calls the render callbacks
 * directly and checks what reaches the executor, the sinks or a screenshot future.
 */
package org.cef.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.cef.CefBrowserSettings;
import org.junit.jupiter.api.Test;

class OffscreenBrowserTest {

    @Test
    void WG_J49_F2_requestsWaitForTheNativeBrowser() {
        // Runnables handed to the browser's executor are collected here, not run, so the test can
        // count queued work.
        List<Runnable> browserThread = new ArrayList<>();
        OffscreenBrowser browser = new OffscreenBrowser(null, "https://a.test", false, null, new CefBrowserSettings(),
                100, 100, browserThread::add, (popup, dirty, buffer, w, h) -> {});
        browser.loadURL("https://b.test");
        browser.setWindowlessFrameRate(20);
        browser.reloadIgnoreCache();
        assertEquals(0, browserThread.size(), "nothing reaches CEF before the browser exists");
        // Marking the browser created releases the three held requests (load, frame rate, reload)
        // at once.
        browser.markCreated();
        assertEquals(3, browserThread.size());
    }

    /**
     * Records every PaintSink call as a string in seen; the executor drops its runnables.
     */
    static OffscreenBrowser browser(List<String> seen) {
        return new OffscreenBrowser(null, "https://a.test", false, null, new CefBrowserSettings(), 100, 100, r -> { },
                new OffscreenBrowser.PaintSink() {
                    @Override public void onPaint(boolean popup, Rectangle[] dirty, ByteBuffer buffer, int w, int h) { seen.add("paint " + popup + " " + w + "x" + h); }
                    @Override public void onPopup(boolean shown, Rectangle rect) { seen.add("popup " + shown + " " + rect.width + "x" + rect.height); }
                });
    }

    @Test
    void WG_J50_pixelsPopupsAndCursorChangesReachTheSinks() {
        List<String> seen = new ArrayList<>();
        OffscreenBrowser browser = browser(seen);
        browser.events(new OffscreenBrowser.EventSink() {
            public void onLoadStart(String url) { }
            public void onLoadEnd(String url, int status) { }
            public void onLoadFailed(String url, int code, String text) { }
            public void onTitle(String title) { }
            public void onConsole(String level, String message, String source, int line) { }
            @Override public void onCursor(int type) { seen.add("cursor " + type); }
        });
        browser.onPaint(browser, false, new Rectangle[0], ByteBuffer.allocate(4), 1, 1);
        // Showing a popup before its size is known reports a 0x0 rectangle.
        browser.onPopupShow(browser, true);
        browser.onPopupSize(browser, new Rectangle(5, 5, 30, 20));
        // Hiding reports 0x0 again, so the 30x20 size set above is not kept past the hide.
        browser.onPopupShow(browser, false);
        browser.onCursorChange(browser, java.awt.Cursor.HAND_CURSOR);
        // A repeat of the same cursor type is not forwarded, which is why only one "cursor 12"
        // entry appears.
        browser.onCursorChange(browser, java.awt.Cursor.HAND_CURSOR);
        assertEquals(List.of("paint false 1x1", "popup true 0x0", "popup true 30x20", "popup false 0x0", "cursor 12"), seen);
    }

    @Test
    void WG_J51_screenshotOfTheNextBaseFrameAsArgb() throws Exception {
        OffscreenBrowser browser = browser(new ArrayList<>());
        var shot = browser.createScreenshot(false);
        // The first argument true marks a popup frame, which leaves the screenshot pending.
        browser.onPaint(browser, true, new Rectangle[0], ByteBuffer.allocate(4), 1, 1);
        assertFalse(shot.isDone(), "a popup frame is no screenshot");
        browser.onPaint(browser, false, new Rectangle[0], ByteBuffer.wrap(new byte[] {0x10, 0x20, 0x30, (byte) 0xFF}), 1, 1);
        // The buffer bytes are read as blue, green, red, alpha: 0x10, 0x20, 0x30, 0xFF become ARGB
        // 0xFF302010.
        assertEquals(0xFF302010, shot.get().getRGB(0, 0));
    }

    @Test
    void WG_J52_devToolsWindowPointsAtTheDebuggingPort() {
        // The devtools window is refused, and the message sends the user to the debugging port.
        var failure = assertThrows(UnsupportedOperationException.class, () -> browser(new ArrayList<>()).openDevtoolsWindow());
        assertTrue(failure.getMessage().contains("Use the debugging port"));
    }
}
