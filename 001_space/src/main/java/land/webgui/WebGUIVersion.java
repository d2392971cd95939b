/*
 * Reads the mod version once at class load from Fabric Loader metadata and caches it.
 */
package land.webgui;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Mod version from Fabric Loader metadata.
 */
public final class WebGUIVersion {
  private static final String CURRENT = read();

  private WebGUIVersion() {}

  public static String current() {
    return CURRENT;
  }

  private static String read() {
    String v = FabricLoader.getInstance()
        .getModContainer(WebGUIMod.MOD_ID)
        .map(c -> c.getMetadata().getVersion().getFriendlyString())
        .orElse("");
    // A missing mod container gives an empty string here, which is reported as "unknown".
    if (v == null || v.isBlank()) return "unknown";
    // cap the length at 64 characters
    return v.length() > 64 ? v.substring(0, 64) : v;
  }
}
