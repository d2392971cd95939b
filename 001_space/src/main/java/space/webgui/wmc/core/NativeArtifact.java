package space.webgui.wmc.core;

import java.util.Objects;

/**
 * One downloadable native bundle: a CEF build for a single platform, and the sha-256 it must
 * hash to.
 *
 * <p>The checksum is known ahead of time rather than fetched beside the file: a download cannot
 * vouch for itself.</p>
 *
 * @param cefVersion the CEF build the bundle carries - part of where it installs
 * @param platform {@link space.webgui.wmc.api.Platform#current()} for the machine
 * @param sha256 hex digest of the archive's bytes
 * @param sizeBytes expected size, shown while downloading
 */
public record NativeArtifact(String cefVersion, String platform, String sha256, long sizeBytes) {

  /** @throws IllegalArgumentException when {@code sha256} is not 64 characters long */
  public NativeArtifact {
    Objects.requireNonNull(cefVersion, "cefVersion");
    Objects.requireNonNull(platform, "platform");
    Objects.requireNonNull(sha256, "sha256");
    // 64 characters is 256 bits at 4 bits per hex digit. Only the length is checked here; whether
    // the characters are hex is not.
    if (sha256.length() != 64) {
      throw new IllegalArgumentException(
          "sha256 must be 64 hex characters, got " + sha256.length());
    }
  }

  /** The archive's file name. */
  public String fileName() {
    // For example wmc-runtime-135.0.20-linux-amd64.tar.gz. The installer also names its ".part"
    // download after this.
    return "wmc-runtime-" + cefVersion + "-" + platform + ".tar.gz";
  }
}
