package land.webgui;

/**
 * Centralized start URLs.
 */
public final class StartUrls {
 /**
  * Same value that primary() returns.
  */
 public static final String HTTPS_FALLBACK = "https://webgui.example";

 /**
  * Only static members; never instantiated.
  */
 private StartUrls() {}

 /**
  * Primary Home is always {@link #HTTPS_FALLBACK}.
  */
 public static String primary() {
  return HTTPS_FALLBACK;
 }
}
