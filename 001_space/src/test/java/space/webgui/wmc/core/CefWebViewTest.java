package space.webgui.wmc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.cef.CefBrowserSettings;
import org.cef.browser.OffscreenBrowser;
import org.junit.jupiter.api.Test;
import space.webgui.wmc.api.Damage;
import space.webgui.wmc.api.WebViewListener;

class CefWebViewTest {

    @Test
    void WG_J30_viewControlRules() {
        List<Runnable> browserThread = new ArrayList<>();
        OffscreenBrowser browser = new OffscreenBrowser(null, "about:blank", false, null, new CefBrowserSettings(),
                100, 50, browserThread::add, (popup, dirty, buffer, w, h) -> {});
        boolean[] closed = {false};
        CefWebView view = new CefWebView(browser, new CefFrame(), 100, 50, 0, () -> closed[0] = true);
        List<String> starts = new ArrayList<>();
        view.addListener(new WebViewListener() {
            @Override public void onLoadStart(String url) { starts.add(url); }
        });
        view.loadHtml("<p>#1</p>", "https://base.test/");
        assertEquals(List.of("https://base.test/"), starts);
        view.resize(100, 50);
        assertThrows(IllegalArgumentException.class, () -> view.setFrameRate(241));
        assertThrows(IllegalArgumentException.class, () -> view.resize(0, 10));
        assertFalse(view.devtools().port().isPresent());
        view.close();
        assertTrue(closed[0] && view.isClosed());
        assertThrows(IllegalStateException.class, () -> view.load("https://x.test"));
    }

    @Test
    void WG_J31_damageIsTrackedPerRevision() {
        CefFrame frame = new CefFrame();
        assertTrue(frame.isEmpty());
        frame.accept(ByteBuffer.allocate(10 * 10 * 4), null, 10, 10);
        long first = frame.revision();
        frame.accept(ByteBuffer.allocate(400), new Damage(2, 2, 3, 3), 10, 10);
        frame.accept(ByteBuffer.allocate(400), new Damage(8, 8, 5, 5), 10, 10);
        assertEquals(new Damage(2, 2, 8, 8), frame.damageSince(first), "bounding box, clipped to the frame");
        assertEquals(Damage.NONE, frame.damageSince(frame.revision()));
        for (int i = 0; i < 17; i++) frame.accept(ByteBuffer.allocate(400), new Damage(0, 0, 1, 1), 10, 10);
        assertEquals(new Damage(0, 0, 10, 10), frame.damageSince(first), "older than the ring: everything");
        frame.accept(ByteBuffer.allocate(4 * 4 * 4), new Damage(0, 0, 1, 1), 4, 4);
        assertEquals(new Damage(0, 0, 4, 4), frame.damageSince(frame.revision() - 1), "a resize repaints all");
    }

    @Test
    void WG_M7_cursorTypesByCssName() {
        assertEquals("pointer", CefCursors.cssName(java.awt.Cursor.HAND_CURSOR));
        assertEquals("text", CefCursors.cssName(java.awt.Cursor.TEXT_CURSOR));
        assertEquals("default", CefCursors.cssName(-1));
    }
}
