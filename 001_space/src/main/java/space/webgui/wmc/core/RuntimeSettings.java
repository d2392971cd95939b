package space.webgui.wmc.core;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Everything you choose about how the engine starts and where its data goes, fluent from a
 * default.
 *
 * <p>Every change is returned as a new {@code RuntimeSettings}.</p>
 *
 * @param gameDirectory game directory whose {@code .wmc} keeps downloads
 * @param remoteDebuggingPort Chrome DevTools port, or {@code 0} for none
 * @param openDevtoolsForEveryView attach DevTools to every view
 * @param allowAutoplay whether web content may start media without a gesture
 * @param logLevel how verbose CEF logging is
 * @param extraArguments switches handed to the engine, each beginning {@code --}
 * @param urlOpener what opens a URL outside the game
 * @param downloads what happens to a download
 */
public record RuntimeSettings(
    Path gameDirectory,
    int remoteDebuggingPort,
    boolean openDevtoolsForEveryView,
    boolean allowAutoplay,
    RuntimeSettings.LogLevel logLevel,
    List<String> extraArguments,
    Consumer<String> urlOpener,
    RuntimeSettings.Downloads downloads
) {

  /** How verbose CEF logging is. */
  public enum LogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    OFF;
  }

  /**
   * What happens to a download.
   *
   * @param directory where a download lands
   *     ({@code null}: {@code <gameDirectory>/.wmc/downloads})
   * @param askWhereToPut whether the player is asked before a download begins
   */
  public record Downloads(Path directory, boolean askWhereToPut) {

    /** Lands everything under the game directory's {@code .wmc} and asks of nothing. */
    public static Downloads defaults() {
      // A null directory is resolved late by directoryIn, so changing the game directory
      // afterwards also moves downloads.
      return new Downloads(null, false);
    }

    /**
     * Saves to {@code directory} rather than under the game directory.
     *
     * @param directory where a download lands
     * @return these downloads, landing elsewhere
     */
    public Downloads into(Path directory) {
      return new Downloads(directory, askWhereToPut);
    }

    /**
     * Asks where each download lands before it begins.
     *
     * @param ask whether to ask
     * @return these downloads, asking
     */
    public Downloads asking(boolean ask) {
      return new Downloads(directory, ask);
    }

    /** Where downloads land for a game directory. */
    Path directoryIn(Path gameDirectory) {
      // For example, game directory "run" gives run/.wmc/downloads.
      return directory != null ? directory : gameDirectory.resolve(".wmc").resolve("downloads");
    }
  }

  /**
   * @throws IllegalArgumentException when the port does not fit the protocol
   * @throws NullPointerException when a required setting is absent
   */
  public RuntimeSettings {
    Objects.requireNonNull(gameDirectory, "gameDirectory");
    Objects.requireNonNull(logLevel, "logLevel");
    Objects.requireNonNull(urlOpener, "urlOpener");
    Objects.requireNonNull(downloads, "downloads");
    // 0 means no debugging port; 65535 is the highest TCP port.
    if (remoteDebuggingPort < 0 || remoteDebuggingPort > 65535) {
      throw new IllegalArgumentException(
          "the debugging port must be 0..65535, got " + remoteDebuggingPort);
    }
    // List.copyOf detaches the settings from the caller's list, is unmodifiable, and throws on a
    // null list or null element. The "--" prefix is not checked.
    extraArguments = List.copyOf(extraArguments);
  }

  /** Runs from the working directory, attaches no debugger, opens links in the system browser. */
  public static RuntimeSettings defaults() {
    // "." stays relative here, so it depends on the working directory when later resolved.
    return new RuntimeSettings(Paths.get("."), 0, false, false,
        LogLevel.WARNING, List.of(), RuntimeSettings::openInSystemBrowser, Downloads.defaults());
  }

  /** Sets the game directory; its {@code .wmc} keeps downloads. */
  public RuntimeSettings gameDirectory(Path directory) {
    // Each copy method goes back through the compact constructor, so every change is validated
    // again; remoteDebuggingPort(70000) throws.
    return new RuntimeSettings(directory, remoteDebuggingPort, openDevtoolsForEveryView,
        allowAutoplay, logLevel, extraArguments, urlOpener, downloads);
  }

  /** Attaches Chrome DevTools on {@code port}. */
  public RuntimeSettings remoteDebuggingPort(int port) {
    return new RuntimeSettings(gameDirectory, port, openDevtoolsForEveryView, allowAutoplay,
        logLevel, extraArguments, urlOpener, downloads);
  }

  /** Opens Chrome DevTools for every view. */
  public RuntimeSettings openDevtoolsForEveryView(boolean open) {
    return new RuntimeSettings(gameDirectory, remoteDebuggingPort, open, allowAutoplay,
        logLevel, extraArguments, urlOpener, downloads);
  }

  /** Allows media to start without a user gesture. */
  public RuntimeSettings allowAutoplay(boolean allow) {
    return new RuntimeSettings(gameDirectory, remoteDebuggingPort, openDevtoolsForEveryView,
        allow, logLevel, extraArguments, urlOpener, downloads);
  }

  /** How verbose the engine's logging is. */
  public RuntimeSettings logLevel(LogLevel level) {
    return new RuntimeSettings(gameDirectory, remoteDebuggingPort, openDevtoolsForEveryView,
        allowAutoplay, level, extraArguments, urlOpener, downloads);
  }

  /** Extra engine switches, each beginning {@code --}. */
  public RuntimeSettings extraArguments(List<String> arguments) {
    return new RuntimeSettings(gameDirectory, remoteDebuggingPort, openDevtoolsForEveryView,
        allowAutoplay, logLevel, arguments, urlOpener, downloads);
  }

  /** Replaces what opens a URL outside the game. */
  public RuntimeSettings urlOpener(Consumer<String> opener) {
    return new RuntimeSettings(gameDirectory, remoteDebuggingPort, openDevtoolsForEveryView,
        allowAutoplay, logLevel, extraArguments, opener, downloads);
  }

  /** What happens to a download. */
  public RuntimeSettings downloads(Downloads policy) {
    return new RuntimeSettings(gameDirectory, remoteDebuggingPort, openDevtoolsForEveryView,
        allowAutoplay, logLevel, extraArguments, urlOpener, policy);
  }

  /** Where a download lands. */
  public Path downloadDirectory() {
    return downloads.directoryIn(gameDirectory);
  }

  /** The default URL opener: the system's browser. */
  private static void openInSystemBrowser(String url) {
    // The empty default sends a missing os.name to the xdg-open branch.
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    List<String> command;
    if (os.contains("win")) {
      // The URL is passed as a separate argument, not through a shell, so its characters are not
      // shell-interpreted.
      command = List.of("rundll32", "url.dll,FileProtocolHandler", url);
    } else if (os.contains("mac")) {
      command = List.of("open", url);
    } else {
      command = List.of("xdg-open", url);
    }
    try {
      // start() does not wait and the exit status is never read, so only a failure to launch is
      // reported.
      new ProcessBuilder(command).start();
    } catch (Exception opening) {
      System.err.println("wmc: could not open " + url + " (" + opening + "). Open it by hand.");
    }
  }
}
