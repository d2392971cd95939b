package space.webgui.wmc.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * Fetches native bundles from a Maven repository laid out like Central.
 *
 * <p>Resume rides on {@code Range}; a host that ignores it costs a re-download, not
 * correctness.</p>
 */
public final class MavenNativeSource implements NativeSource {

  /** Maven Central. */
  public static final String CENTRAL = "https://repo1.maven.org/maven2";

  private static final String GROUP = "me/friwi";

  private final HttpClient client;
  private final String repositoryUrl;
  private final String jcefVersion;

  /**
   * Pins the build to fetch.
   *
   * @param jcefVersion JCEFmaven version, e.g.
   *     {@code jcef-ca49ada+cef-135.0.20+ge7de5c3+chromium-135.0.7049.85}
   */
  public MavenNativeSource(String jcefVersion) {
    this(CENTRAL, jcefVersion, HttpFetch.client());
  }

  /**
   * Like {@link #MavenNativeSource(String)}, from a repository that mirrors Central's layout.
   *
   * @param repositoryUrl base URL of the repository
   * @param jcefVersion JCEFmaven version
   */
  public MavenNativeSource(String repositoryUrl, String jcefVersion) {
    this(repositoryUrl, jcefVersion, HttpFetch.client());
  }

  MavenNativeSource(String repositoryUrl, String jcefVersion, HttpClient client) {
    // Trailing slashes are stripped so exactly one separator sits before the group path.
    this.repositoryUrl = Objects.requireNonNull(repositoryUrl, "repositoryUrl")
        .replaceAll("/+$", "");
    this.jcefVersion = Objects.requireNonNull(jcefVersion, "jcefVersion");
    this.client = Objects.requireNonNull(client, "client");
  }

  @Override
  public boolean supportsResume() {
    return true;
  }

  @Override
  public InputStream open(NativeArtifact artifact, long skipBytes) throws IOException {
    return HttpFetch.open(client, uriFor(artifact), skipBytes, artifact.fileName());
  }

  /** The artifact's URL in the repository, e.g. {@code jcef-natives-windows-amd64/VERSION/...}. */
  URI uriFor(NativeArtifact artifact) {
    // The module is chosen by platform alone; macos-arm64 becomes jcef-natives-macosx-arm64.
    String module = "jcef-natives-" + upstreamPlatform(artifact.platform());
    // The version carries '+' characters, which URLEncoder turns into %2B, so
    // "jcef-ca49ada+cef-..." appears in the path as "jcef-ca49ada%2Bcef-...".
    String version = encode(jcefVersion);
    // The URL depends only on the platform and the pinned jcefVersion; the artifact's cefVersion
    // and fileName play no part.
    return URI.create(repositoryUrl + "/" + GROUP + "/"
        + module + "/" + version + "/" + module + "-" + version + ".jar");
  }

  /**
   * Maps WMC's platform name onto the upstream module's platform name - macOS is the one
   * difference.
   *
   * @param platform {@link NativeArtifact#platform()} value
   */
  static String upstreamPlatform(String platform) {
    // The prefix test ignores case but the suffix is kept as given: "macos-arm64" becomes
    // "macosx-arm64", and any other name passes through unchanged.
    return platform.toLowerCase(Locale.ROOT).startsWith("macos-")
        ? "macosx-" + platform.substring("macos-".length())
        : platform;
  }

  private static String encode(String version) {
    return URLEncoder.encode(version, StandardCharsets.UTF_8);
  }
}
