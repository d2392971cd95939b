package space.webgui.wmc.core;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

/**
 * Where WMC keeps its long-lived data: the downloaded engine under a shared root, the cache under
 * the game directory.
 *
 * <p>The engine lives in one shared runtime directory used by every game directory. Each runtime
 * directory is dedicated to one (CEF version, platform). The shared root can be moved with the
 * {@link #RUNTIME_DIR_ENV} environment variable.</p>
 */
public final class RuntimePaths {

  /** Environment variable naming a directory that overrides the shared runtime root. */
  public static final String RUNTIME_DIR_ENV = "WMC_RUNTIME_DIR";

  private final Path runtimeRoot;
  private final Path cacheRoot;

  RuntimePaths(Path runtimeRoot, Path cacheRoot) {
    // Every path handed out is absolute, resolved against the working directory at construction.
    this.runtimeRoot = Objects.requireNonNull(runtimeRoot, "runtimeRoot").toAbsolutePath();
    this.cacheRoot = Objects.requireNonNull(cacheRoot, "cacheRoot").toAbsolutePath();
  }

  /**
   * Paths for a game directory using the standard roots: the engine under the shared runtime
   * root, the cache under {@code <gameDirectory>/.wmc}.
   *
   * @param gameDirectory the modded client's game directory
   */
  public static RuntimePaths standard(Path gameDirectory) {
    // The runtime root ignores the game directory, so every game directory shares one engine; only
    // the cache lives under <gameDirectory>/.wmc/cache.
    return new RuntimePaths(defaultRuntimeRoot(System::getenv, System::getProperty),
        gameDirectory.resolve(".wmc").resolve("cache"));
  }

  /**
   * Paths with an explicit runtime root and cache directory.
   *
   * @param runtimeRoot where engine directories live
   * @param cacheRoot where the cache lives
   * @return paths rooted exactly where asked
   */
  public static RuntimePaths at(Path runtimeRoot, Path cacheRoot) {
    return new RuntimePaths(runtimeRoot, cacheRoot);
  }

  /**
   * The shared runtime root, as resolved for this environment.
   *
   * <p>{@code WMC_RUNTIME_DIR} wins when set; on Windows {@code LOCALAPPDATA} is used when set;
   * otherwise a {@code .wmc} directory under {@code user.home}.</p>
   */
  static Path defaultRuntimeRoot(Environment environment, Environment properties) {
    String override = environment.get(RUNTIME_DIR_ENV);
    if (override != null && !override.isBlank()) {
      // A blank override is ignored and surrounding whitespace is trimmed. A relative override
      // becomes absolute against the working directory at construction.
      return Paths.get(override.trim());
    }
    String home = properties.get("user.home");
    // A missing or blank user.home falls back to the working directory.
    Path base = home != null && !home.isBlank() ? Paths.get(home) : Paths.get(".");
    String os = properties.get("os.name");
    // Windows is detected by a lowercase "win" substring in os.name.
    if (os != null && os.toLowerCase(Locale.ROOT).contains("win")) {
      String appData = environment.get("LOCALAPPDATA");
      if (appData != null && !appData.isBlank()) {
        base = Paths.get(appData);
        // On Windows this gives %LOCALAPPDATA%\wmc\runtime, with no leading dot on "wmc".
        return base.resolve("wmc").resolve("runtime");
      }
    }
    // Windows without LOCALAPPDATA lands here too, giving <user.home>/.wmc/runtime.
    return base.resolve(".wmc").resolve("runtime");
  }

  /**
   * The dedicated runtime directory for one engine version on one platform.
   *
   * @param cefVersion CEF version, e.g. {@code "135.0.20"}
   * @param platform {@link space.webgui.wmc.api.Platform#current()} value
   */
  public Path runtimeFor(String cefVersion, String platform) {
    // One directory per pair, e.g. <root>/135.0.20/macos-arm64, so versions and platforms sit side
    // by side.
    return runtimeRoot.resolve(cefVersion).resolve(platform);
  }

  /** @return the shared runtime root */
  public Path runtimeRoot() {
    return runtimeRoot;
  }

  /** @return the cache root */
  public Path cacheRoot() {
    return cacheRoot;
  }

  /** Minimal environment lookup, injectable for tests. */
  @FunctionalInterface
  interface Environment {
    /**
     * Returns null when the name is unset, as System.getenv and System.getProperty do.
     */
    String get(String name);
  }
}
