package land.webgui;

import land.webgui.browser.WebBrowser;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import net.minecraft.class_310;

/** The page this client shows for the server it is on: at most one at a time. */
public final class WebSession {

    private static volatile WebBrowser browser;

    private WebSession() {}

    /** The session's current browser; {@code null} when none is open. */
    public static WebBrowser browser() {
        return browser;
    }

    /** Opens {@code url} as the session's page, closing the one before, and shows it. */
    public static synchronized WebBrowser open(String url) {
        WebBrowser before = browser;
        if (before != null) before.close();
        browser = WebBrowser.create(url, true);
        WebGUIBrowserTuning.applyOnce(browser);
        class_310 client = class_310.method_1551();
        if (client != null) client.method_1507(new WebviewScreen(browser));
        return browser;
    }

    /** Closes the session's page, if any, removes its screen and tells the server. */
    public static synchronized void close() {
        WebBrowser open = browser;
        browser = null;
        if (open == null) return;
        open.close();
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 instanceof WebviewScreen) client.method_1507(null);
        ClientPlayNetworking.send(new WebviewNetworking.Closed());
    }
}
