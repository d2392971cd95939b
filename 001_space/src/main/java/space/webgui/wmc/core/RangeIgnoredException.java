package space.webgui.wmc.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resume asked for a {@code Range} and the host sent the whole file anyway.
 *
 * <p>{@code Range} is optional, so a host may ignore it. That costs a re-download, never
 * correctness: the caller starts writing at zero and the partial file is overwritten. The stream
 * is already open, so the caller takes it here rather than asking again.</p>
 */
public final class RangeIgnoredException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Transient because InputStream is not serializable; a deserialized copy returns null from
   * whole().
   */
  private final transient InputStream whole;

  /**
   * Hands over the stream that carries the whole file.
   *
   * @param whole open at the start of the archive
   */
  public RangeIgnoredException(InputStream whole) {
    super("the source sent the whole archive when asked for a range");
    // The caller that takes this stream owns it and must close it.
    this.whole = whole;
  }

  /**
   * The stream carrying the whole archive, open and positioned at its start.
   *
   * @return the archive's bytes, from {@code 0}
   */
  public InputStream whole() {
    return whole;
  }
}
