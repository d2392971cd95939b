/*
 * Boots the mod in a test host: setup writes config files, loads the entrypoints with stderr
 * captured, starts the server and joins the local player. The tests then share that state through
 * the static fields and check payload registration, config reading, entity bindings, commands, the
 * session screen, death handling, update checks, the inspector and the runtime's failed start.
 * Several tests open or close the session page and leave it changed, so each one opens what it
 * needs rather than relying on an earlier test.
 */
package land.webgui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import land.webgui.browser.WebBrowser;
import land.webgui.server.WebviewAssets;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3966;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.IntermediaryGame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import space.webgui.wmc.api.RuntimeState;
import space.webgui.wmc.api.WebRuntime;
import space.webgui.wmc.core.CefRuntime;

/** The mod as the start loads it: entrypoints from fabric.mod.json, server start, the local player's join. */
class WebGUIStartTest {
    /**
     * Written as a key in the bindings file; J2 and J5 look it up again.
     */
    static final UUID BOUND = UUID.fromString("00000000-0000-0000-0000-0000000000b1");
    static Path config;
    static WebBrowser joined;
    static String initLog;

    /**
     * The config files have to exist before load and start, because the entrypoints read them
     * then.
     */
    @BeforeAll
    static void start() throws Exception {
        config = Host.gameDir().resolve("config");
        Files.createDirectories(config.resolve("webgui/pages"));
        Files.writeString(config.resolve("webgui/pages/welcome.html"), "<h1>hi</h1>");
        // "welcome" names the page file written just above, and J2 checks it resolved.
        Files.writeString(config.resolve("webgui-server.json"), "{\"joinUrl\":\"welcome\",\"deathUrl\":\"https://death.test\"}");
        // The frame rate of 24 is what J22 expects on session pages.
        Files.writeString(config.resolve("webgui-client.json"), "{\"browserFrameRate\":24}");
        // The "bad" key is no UUID, so the store ends up holding one binding.
        Files.writeString(config.resolve("webgui-bindings.json"), "{\"" + BOUND + "\":\"welcome\",\"bad\":\"x\"}");
        IntermediaryGame game = new IntermediaryGame();
        var err = System.err;
        var log = new java.io.ByteArrayOutputStream();
        // stderr is captured only around load so J10 can find the init line; finally restores it
        // even if load throws, and the captured text is then echoed to the real stderr.
        System.setErr(new java.io.PrintStream(log, true));
        try {
            game.load();
        } finally {
            System.setErr(err);
        }
        initLog = log.toString();
        err.print(initLog);
        game.start();
        game.join();
        // The join opened the configured joinUrl, so this holds the browser it created.
        joined = WebSession.browser();
    }

    @Test
    void WG_J1_payloadTypesRegistered() {
        assertTrue(Host.REGISTERED.get("webgui").containsAll(java.util.List.of(
                "payload play s2c webgui:open", "payload play s2c webgui:close", "payload play c2s webgui:closed")));
    }

    @Test
    void WG_J2_J3_J4_J8_serverStartReadsFilesAndJoinOpensThePage() {
        // resolve returns a base64 data URL; stripping the prefix and decoding gives back the
        // file's exact content.
        assertEquals("<h1>hi</h1>", new String(Base64.getDecoder().decode(
                WebviewAssets.resolve("welcome").substring("data:text/html;base64,".length()))));
        assertEquals("welcome", EntityBindingStore.target(BOUND));
        assertEquals(1, EntityBindingStore.count(), "a key that is no UUID is skipped");
        assertNotNull(joined, "the join page reached the client");
    }

    @Test
    void WG_J5_usingABoundEntityOpensItsPage() {
        var player = IntermediaryGame.player;
        var use = UseEntityCallback.EVENT.invoker();
        class_1297 bound = new class_1297(BOUND);
        assertEquals(class_1269.field_5811, use.interact(player, new class_1937(), class_1268.field_5810, bound, new class_3966(bound)));
        assertEquals(class_1269.field_5811, use.interact(player, new class_1937(), class_1268.field_5808,
                new class_1297(UUID.randomUUID()), null));
        // The player still views the joined page, so it is closed first; only after that does
        // using the bound class_1297 with field_5808 give field_5812 and open its page.
        WebviewNetworking.close(player);
        assertEquals(class_1269.field_5812, use.interact(player, new class_1937(), class_1268.field_5808, bound, new class_3966(bound)));
        assertTrue(WebviewNetworking.isViewing(player));
    }

    @Test
    void WG_J7_commands() throws Exception {
        var game = new IntermediaryGame();
        var player = IntermediaryGame.player;
        assertTrue(game.command("/webview open https://example.test"));
        assertTrue(WebviewNetworking.isViewing(player));
        game.command("/webview close");
        assertFalse(WebviewNetworking.isViewing(player));
        assertNull(WebSession.browser());
        // A name that is neither a page file nor a URL opens nothing.
        game.command("/webview open no-such-page");
        assertFalse(WebviewNetworking.isViewing(player), "an unknown page opens nothing");
        UUID other = UUID.randomUUID();
        game.command("/webview bind " + other + " welcome");
        assertTrue(Files.readString(config.resolve("webgui-bindings.json")).contains(other.toString()));
        game.command("/webview unbind " + other);
        assertNull(EntityBindingStore.target(other));
        // An unregistered command makes command return false.
        assertFalse(game.command("/nosuchcommand"));
    }

    @Test
    void WG_J14_J17_J25_theSessionPageIsShownInAScreenThatTakesInputAndClosesOnEsc() throws Exception {
        var game = new IntermediaryGame();
        var client = net.minecraft.class_310.method_1551();
        game.command("/webview open welcome");
        var screen = assertInstanceOf(WebviewScreen.class, client.field_1755);
        java.util.List<String> calls = new java.util.ArrayList<>();
        land.webgui.browser.WebBrowserTest.adopt(WebSession.browser(), land.webgui.browser.WebBrowserTest.recordingView(calls));
        // The recording view is adopted after the screen opened, so the size applied to it is the
        // host window's 1920x1080.
        assertTrue(calls.contains("resize[1920, 1080]"), "sized to the window: " + calls);
        calls.clear();
        screen.method_25402(new net.minecraft.class_11909(10, 5, new net.minecraft.class_11910(0, 0)), false);
        screen.method_25404(new net.minecraft.class_11908(65, 30, 0));
        screen.method_25400(new net.minecraft.class_11905('a', 0));
        // The expected coordinates are four times the screen's: the click at (10, 5) arrives as
        // (40, 20).
        assertEquals(java.util.List.of("moveTo[40.0, 20.0, false]", "press[LEFT, 40.0, 20.0, 1]", "keyDown[65, 30, 0]", "type[a, 0]"), calls);
        // Key 256 is GLFW's Escape.
        screen.method_25404(new net.minecraft.class_11908(256, 9, 0));
        assertNull(client.field_1755);
        assertNull(WebSession.browser());
        assertFalse(WebviewNetworking.isViewing(IntermediaryGame.player), "Esc tells the server");
        game.command("/webview open welcome");
        // The close here comes from the command, not the screen, so this checks the server's close
        // reaches the client.
        game.command("/webview close");
        assertNull(client.field_1755, "the server's close removes the screen");
    }

    @Test
    void WG_J9_deathClosesThePageAndShowsTheDeathPage() {
        var player = IntermediaryGame.player;
        WebviewNetworking.open(player, "https://before.test");
        WebBrowser before = WebSession.browser();
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, new class_1282("generic"));
        // Still viewing, but through a new browser: the death page replaced the one open before.
        assertTrue(WebviewNetworking.isViewing(player));
        assertNotSame(before, WebSession.browser());
    }

    @Test
    void WG_J22_sessionPagesGetTheConfiguredPaintRate() throws Exception {
        java.util.List<String> calls = new java.util.ArrayList<>();
        new IntermediaryGame().command("/webview open welcome");
        land.webgui.browser.WebBrowserTest.adopt(WebSession.browser(), land.webgui.browser.WebBrowserTest.recordingView(calls));
        assertTrue(calls.contains("setFrameRate[24]"), calls.toString());
    }

    @Test
    void WG_J6_updateCheckAgainstTheConfiguredAddress() throws Exception {
        // Port 0 takes any free port; the array lets the handler see the version changed later in
        // the test.
        var server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String[] latest = {"2.0.0"};
        server.createContext("/", exchange -> {
            byte[] body = latest[0].getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(config.resolve("webgui-server.json"), "{\"joinUrl\":\"welcome\",\"deathUrl\":\"https://death.test\","
                    + "\"updateCheckUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\"}");
            // The config is reloaded so the checker uses the local address written above.
            land.webgui.server.WebviewServerConfig.load();
            assertEquals("2.0.0", land.webgui.server.WebGUIUpdateChecker.checkAsync().get(10, TimeUnit.SECONDS));
            latest[0] = "1.0.0";
            // With the version at 1.0.0, the same as WebGUIVersion.current() in J11, there is no
            // newer version and the result is null.
            assertNull(land.webgui.server.WebGUIUpdateChecker.checkAsync().get(10, TimeUnit.SECONDS), "up to date");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void WG_J21_inspectorWithoutAPageTellsThePlayer() {
        var out = new java.io.ByteArrayOutputStream();
        var old = System.out;
        // stdout is captured to read the message the inspector prints; finally restores it.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            assertTrue(WebGUIDevToolsWindow.open(WebBrowser.create("https://a.test", true)));
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("Inspector is off. Turn on \"Page developer tools\""), out.toString());
        // No browser at all returns false instead of printing.
        assertFalse(WebGUIDevToolsWindow.open(null));
    }

    @Test
    void WG_J11_versionFromTheDescriptor() {
        assertEquals("1.0.0", WebGUIVersion.current());
    }

    @Test
    void WG_J12_J26_J36_F3_F4_clientStartBootsTheRuntime() throws Exception {
        assertInstanceOf(CefRuntime.class, WebRuntime.get());
        // Polls up to 100 times 50 ms, five seconds, for the client entrypoint to move the runtime
        // out of IDLE.
        for (int i = 0; i < 100 && WebRuntime.get().state() == RuntimeState.IDLE; i++) Thread.sleep(50);
        assertNotEquals(RuntimeState.IDLE, WebRuntime.get().state(), "nothing started the engine");
        assertTrue(CefRuntime.settings().downloadDirectory().endsWith("webgui-downloads"));
        assertTrue(CefRuntime.settings().extraArguments().contains("--disable-gpu-vsync"));
        // The engine was started by the client entrypoint; its download source here is a closed local port.
        var ready = WebRuntime.get().whenReady();
        assertThrows(ExecutionException.class, () -> ready.get(60, TimeUnit.SECONDS));
        assertEquals(RuntimeState.FAILED, WebRuntime.get().state());
        assertFalse(WebBrowser.usable());
    }

    @Test
    void WG_J10_commonInitIsLogged() {
        assertTrue(initLog.contains("WebGUI common init (S2C payloads, commands)."), initLog);
    }

    @Test
    void WG_J13_J48_statusOnceTheEngineFailed_pumpAndShutdownWithoutHost() throws Exception {
        // Waits for the failure itself, so this test does not rely on J12 having run first.
        assertThrows(ExecutionException.class, () -> WebRuntime.get().whenReady().get(60, TimeUnit.SECONDS));
        assertFalse(WebBrowser.ready());
        assertNull(WebBrowser.client());
        boolean[] ran = {false};
        WebBrowser.whenReady(() -> ran[0] = true);
        ((CefRuntime) WebRuntime.get()).pump();
        WebBrowser.shutdown();
        // After a failed start neither pump nor shutdown runs the queued whenReady task.
        assertFalse(ran[0]);
        assertEquals(RuntimeState.FAILED, WebRuntime.get().state());
    }
}
