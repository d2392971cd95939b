package space.webgui.wmc.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where an artifact's bytes come from. Implement this to serve the files from elsewhere, such as
 * a mirror.
 */
public interface NativeSource {

  /**
   * Opens the artifact for reading.
   *
   * @param artifact the bundle to fetch
   * @param skipBytes bytes already held locally; the stream must start at this offset
   * @return the archive's bytes, starting at {@code skipBytes}
   * @throws IOException when the source cannot be read
   */
  InputStream open(NativeArtifact artifact, long skipBytes) throws IOException;

  /**
   * Whether {@link #open} honours a resume offset.
   *
   * <p>A source answering {@code false} is read from the start and the partial is discarded, so
   * an interrupted archive costs a re-download rather than a corrupted file.</p>
   */
  default boolean supportsResume() {
    // Defaults to false: a source that ignored skipBytes but claimed resume would append a whole
    // file after the partial.
    return false;
  }
}
