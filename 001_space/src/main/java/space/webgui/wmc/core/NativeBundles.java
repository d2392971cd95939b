package space.webgui.wmc.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import space.webgui.wmc.api.Platform;

/**
 * Where each published native bundle lives and what it must hash to.
 */
public final class NativeBundles {

  /** The JCEFmaven build these bundles are cut from. */
  public static final String JCEF_VERSION =
      "jcef-ca49ada+cef-135.0.20+ge7de5c3+chromium-135.0.7049.85";

  /** The CEF build inside the bundles. Part of where a bundle installs itself. */
  public static final String CEF_VERSION = "135.0.20";

  /**
   * Built once when the class loads. Every entry runs NativeArtifact's checks, so a malformed
   * digest fails class initialisation rather than a later lookup.
   */
  private static final Map<String, NativeArtifact> BY_PLATFORM = build();

  private NativeBundles() {
  }

  private static Map<String, NativeArtifact> build() {
    // sizes are in bytes
    Map<String, NativeArtifact> bundles = new LinkedHashMap<>();
    add(bundles, "windows-amd64", "39d3edfd002c9b8e87b47aa435a2bc98424bccf7188a9ffc38b6a8104a40d494", 140_618_991);
    add(bundles, "windows-arm64", "968377924fc730fd68728cc6c2dc32a9d8e4603806690f171280196e9afe4915", 141_892_063);
    add(bundles, "linux-amd64", "25248d6063e470ddbb83bb59634d47d6fc8025c75abc921c2525ccb50abdeb2d", 135_042_800);
    add(bundles, "linux-arm64", "584b30ce5bc000a63c4c9e7926e47786131a7af8a380891ed59ae5a01a7d05f6", 159_799_377);
    add(bundles, "macos-amd64", "2fe3b772da86d4081a29f372e94d3bf20f03bd99bab1cfc57aeff889d12ab746", 128_557_210);
    add(bundles, "macos-arm64", "327f27306ebd561ac353b157610f26d95d4a804fbf866f6ffe166686f2f89d1c", 120_348_948);
    // Map.copyOf gives an unmodifiable map with no defined iteration order. The insertion order
    // above is therefore not what all() or the error message's key list shows.
    return Map.copyOf(bundles);
  }

  private static void add(Map<String, NativeArtifact> bundles, String platform,
      String sha256, long sizeBytes) {
    // Every bundle carries CEF_VERSION, so all platforms install under the same version directory.
    bundles.put(platform, new NativeArtifact(CEF_VERSION, platform, sha256, sizeBytes));
  }

  /**
   * Every bundle WMC publishes, keyed by platform name.
   *
   * @return unmodifiable map
   */
  public static Map<String, NativeArtifact> all() {
    return BY_PLATFORM;
  }

  /**
   * Looks up the bundle for a platform name.
   *
   * @param platform a {@code windows-amd64}-style name
   * @return the artifact, or empty when WMC publishes no bundle for that platform
   */
  public static Optional<NativeArtifact> forPlatform(String platform) {
    return Optional.ofNullable(BY_PLATFORM.get(platform));
  }

  /**
   * The bundle for the machine this JVM runs on.
   *
   * @throws InstallException when the platform has no published bundle
   */
  public static NativeArtifact forThisMachine() {
    String platform = Platform.current();
    return forPlatform(platform).orElseThrow(() -> new InstallException(
        "no browser runtime is published for " + platform + "; supported: " + BY_PLATFORM.keySet()));
  }
}
