package org.cef.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.cef.CefBrowserSettings;
import org.junit.jupiter.api.Test;

class OffscreenBrowserTest {

    @Test
    void WG_J49_F2_requestsWaitForTheNativeBrowser() {
        List<Runnable> browserThread = new ArrayList<>();
        OffscreenBrowser browser = new OffscreenBrowser(null, "https://a.test", false, null, new CefBrowserSettings(),
                100, 100, browserThread::add, (popup, dirty, buffer, w, h) -> {});
        browser.loadURL("https://b.test");
        browser.setWindowlessFrameRate(20);
        browser.reloadIgnoreCache();
        assertEquals(0, browserThread.size(), "nothing reaches CEF before the browser exists");
        browser.markCreated();
        assertEquals(3, browserThread.size());
    }
}
