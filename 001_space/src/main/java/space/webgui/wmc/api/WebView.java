package space.webgui.wmc.api;

/** One rendered view. */
public interface WebView extends AutoCloseable {

  void load(String url);

  void loadHtml(String html, String baseUrl);

  String url();

  void reload(boolean ignoreCache);

  void stop();

  /** Changes both dimensions of the view. */
  void resize(int width, int height);

  void setFrameRate(int fps);

  /** Fire-and-forget, in the loaded page: no return value, that is {@link Channel}'s job. */
  void evaluate(String script, String sourceUrl, int startLine);

  /** Page zoom. */
  void setZoom(double factor);

  /** The surface the host composites. */
  Frame frame();

  Input input();

  /** A named conversation with the page. */
  Channel channel(String name);

  Devtools devtools();

  void addListener(WebViewListener listener);

  void removeListener(WebViewListener listener);

  default boolean isPopupOpen() {
    // Defaults to false, so implementations that do not track popups report none.
    return false;
  }

  boolean isClosed();

  /**
   * Redeclared without throws Exception, so try-with-resources needs no catch.
   */
  @Override
  void close();
}
