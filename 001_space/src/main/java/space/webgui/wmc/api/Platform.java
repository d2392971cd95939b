package space.webgui.wmc.api;

import java.util.Locale;

/** Names the current platform as {@code os-arch}. */
public final class Platform {

  private Platform() {
  }

  /** For example {@code linux-amd64}. */
  public static String current() {
    return operatingSystem() + "-" + architecture();
  }

  static String operatingSystem() {
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.contains("win")) return "windows";
    if (name.contains("mac") || name.contains("darwin")) return "macos";
    // Any other name becomes linux, including an empty name when the property is missing.
    return "linux";
  }

  /** {@code os.arch} normalized to {@code amd64}, {@code arm64} or {@code i386}; other values pass through. */
  static String architecture() {
    String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    return switch (arch) {
      case "x86_64", "amd64" -> "amd64";
      case "aarch64", "arm64" -> "arm64";
      case "x86", "i386", "i486", "i586", "i686" -> "i386";
      // Unknown values pass through in lower case. A missing property gives an empty string, so
      // current() ends in "-".
      default -> arch;
    };
  }
}
