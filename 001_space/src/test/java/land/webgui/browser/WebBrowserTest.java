package land.webgui.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import space.webgui.wmc.api.Frame;
import space.webgui.wmc.api.Input;
import space.webgui.wmc.api.WebView;
import space.webgui.wmc.api.WebViewListener;

public class WebBrowserTest {

    /** A view that records each call as "name[args]". */
    public static WebView recordingView(List<String> calls) {
        // The handler records the call and then returns null whatever add returns; the conditional
        // only makes the lambda an expression.
        Input input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class},
                (p, m, args) -> calls.add(m.getName() + Arrays.toString(args)) ? null : null);
        // "input" returns the recording Input and "isClosed" returns false so callers see an open
        // view; every other call is recorded and returns null.
        return (WebView) Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebView.class}, (p, m, args) -> {
            if (m.getName().equals("input")) return input;
            if (m.getName().equals("isClosed")) return false;
            calls.add(m.getName() + Arrays.toString(args));
            return null;
        });
    }

    public static void adopt(WebBrowser browser, WebView view) throws Exception {
        // adopt is looked up as a declared method and made accessible so tests can attach a view
        // without the engine running.
        Method adopt = WebBrowser.class.getDeclaredMethod("adopt", WebView.class);
        adopt.setAccessible(true);
        adopt.invoke(browser, view);
    }

    @Test
    void WG_J14_F2_whatIsAskedBeforeTheViewExistsIsApplied() throws Exception {
        List<String> calls = new ArrayList<>();
        WebBrowser browser = WebBrowser.create("https://a.test", true);
        browser.setWindowlessFrameRate(20);
        browser.setZoomLevel(1.5);
        browser.resize(300, 200);
        browser.loadURL("https://b.test");
        adopt(browser, recordingView(calls));
        // Calls made before a view exists are replayed once it is adopted; containsAll checks them
        // without fixing their order.
        assertTrue(calls.containsAll(List.of("resize[300, 200]", "setZoom[1.5]", "setFrameRate[20]", "load[https://b.test]")), calls.toString());
    }

    @Test
    void WG_J15_pageEventsReachTheListeners() throws Exception {
        WebBrowser browser = WebBrowser.create("https://a.test", true);
        WebViewListener page = listenerOf(browser);
        List<String> events = new ArrayList<>();
        WebBrowser.addListener(new WebBrowser.Listener() {
            // Listeners are added through a static method, so other tests' browsers may fire too;
            // the identity check keeps only this browser's events.
            @Override public void onLoadEnd(WebBrowser b, String url, int status) { if (b == browser) events.add(url + " " + status); }
        });
        page.onLoadEnd("https://a.test/", 200);
        assertEquals(List.of("https://a.test/ 200"), events);
    }

    @Test
    void WG_J17_inputReachesThePage() throws Exception {
        List<String> calls = new ArrayList<>();
        WebBrowser browser = WebBrowser.create("https://a.test", true);
        adopt(browser, recordingView(calls));
        calls.clear();
        browser.sendMouseWheel(1, 2, 1.0, 0);
        browser.sendMousePress(5, 5, 0);
        browser.sendMousePress(5, 5, 0);
        browser.sendMousePress(5, 5, 1);
        browser.sendKeyPress(257, 28, 0);
        // Worked from the list: a wheel delta of 1.0 becomes -3.0 on the vertical axis; two
        // presses of button 0 at the same point count 1 then 2, button 1 is RIGHT; key 257 (GLFW
        // Enter) gives a keyDown and a typed '\r'.
        assertEquals(List.of("scroll[1.0, 2.0, 0.0, -3.0]", "press[LEFT, 5.0, 5.0, 1]", "press[LEFT, 5.0, 5.0, 2]",
                "press[RIGHT, 5.0, 5.0, 1]", "keyDown[257, 28, 0]", "type[\r, 0]"), calls);
    }

    @Test
    void WG_J18_J25_damagedRegionUploadedAsRgbaThenUnregistered() {
        class_310 client = class_310.method_1551() != null ? class_310.method_1551() : class_310.boot();
        long[] revision = {1};
        Frame frame = new Frame() {
            public int width() { return 2; }
            public int height() { return 1; }
            public long revision() { return revision[0]; }
            public boolean isEmpty() { return false; }
            // Two pixels of four bytes each.
            public void copyTo(ByteBuffer dst) { dst.put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}); }
            public OptionalLong sharedTextureHandle() { return OptionalLong.empty(); }
        };
        BrowserTexture texture = new BrowserTexture();
        var writes = RenderSystem.getDevice().createCommandEncoder().writes;
        int before = writes.size();
        assertEquals(texture.id(), texture.upload(frame));
        assertSame(texture, client.method_1531().method_4619(texture.id()));
        // Within each pixel the first and third bytes swap and the fourth stays: 1,2,3,4 is
        // written as 3,2,1,4.
        assertArrayEquals(new byte[] {3, 2, 1, 4, 7, 6, 5, 8}, writes.get(writes.size() - 1).bytes());
        texture.upload(frame);
        // The revision still reads 1, so the second upload writes nothing.
        assertEquals(before + 1, writes.size(), "an unchanged revision is not uploaded again");
        assertTrue(texture.isReady());
        var gpu = writes.get(writes.size() - 1).texture();
        texture.unregister();
        assertNull(client.method_1531().method_4619(texture.id()));
        // unregister drops the id from the lookup and closes the GPU texture that was written.
        assertTrue(gpu.isClosed());
    }

    @Test
    void WG_J16_navigationAndScriptingReachTheView() throws Exception {
        List<String> calls = new ArrayList<>();
        WebBrowser browser = WebBrowser.create("https://a.test", true);
        adopt(browser, recordingView(calls));
        calls.clear();
        browser.loadURL("https://c.test");
        browser.reload();
        browser.executeJavaScript("go()", "https://c.test", 3);
        browser.resize(0, 10);
        browser.setWindowlessFrameRate(30);
        browser.setFocus(true);
        // resize(0, 10) is missing from the list: a zero width is not passed to the view.
        assertEquals(List.of("load[https://c.test]", "reload[false]", "evaluate[go(), https://c.test, 3]", "setFrameRate[30]", "focus[true]"), calls);
    }

    @Test
    void WG_J20_devToolsCallsAndEventsGoToTheViewsInspector() throws Exception {
        List<String> calls = new ArrayList<>();
        space.webgui.wmc.api.Devtools devtools = (space.webgui.wmc.api.Devtools) Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {space.webgui.wmc.api.Devtools.class}, (p, m, args) -> calls.add(m.getName() + Arrays.toString(args)) ? null : null);
        WebView view = (WebView) Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebView.class},
                (p, m, args) -> m.getName().equals("devtools") ? devtools : null);
        WebBrowser browser = WebBrowser.create("https://a.test", true);
        browser.callDevTools("Page.reload");
        // With no view adopted the call goes nowhere.
        assertTrue(calls.isEmpty(), "no page yet");
        adopt(browser, view);
        browser.callDevTools("Page.reload");
        browser.onDevToolsEvent((method, params) -> { });
        assertEquals(2, calls.size());
        // Without parameters the inspector's call gets null for the params JSON.
        assertEquals("call[Page.reload, null]", calls.get(0));
        assertTrue(calls.get(1).startsWith("onEvent["));
    }

    @Test
    void WG_J24_sdlScanCodesToGlfwKeysAndWindowsScanCodes() {
        assertEquals(org.lwjgl.glfw.GLFW.GLFW_KEY_C, SdlKeys.toGlfwKey(6));
        assertEquals(org.lwjgl.glfw.GLFW.GLFW_KEY_0, SdlKeys.toGlfwKey(39));
        assertEquals(0, SdlKeys.toGlfwKey(0));
        assertEquals(0x1E, SdlKeys.toWindowsScanCode(4));
        assertEquals(0x0A, SdlKeys.toWindowsScanCode(38));
        // The expected values come from the assertions: scan code 6 gives C, 39 gives 0, 0 gives
        // 0, 4 gives 0x1E, and mask 0x00C1 gives Shift plus Control.
        assertEquals(org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT | org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL, SdlKeys.toGlfwModifiers(0x00C1));
    }

    @Test
    void WG_J19_theSessionPagesCursorIsSetOnTheWindowCachedAndResetOnClose() throws Exception {
        // Needs a display for GLFW; otherwise the test is skipped.
        org.junit.jupiter.api.Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        class_310 client = class_310.method_1551() != null ? class_310.method_1551() : class_310.boot();
        assertTrue(GLFW.glfwInit());
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, 0);
        // A hidden window with no graphics API is enough for GLFW cursors.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long window = GLFW.glfwCreateWindow(64, 64, "webgui", 0, 0);
        assertNotEquals(0L, window);
        client.method_22683().handle = window;
        try {
            WebBrowser other = WebBrowser.create("https://a.test", true), session = land.webgui.WebSession.open("https://b.test");
            WebViewListener otherPage = listenerOf(other), page = listenerOf(session);
            // The cursor events come from another thread; runTasks then runs the work they queued
            // on the client.
            Thread browserThread = new Thread(() -> { otherPage.onCursor("pointer"); page.onCursor("pointer"); page.onCursor("grab"); });
            browserThread.start();
            browserThread.join();
            client.runTasks();
            assertEquals("default", field(field(other, "cursor"), "current"), "only the session's page moves the cursor");
            assertEquals("grab", field(field(session, "cursor"), "current"));
            var shapes = (java.util.Map<?, ?>) field(null, BrowserCursor.class, "SHAPES");
            assertEquals(1, shapes.size(), "pointer and grab share one hand cursor, made once");
            assertNotEquals(0L, shapes.get(GLFW.GLFW_HAND_CURSOR));
            land.webgui.WebSession.close();
            client.runTasks();
            // Closing the session puts the page's cursor back to default.
            assertEquals("default", field(field(session, "cursor"), "current"));
        } finally {
            // The handle is cleared before the window is destroyed, so the shared client does not
            // keep the stale handle.
            client.method_22683().handle = 0;
            GLFW.glfwDestroyWindow(window);
        }
    }

    static WebViewListener listenerOf(WebBrowser browser) throws Exception {
        WebViewListener[] registered = new WebViewListener[1];
        // The view stores whatever listener the browser registers through addListener; its input
        // calls go to a recording view whose list is discarded.
        adopt(browser, (WebView) Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebView.class}, (p, m, args) -> {
            if (m.getName().equals("addListener")) registered[0] = (WebViewListener) args[0];
            // The session's screen has asked for focus, which reaches the page's input.
            return m.getName().equals("input") ? recordingView(new ArrayList<>()).input() : null;
        }));
        return registered[0];
    }

    static Object field(Object owner, String name) throws Exception {
        return field(owner, owner.getClass(), name);
    }

    /**
     * owner may be null to read a static field.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        var f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
