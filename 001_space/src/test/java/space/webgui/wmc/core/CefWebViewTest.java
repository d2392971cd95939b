/*
 * Checks the CEF-backed web view layer against an OffscreenBrowser whose browser-thread work is
 * only queued in a list. Tests inspect those queued requests, frame revisions and damage, cursor
 * names, input translation into AWT events, devtools port rules, value types and runtime settings.
 * Global state (system properties, CefRuntime settings, stderr) is saved and restored in finally
 * blocks so later tests see it unchanged. The last test serves a fixed /json/list over local HTTP
 * to check how the inspector address is built.
 */
package space.webgui.wmc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import org.cef.CefBrowserSettings;
import org.cef.browser.OffscreenBrowser;
import org.junit.jupiter.api.Test;
import space.webgui.wmc.api.ChannelPolicy;
import space.webgui.wmc.api.Damage;
import space.webgui.wmc.api.Download;
import space.webgui.wmc.api.ImeEvent;
import space.webgui.wmc.api.MouseButton;
import space.webgui.wmc.api.Platform;
import space.webgui.wmc.api.WebViewListener;

class CefWebViewTest {

    @Test
    void WG_J30_viewControlRules() {
        List<Runnable> browserThread = new ArrayList<>();
        OffscreenBrowser browser = new OffscreenBrowser(null, "about:blank", false, null, new CefBrowserSettings(),
                100, 50, browserThread::add, (popup, dirty, buffer, w, h) -> {});
        boolean[] closed = {false};
        // The last argument runs on close and sets the flag; port 0 means the view has no
        // debugging port.
        CefWebView view = new CefWebView(browser, new CefFrame(), 100, 50, 0, () -> closed[0] = true);
        List<String> starts = new ArrayList<>();
        view.addListener(new WebViewListener() {
            @Override public void onLoadStart(String url) { starts.add(url); }
        });
        // The listener receives the base URL as the load start, not the HTML text.
        view.loadHtml("<p>#1</p>", "https://base.test/");
        assertEquals(List.of("https://base.test/"), starts);
        // Resizing to the current size is accepted; 241 frames per second and a zero width are
        // rejected.
        view.resize(100, 50);
        assertThrows(IllegalArgumentException.class, () -> view.setFrameRate(241));
        assertThrows(IllegalArgumentException.class, () -> view.resize(0, 10));
        assertFalse(view.devtools().port().isPresent());
        view.close();
        assertTrue(closed[0] && view.isClosed());
        // After close, further loads throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> view.load("https://x.test"));
    }

    @Test
    void WG_J31_damageIsTrackedPerRevision() {
        CefFrame frame = new CefFrame();
        assertTrue(frame.isEmpty());
        // A null damage stands for a full-frame update; the revision after it is the baseline
        // below.
        frame.accept(ByteBuffer.allocate(10 * 10 * 4), null, 10, 10);
        long first = frame.revision();
        frame.accept(ByteBuffer.allocate(400), new Damage(2, 2, 3, 3), 10, 10);
        frame.accept(ByteBuffer.allocate(400), new Damage(8, 8, 5, 5), 10, 10);
        // (2,2,3,3) spans x 2..5 and (8,8,5,5) spans x 8..13, clipped to 10, so the union is x
        // 2..10, a box of 8 by 8 from (2,2).
        assertEquals(new Damage(2, 2, 8, 8), frame.damageSince(first), "bounding box, clipped to the frame");
        // Nothing has changed since the newest revision.
        assertEquals(Damage.NONE, frame.damageSince(frame.revision()));
        // Nineteen frames now follow the baseline, more than the damage history keeps, so asking
        // from it yields the whole frame.
        for (int i = 0; i < 17; i++) frame.accept(ByteBuffer.allocate(400), new Damage(0, 0, 1, 1), 10, 10);
        assertEquals(new Damage(0, 0, 10, 10), frame.damageSince(first), "older than the ring: everything");
        // The size changes from 10x10 to 4x4, so the whole new frame counts as damaged despite the
        // 1x1 damage.
        frame.accept(ByteBuffer.allocate(4 * 4 * 4), new Damage(0, 0, 1, 1), 4, 4);
        assertEquals(new Damage(0, 0, 4, 4), frame.damageSince(frame.revision() - 1), "a resize repaints all");
    }

    @Test
    void WG_M7_cursorTypesByCssName() {
        assertEquals("pointer", CefCursors.cssName(java.awt.Cursor.HAND_CURSOR));
        assertEquals("text", CefCursors.cssName(java.awt.Cursor.TEXT_CURSOR));
        // An unknown cursor type such as -1 falls back to "default".
        assertEquals("default", CefCursors.cssName(-1));
    }

    static OffscreenBrowser browser(List<Runnable> browserThread) {
        return new OffscreenBrowser(null, "about:blank", false, null, new CefBrowserSettings(), 100, 50, browserThread::add, (popup, dirty, buffer, w, h) -> {});
    }

    /** The AWT event a queued browser request carries. */
    static AWTEvent event(Runnable request) {
        // Scans the runnable's own declared fields and returns the first one holding an AWTEvent;
        // setAccessible is needed to read fields that are not public.
        for (var field : request.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                if (field.get(request) instanceof AWTEvent e) return e;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no event in " + request);
    }

    @Test
    void WG_J32_J45_inputBecomesAwtEventsForTheBrowser() {
        List<Runnable> thread = new ArrayList<>();
        OffscreenBrowser browser = browser(thread);
        // Once created, the browser passes each input request straight to the executor, one
        // runnable per event.
        browser.markCreated();
        CefInput input = new CefInput(browser);
        // Key code 65 arrives as VK_A, and modifier mask 1 shows as shift.
        input.keyDown(65, 30, 1);
        // Coordinates are rounded, 3.4 to 3 and 5.6 to 6; the click count stays 2 and LEFT maps to
        // BUTTON1.
        input.press(MouseButton.LEFT, 3.4, 5.6, 2);
        input.moveTo(7, 8, true);
        // A scroll delta of 2 becomes wheel rotation -2, and a zero delta sends nothing, which is
        // why only four requests are queued.
        input.scroll(1, 1, 0, 2);
        input.scroll(1, 1, 0, 0);
        KeyEvent key = (KeyEvent) event(thread.get(0));
        assertEquals(KeyEvent.VK_A, key.getKeyCode());
        assertTrue(key.isShiftDown());
        MouseEvent press = (MouseEvent) event(thread.get(1));
        assertEquals(List.of(3, 6, 2, MouseEvent.BUTTON1), List.of(press.getX(), press.getY(), press.getClickCount(), press.getButton()));
        // The shift from the earlier key modifiers carries into the mouse press along with the
        // pressed button.
        assertEquals(InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK, press.getModifiersEx());
        assertTrue((((MouseEvent) event(thread.get(2))).getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0);
        assertEquals(-2, ((MouseWheelEvent) event(thread.get(3))).getWheelRotation());
        assertEquals(4, thread.size());
        input.keyUp(65, 30, 0);
        input.moveTo(9, 9, false);
        // The key-up is request 4; the move at index 5 still carries BUTTON1, because no release
        // has come since the press.
        assertTrue((((MouseEvent) event(thread.get(5))).getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0, "a key keeps the held button");
        assertThrows(UnsupportedOperationException.class, () -> input.ime(ImeEvent.commit("x")));
    }

    @Test
    void WG_J29_channelsNotServed_policyAllowsOnlyListedOrigins() {
        CefWebView view = new CefWebView(browser(new ArrayList<>()), new CefFrame(), 100, 50, 0, () -> {});
        // Channels are refused on this view. A built policy allows only its listed origins and
        // refuses null; its defaults are 65536 bytes, 20 messages per second and a 10-second
        // timeout.
        assertThrows(UnsupportedOperationException.class, () -> view.channel("game"));
        ChannelPolicy policy = ChannelPolicy.builder().allowOrigin("https://a.test").build();
        assertTrue(policy.allows("https://a.test"));
        assertFalse(policy.allows("https://b.test"));
        assertFalse(policy.allows(null));
        assertEquals(List.of(65536, 20, 10L), List.of(policy.maxPayloadBytes(), policy.messagesPerSecond(), policy.requestTimeout().toSeconds()));
        assertThrows(IllegalArgumentException.class, () -> ChannelPolicy.builder().perSecond(0));
    }

    @Test
    void WG_J33_inspectorOnlyOnTheDebuggingPortChosenAtStart() throws Exception {
        // Port 0 means no debugging port: the port is empty, the frontend URL fails, and enabling
        // any port fails.
        CefDevtools none = new CefDevtools(browser(new ArrayList<>()), 0);
        assertTrue(none.port().isEmpty());
        assertThrows(ExecutionException.class, () -> none.frontendUrl().get());
        assertTrue(none.enable(9222).isCompletedExceptionally());
        CefDevtools open = new CefDevtools(browser(new ArrayList<>()), 9555);
        // With a port fixed at start, enable(0) yields that port, while asking for a different one
        // fails.
        assertEquals(9555, open.enable(0).get());
        assertTrue(open.enable(1234).isCompletedExceptionally());
    }

    @Test
    void WG_J34_valueTypes() {
        // Zero height makes the damage empty. covers(10,10) holds for x -1..19 but not for x
        // 1..21, which misses column 0.
        assertTrue(new Damage(0, 0, 10, 0).isEmpty());
        assertTrue(new Damage(-1, 0, 20, 20).covers(10, 10));
        assertFalse(new Damage(1, 0, 20, 20).covers(10, 10));
        // Progress is 5/10 = 0.5; a total of 0 gives -1.0.
        assertEquals(0.5, new Download(1, "u", "n", null, 5, 10, false, false).progress());
        assertEquals(-1.0, new Download(1, "u", "n", null, 5, 0, false, false).progress());
        assertFalse(new Download(1, "u", "n", null, 5, 10, false, true).inProgress());
        assertThrows(IllegalArgumentException.class, () -> ImeEvent.composing("ab", 3));
        // Platform.current reads these system properties when called, so they are overwritten here
        // and restored in finally.
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "aarch64");
        try {
            assertEquals("windows-arm64", Platform.current());
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void WG_J35_settingsValidatedAndTakenForTheNextStart() {
        // CefRuntime settings are global, so the previous value is restored after the test.
        RuntimeSettings before = CefRuntime.settings();
        RuntimeSettings settings = RuntimeSettings.defaults().gameDirectory(Path.of("g")).remoteDebuggingPort(9333);
        // Without an explicit choice, downloads go under the game directory in .wmc/downloads.
        assertEquals(Path.of("g", ".wmc", "downloads"), settings.downloadDirectory());
        assertEquals(Path.of("d"), settings.downloads(settings.downloads().into(Path.of("d"))).downloadDirectory());
        // 70000 exceeds the 65535 port range.
        assertThrows(IllegalArgumentException.class, () -> settings.remoteDebuggingPort(70000));
        try {
            CefRuntime.configure(settings);
            assertSame(settings, CefRuntime.settings());
        } finally {
            CefRuntime.configure(before);
        }
    }

    @Test
    void WG_J46_withoutASystemOpenerTheUrlIsLeftToTheUser() {
        // Skips the test when any PATH directory has an executable xdg-open, since the opener
        // would then launch it.
        org.junit.jupiter.api.Assumptions.assumeTrue(java.util.stream.Stream.of(System.getenv("PATH").split(":"))
                .noneMatch(d -> Files.isExecutable(Path.of(d, "xdg-open"))));
        var err = System.err;
        var out = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(out, true));
        try {
            // With stderr captured, the default opener is expected to report the URL it could not
            // open.
            RuntimeSettings.defaults().urlOpener().accept("http://127.0.0.1:9/");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("wmc: could not open http://127.0.0.1:9/"), out.toString());
    }

    @Test
    void WG_J21_inspectorAddressFromTheDebuggingPortsListGoesToTheUrlOpener() throws Exception {
        // Port 0 asks the OS for a free port; the server answers the debugging port's /json/list.
        var server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Without the native browser, JCEF reports the page's address as "".
        server.createContext("/json/list", exchange -> {
            // Only the second entry has the empty page address; its devtoolsFrontendUrl is what
            // should be opened.
            byte[] body = "[{\"url\":\"https://other.test\",\"devtoolsFrontendUrl\":\"/other\"},{\"url\":\"\",\"devtoolsFrontendUrl\":\"/devtools/inspector.html?ws=p1\"}]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        RuntimeSettings before = CefRuntime.settings();
        var opened = new java.util.concurrent.CompletableFuture<String>();
        // Replacing the URL opener with the future captures the address instead of launching
        // anything.
        CefRuntime.configure(before.urlOpener(opened::complete));
        try {
            int port = server.getAddress().getPort();
            var page = land.webgui.browser.WebBrowser.create("https://a.test", true);
            // The view is given the server's port as its debugging port.
            land.webgui.browser.WebBrowserTest.adopt(page, new CefWebView(browser(new ArrayList<>()), new CefFrame(), 100, 50, port, () -> {}));
            assertTrue(land.webgui.WebGUIDevToolsWindow.open(page));
            assertEquals("http://127.0.0.1:" + port + "/devtools/inspector.html?ws=p1", opened.get(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            CefRuntime.configure(before);
            server.stop(0);
        }
    }
}
