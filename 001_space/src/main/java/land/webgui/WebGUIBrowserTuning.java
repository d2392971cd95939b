/*
 * Applies the configured windowless paint rate to a browser at most once while it stays in a
 * weak-keyed map, so entries drop out once a browser is garbage collected.
 */
package land.webgui;

import java.util.Map;
import java.util.WeakHashMap;

import land.webgui.browser.WebBrowser;

public final class WebGUIBrowserTuning {
    private static final Map<WebBrowser, Boolean> TUNED =new WeakHashMap<>();

    private WebGUIBrowserTuning() {}

    public static void applyOnce(WebBrowser browser) {
        if (browser == null) {
            return;
        }
        synchronized (TUNED) {
            if (TUNED.containsKey(browser)) {
                return;
            }
            // The browser is marked before the rate is set, so a failed or skipped attempt is not
            // retried until forget clears the map.
            TUNED.put(browser, Boolean.TRUE);
        }
        try {
            int target =WebGUIClientConfig.browserFrameRate();
            if (target > 0) {
                browser.setWindowlessFrameRate(target);
                WebGUIMod.LOGGER.debug("webgui: browser paint rate asked for {} fps", target);
            }
        } catch (Throwable t) {
                WebGUIMod.LOGGER.warn("webgui: could not set the browser paint rate: {}", t.toString());
        }
    }


    static void forget() {
            synchronized (TUNED) {
                TUNED.clear();
            }
        }
    }
