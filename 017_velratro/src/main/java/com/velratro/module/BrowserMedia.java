/*
 * Tracks what media is playing in browser tabs and drives playback from outside the page. poll
 * injects a script that reports the chosen media element as a marked JSON console line, and
 * onConsole parses that line into the shared volatile track. track() merges that page track with
 * the SystemMedia track, and every control method (toggle, next, previous, seek, volume) routes
 * through that choice, either to SystemMedia or to a script run in the track's tab. Artwork URLs
 * are downloaded on a daemon thread, cropped to a square and registered as a texture under the
 * fixed COVER id.
 */
package com.velratro.module;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import land.webgui.browser.WebBrowser;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

import space.webgui.wmc.api.ConsoleLevel;

/** Reads page media state from browser console messages and controls the active tab. */
public final class BrowserMedia implements WebBrowser.Listener {
  /**
   * Prefix that tags console lines written by the poll script; onConsole drops every message that
   * does not start with it.
   */
  private static final String MARK = "BLVM|";
  // Picks the playing media element (or the first usable one) as m; bails out when none exists.
  private static final String FIND =
      "const all=[...document.querySelectorAll('video,audio')].filter(e=>e.duration>0&&e.readyState>0);"
          + "const m=all.find(e=>!e.paused)||all[0];if(!m)return;";
  // On YouTube, refreshes the activity timestamp and, while paused, confirms a visible
  // "still watching" dialog and resumes playback.
  private static final String AWAKE =
      "if(location.hostname.endsWith('youtube.com')){"
          + "window._lact=Date.now();"
          + "const q=document.querySelector('ytmusic-you-there-renderer button,yt-confirm-dialog-renderer #confirm-button button,yt-confirm-dialog-renderer #confirm-button');"
          + "if(q&&q.offsetParent&&m.paused){q.click();m.play()}}";
  /**
   * Self-invoking script that reports one JSON object: t title, a artist, i the last artwork URL
   * or empty, c current time, d duration (0 when not finite), p paused, and v volume (0 when
   * muted). Without media metadata it falls back to the document title and the hostname.
   */
  private static final String POLL =
      "(()=>{const all=[...document.querySelectorAll('video,audio')].filter(e=>e.duration>0&&e.readyState>0);const m=all.find(e=>!e.paused)||all[0];if(!m)return;"
          + AWAKE
          + "const d=navigator.mediaSession&&navigator.mediaSession.metadata;"
          + "const a=d&&d.artwork&&d.artwork.length?d.artwork[d.artwork.length-1].src:'';"
          + "console.log('"
          + MARK
          + "'+JSON.stringify({t:(d&&d.title)||document.title,"
          + "a:(d&&d.artist)||location.hostname,"
          + "i:a,c:m.currentTime,d:isFinite(m.duration)?m.duration:0,p:m.paused,v:m.muted?0:m.volume"
          + "})"
          + ")"
          + "})()";
  /**
   * Every loaded cover is registered under this one id, so each new image replaces the previous
   * texture.
   */
  private static final class_2960 COVER =
      class_2960.method_60655("velratro", "browser_cover");
  /**
   * Last page track written by onConsole; volatile so readers on other threads see the newest
   * record.
   */
  private static volatile Track track;
  /**
   * Per tab, the time in milliseconds when it last reported unpaused media.
   */
  private static final Map<WebBrowser, Long> PLAYED = new ConcurrentHashMap<>();

  /**
   * True only if the tab played less than time ms ago, e.g. played 2000 ms ago with time 3000
   * gives true; a tab never seen playing gives false.
   */
  static boolean playedWithin(WebBrowser tab, long time) {
    Long at = PLAYED.get(tab);
    return at != null && System.currentTimeMillis() - at < time;
  }

  /**
   * Drops the tab's timestamp, so playedWithin reports false for it afterwards.
   */
  static void forget(WebBrowser tab) {
    PLAYED.remove(tab);
  }

  /**
   * URL of the cover most recently requested; a download whose URL no longer matches it is
   * discarded.
   */
  private static volatile String coverUrl = "";
  public static volatile boolean coverReady;
  /**
   * Edge length in pixels of the registered cover, at most 256; written before coverReady so a
   * reader that sees ready also sees the size.
   */
  public static volatile int coverSize = 1;
  /**
   * Guards against registering a second listener on repeated listen calls.
   */
  private static boolean listening;

  public static void listen() {
    if (!listening) {
      WebBrowser.addListener(new BrowserMedia());
      listening = true;
    }
  }

  // A page track not refreshed within 3.5 s counts as gone; system media is preferred
  // when the page track is missing or paused.
  public static Track track() {
    // Traces: page paused and system playing gives system; both paused gives page; no fresh page
    // track gives system even if paused; a playing page track always wins.
    Track page =
        track != null && System.currentTimeMillis() - track.seen < 3500 ? track : null;
    Track system = SystemMedia.track();
    if (system != null && (page == null || page.paused)) {
      return page != null && system.paused ? page : system;
    }
    return page;
  }

  public static class_2960 cover() {
    return COVER;
  }

  /**
   * Only pages whose URL starts with http are polled; other schemes are skipped.
   */
  public static void poll(WebBrowser tab) {
    if (tab.getURL() != null && tab.getURL().startsWith("http")) {
      tab.executeJavaScript(POLL, tab.getURL(), 1);
    }
  }

  /**
   * Prefixes FIND so the snippet can use m; nothing runs when there is no track or the track has
   * no tab, and the script stops itself when the page has no usable media.
   */
  private static void run(String js) {
    Track value = track();
    if (value != null && value.tab != null) {
      value.tab.executeJavaScript(
          "(()=>{" + FIND + js + "})()", value.tab.getURL(), 1);
    }
  }

  /**
   * A track without a tab belongs to SystemMedia, so the toggle goes there.
   */
  public static void toggle() {
    Track value = track();
    if (value == null) return;
    if (value.tab == null) {
      SystemMedia.call("PlayPause");
      return;
    }
    // When resuming, a press and release at (1,1) reaches the page before play() is called in it.
    boolean wasPaused = value.paused;
    if (wasPaused) {
      value.tab.sendMousePress(1, 1, 0);
      value.tab.sendMouseRelease(1, 1, 0);
    }
    run("m.paused?m.play():m.pause()");
  }

  private static boolean system() {
    Track value = track();
    return value != null && value.tab == null;
  }

  public static void next() {
    if (system()) {
      SystemMedia.call("Next");
      return;
    }
    // Clicks a page's own next button when one of the selectors matches; otherwise jumps to the
    // end of the media.
    run(
        "const b=document.querySelector('.ytp-next-button,[data-testid=control-button-skip-forward]');"
            + "if(b)b.click();else m.currentTime=m.duration");
  }

  public static void previous() {
    if (system()) {
      SystemMedia.call("Previous");
      return;
    }
    // Without a back button, more than 3 s in restarts the media, e.g. at 2.5 s it navigates back
    // in history instead.
    run(
        "const b=document.querySelector('[data-testid=control-button-skip-back]');"
            + "if(b)b.click();else if(m.currentTime>3)m.currentTime=0;else history.back()");
  }

  /**
   * Progress is clamped to 0..1 for the page, e.g. 0.25 of a 200 s track sets 50 s.
   */
  public static void seek(double progress) {
    if (system()) SystemMedia.seek(progress);
    else run("m.currentTime=m.duration*" + Math.max(0.0, Math.min(1.0, progress)));
  }

  public static void volume(double value) {
    if (system()) SystemMedia.volume(value);
    else {
      // Unmuting first makes the new volume audible, since the poll reports a muted element as
      // volume 0.
      run("m.muted=false;m.volume=" + Math.max(0.0, Math.min(1.0, value)));
    }
  }

  @Override
  public void onConsole(
      WebBrowser instance, ConsoleLevel level, String text, String file, int line) {
    // Messages over 4000 characters are ignored before parsing.
    if (text == null || !text.startsWith(MARK) || text.length() > 4000) return;
    // Malformed JSON or a missing field throws a RuntimeException, which is swallowed so the
    // message is simply dropped.
    try {
      JsonObject value = JsonParser.parseString(text.substring(MARK.length())).getAsJsonObject();
      Track current = track;
      boolean paused = value.get("p").getAsBoolean();
      // Remember when each tab was last seen playing.
      if (!paused) PLAYED.put(instance, System.currentTimeMillis());
      // A paused tab does not replace another tab that is still playing.
      if (current != null
          && current.tab != instance
          && !current.paused
          && paused
          && System.currentTimeMillis() - current.seen < 3500) {
        return;
      }
      track =
          new Track(
              instance,
              value.get("t").getAsString(),
              value.get("a").getAsString(),
              value.get("c").getAsDouble(),
              value.get("d").getAsDouble(),
              paused,
              value.get("v").getAsDouble(),
              System.currentTimeMillis());
      String url = value.get("i").getAsString();
      // A background tab must not replace the selected track's cover.
      Track active = track();
      if (active != null && active.tab == instance) picture(url);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * A repeated URL does not restart a download already started or finished.
   */
  static void picture(String url) {
    if (!url.equals(coverUrl)) load(url);
  }

  private static void load(String url) {
    coverUrl = url;
    coverReady = false;
    if (!url.startsWith("https://")) return;
    Thread worker =
        new Thread(
            () -> {
              try {
                byte[] bytes;
                try (InputStream stream =
                    HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(4))
                        .build()
                        .send(
                            HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(6))
                                .build(),
                            HttpResponse.BodyHandlers.ofInputStream())
                        .body()) {
                  // Reads at most 2,000,000 bytes of the body.
                  bytes = stream.readNBytes(2_000_000);
                }
                BufferedImage full = ImageIO.read(new ByteArrayInputStream(bytes));
                // ImageIO.read returns null for data it cannot decode; coverReady then stays
                // false.
                if (full == null) return;
                // Centre-crops to a square and scales to at most 256, e.g. 640x360 gives side 360,
                // x 140, y 0, output 256.
                int side = Math.min(full.getWidth(), full.getHeight());
                int output = Math.min(256, side);
                BufferedImage square =
                    new BufferedImage(output, output, BufferedImage.TYPE_INT_ARGB);
                Graphics2D drawing = square.createGraphics();
                int x = (full.getWidth() - side) / 2;
                int y = (full.getHeight() - side) / 2;
                drawing.drawImage(
                    full, 0, 0, output, output, x, y, x + side, y + side, null);
                drawing.dispose();
                var png = new ByteArrayOutputStream();
                // The square is re-encoded as PNG and read back through class_1011.method_4309.
                ImageIO.write(square, "png", png);
                class_1011 native_ =
                    class_1011.method_4309(new ByteArrayInputStream(png.toByteArray()));
                // Registration runs in the task handed to execute rather than on the worker
                // thread.
                class_310.method_1551()
                    .execute(
                        () -> {
                          // Another load may have started during the download, so a stale image is
                          // closed instead of registered.
                          if (!url.equals(coverUrl)) {
                            native_.close();
                            return;
                          }
                          class_310.method_1551()
                              .method_1531()
                              .method_4616(COVER, new class_1043(() -> "velratro cover", native_));
                          coverSize = output;
                          coverReady = true;
                        });
              } catch (Exception error) {
                // Network, decode and read failures are only logged at debug level.
                LoggerFactory.getLogger("velratro").debug("cover", error);
              }
            },
            "velratro-cover");
    // Daemon, so a slow download never keeps the JVM alive.
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * at and length hold the element's time values, volume runs 0..1 and seen is in milliseconds; a
   * null tab routes control calls to SystemMedia.
   */
  public record Track(
      WebBrowser tab,
      String title,
      String artist,
      double at,
      double length,
      boolean paused,
      double volume,
      long seen) {}
}
