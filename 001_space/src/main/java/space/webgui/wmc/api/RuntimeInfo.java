package space.webgui.wmc.api;

public record RuntimeInfo(String cefVersion, String chromiumVersion, String platform, String runtimeDirectory) {

  /**
   * The version fields say "none" and the directory is empty, but the current platform is still
   * named.
   */
  static RuntimeInfo absent() {
    return new RuntimeInfo("none", "none", Platform.current(), "");
  }
}
