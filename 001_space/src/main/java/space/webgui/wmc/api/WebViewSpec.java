package space.webgui.wmc.api;

import java.util.Objects;

/** What to open: the first URL, the view's size, its paint rate and whether it is transparent. */
public final class WebViewSpec {

  private final String url;
  private final int width;
  private final int height;
  private final int frameRate;
  private final boolean transparent;

  private WebViewSpec(String url, int width, int height, int frameRate, boolean transparent) {
    this.url = Objects.requireNonNull(url, "url");
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
    this.transparent = transparent;
  }

  /** A 1280x720 opaque view at 30 frames per second, Chromium's own windowless default. */
  public static WebViewSpec of(String url) {
    return new WebViewSpec(url, 1280, 720, 30, false);
  }

  public WebViewSpec transparent(boolean transparent) {
    return new WebViewSpec(url, width, height, frameRate, transparent);
  }

  public String url() {
    return url;
  }

  public int width() {
    return width;
  }

  public int height() {
    return height;
  }

  public int frameRate() {
    return frameRate;
  }

  public boolean isTransparent() {
    return transparent;
  }
}
