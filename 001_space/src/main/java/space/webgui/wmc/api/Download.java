package space.webgui.wmc.api;

import java.nio.file.Path;

/** A file Chromium is bringing in. */
public record Download(
    int id,
    String url,
    String name,
    Path path,
    long received,
    long total,
    boolean done,
    boolean canceled
) {

  public boolean inProgress() {
    return !done && !canceled;
  }

  /** {@code -1.0} when the total size is unknown. */
  public double progress() {
    // done takes precedence, so a finished download reports 1.0 even when canceled or total is
    // unknown.
    if (done) return 1.0;
    // 50 of 200 gives 0.25; min caps the value at 1.0 when received exceeds total.
    return total > 0 ? Math.min(1.0, (double) received / total) : -1.0;
  }
}
