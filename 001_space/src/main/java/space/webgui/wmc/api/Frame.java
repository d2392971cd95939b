package space.webgui.wmc.api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalLong;

/** One rendered frame. */
public interface Frame {

  int width();

  int height();

  /** The revision of the frame's contents. */
  long revision();

  /** True while there are no pixels yet. */
  boolean isEmpty();

  /** The region changed since the given revision. By default the whole frame. */
  default Damage damageSince(long revision) {
    // Ignores the revision and always reports the whole frame.
    return new Damage(0, 0, width(), height());
  }

  /**
   * Copies the latest frame into {@code dst}, four bytes per pixel at {@link #width()}x
   * {@link #height()}, row-major.
   */
  void copyTo(ByteBuffer dst);

  /** Copies only the given region, row by row. Same format as above. */
  default void copyTo(ByteBuffer dst, Damage since) {
    // Copies the whole frame, then the region's rows out of it.
    ByteBuffer full = ByteBuffer.allocateDirect(width() * height() * 4).order(ByteOrder.nativeOrder());
    copyTo(full);
    // The region must lie inside the frame, or limit() throws. An empty region copies nothing
    // after a full copy.
    for (int row = since.y(); row < since.y() + since.height(); row++) {
      // Width 800, row 10, x 20 gives start (10*800+20)*4 = 32,080.
      int start = (row * width() + since.x()) * 4;
      // limit before position, because setting a position past the old limit throws.
      full.limit(start + since.width() * 4).position(start);
      dst.put(full);
    }
  }

  /** A GPU texture handle behind this frame, if there is one. */
  OptionalLong sharedTextureHandle();
}
