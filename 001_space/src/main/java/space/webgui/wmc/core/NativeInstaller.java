package space.webgui.wmc.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import space.webgui.wmc.api.RuntimeListener;

/**
 * Puts a {@link NativeArtifact}'s runtime in place: downloads it when absent, checks it, then
 * unpacks it into the runtime directory.
 *
 * <p>Every downloaded file is verified before it is unpacked. The install is idempotent, guarded
 * by a cross-process file lock (an instance that gets the lock after another installed finds the
 * runtime already complete), and can resume a partly-downloaded archive.</p>
 */
public final class NativeInstaller {

  /** The marker written once a runtime directory is complete and correct. */
  private static final String MARKER = ".wmc-complete";

  /** Download buffer. */
  private static final int BUFFER = 1 << 20;

  /** One monitor per lock file, so threads of this JVM wait for each other. */
  private static final ConcurrentHashMap<Path, Object> MONITORS = new ConcurrentHashMap<>();

  private final RuntimePaths paths;
  private final NativeSource source;

  /**
   * Downloads come from {@code source}, installed under {@code paths}.
   *
   * @param paths where runtimes live
   * @param source where artifacts come from when they are not installed
   */
  public NativeInstaller(RuntimePaths paths, NativeSource source) {
    this.paths = Objects.requireNonNull(paths, "paths");
    this.source = Objects.requireNonNull(source, "source");
  }

  /**
   * Whether {@code artifact} is already installed.
   *
   * @param artifact the bundle to check
   */
  public boolean isInstalled(NativeArtifact artifact) {
    // The marker is written last, after the move into place, so its presence means extraction
    // finished.
    return Files.isRegularFile(marker(artifact));
  }

  /**
   * Ensures {@code artifact}'s runtime exists, downloading and verifying it when missing. A
   * no-op when already installed.
   *
   * @param artifact the bundle to install
   * @param listener notified while the artifact downloads
   * @return the runtime directory
   * @throws InstallException when the artifact cannot be downloaded, fails verification, or
   *     cannot be unpacked
   */
  public Path install(NativeArtifact artifact, RuntimeListener listener) {
    Path destination = paths.runtimeFor(artifact.cefVersion(), artifact.platform());
    // Fast path without the lock; an installed runtime is never re-checked against its digest.
    if (isInstalled(artifact)) {
      return destination;
    }
    try {
      // The lock file sits beside the runtime directory, so its parent must exist first. Keeping
      // it outside the directory means unpack's recursive delete never removes it.
      Files.createDirectories(destination.getParent());
      // FileChannel locks are held per JVM, so threads here first wait on a per-file monitor
      // and only one of them locks the file at a time.
      Path lockPath = lockFile(artifact).toAbsolutePath().normalize();
      synchronized (MONITORS.computeIfAbsent(lockPath, k -> new Object())) {
        try (FileChannel channel = FileChannel.open(lockPath,
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
          // Checks again under the lock, because the process that held it before may have just
          // finished the install.
          if (isInstalled(artifact)) {
            return destination;
          }
          Path archive = fetch(artifact, listener);
          unpack(artifact, archive, destination);
          // Reached only after unpack succeeded; if unpack throws, the verified archive stays on
          // disk.
          Files.deleteIfExists(archive);
          return destination;
        }
      }
    } catch (IOException e) {
      throw new InstallException(
          "could not install the browser runtime for " + artifact.platform(), e);
    }
  }

  /**
   * Makes a verified copy of the archive under the runtime root, resuming a partial download
   * when the source allows it.
   */
  private Path fetch(NativeArtifact artifact, RuntimeListener listener) throws IOException {
    // The partial is named by the artifact's file name, so a later attempt for the same artifact
    // finds and extends it.
    Path partial = paths.runtimeRoot().resolve(artifact.fileName() + ".part");
    long have = Files.isRegularFile(partial) ? Files.size(partial) : 0L;
    // A source that always starts at byte 0 cannot extend a partial, so the download starts over.
    if (have > 0 && !source.supportsResume()) {
      Files.delete(partial);
      have = 0L;
    }
    InputStream body;
    try {
      body = source.open(artifact, have);
    } catch (RangeIgnoredException wholeFile) {
      have = 0L;
      body = wholeFile.whole();
    }
    try (InputStream in = body;
         OutputStream out = Files.newOutputStream(partial,
             StandardOpenOption.CREATE,
             have > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
      byte[] buffer = new byte[BUFFER];
      // Progress counts the resumed prefix too; with 1000 bytes held, the first report after an
      // 8-byte read is 1008.
      long received = have;
      int read;
      // read returns -1 at end of stream, and returns 0 only for an empty buffer, which BUFFER
      // rules out.
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
        received += read;
        listener.onDownload(received, artifact.sizeBytes());
      }
    }
    // The digest covers the whole file, resumed prefix included. A bad prefix fails here and the
    // partial is deleted, so the next attempt starts from zero.
    String actual = Checksum.sha256(partial);
    if (!Checksum.matches(artifact.sha256(), actual)) {
      Files.deleteIfExists(partial);
      throw new InstallException("the downloaded runtime did not match its checksum (expected "
          + artifact.sha256() + ", got " + actual + ")");
    }
    return partial;
  }

  /**
   * Unpacks a verified archive into the runtime directory, assembling into a sibling directory
   * and then switching, so a half-extracted runtime is never visible at its final path.
   */
  private void unpack(NativeArtifact artifact, Path archive, Path destination) throws IOException {
    // Staging sits in the same parent, so the move below can be a rename.
    Path staging = destination.resolveSibling(destination.getFileName() + ".incoming");
    // Clears what an interrupted earlier unpack left behind.
    Archives.deleteRecursively(staging);
    Files.createDirectories(staging);
    Archives.extractBundle(archive, staging);
    // Clears an earlier destination (one without a marker) so the move does not hit an existing
    // target.
    Archives.deleteRecursively(destination);
    try {
      Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException atomicUnavailable) {
      // A plain move is the fallback when the file system cannot move atomically.
      Files.move(staging, destination);
    }
    // The marker holds the digest it was installed from.
    Files.writeString(marker(artifact), artifact.sha256());
  }

  private Path marker(NativeArtifact artifact) {
    return paths.runtimeFor(artifact.cefVersion(), artifact.platform()).resolve(MARKER);
  }

  private Path lockFile(NativeArtifact artifact) {
    // For example <root>/135.0.20/linux-amd64.lock beside <root>/135.0.20/linux-amd64.
    return paths.runtimeFor(artifact.cefVersion(), artifact.platform())
        .resolveSibling(artifact.platform() + ".lock");
  }
}
