package land.webgui;

import land.webgui.browser.WebBrowser;
import land.webgui.compat.Mc;

public final class WebGUIDevToolsWindow {
  private WebGUIDevToolsWindow() {}

  /** Opens devtools; returns false when there is no browser. */
  public static boolean open(WebBrowser browser) {
    if (browser == null) return false;
    // Returns true once the request is made, even if the callback reports no inspector.
    browser.openDevTools(why -> {
      WebGUIMod.LOGGER.warn("webgui devtools: no inspector to open ({})", why);
      // tell the player the inspector is off
      Mc.tell("Inspector is off. Turn on \"Page developer tools\" in the mod settings and restart the game.");
    });
    return true;
  }
}
