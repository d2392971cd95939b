package space.webgui.wmc.api;

/** Events of one view. Every method is an empty default; implement only what is needed. */
public interface WebViewListener {

  default void onLoadStart(String url) {}

  default void onLoadEnd(String url, int httpStatus) {}

  default void onLoadFailed(String url, int errorCode, String description) {}

  default void onTitle(String title) {}

  default void onConsole(ConsoleLevel level, String message, String source, int line) {}

  /** The page asks for another cursor, by its CSS name. */
  default void onCursor(String cssCursor) {}

  default void onDownload(Download download) {}
}
