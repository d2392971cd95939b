package space.webgui.wmc.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.Objects;

/**
 * Downloads native bundles from a base URL, asking for only the missing suffix when the file is
 * already partly on disk.
 *
 * <p>Each file lives under the base in a directory named for its CEF version. Resume rides on
 * {@code Range} and is not promised - {@link HttpFetch#open} documents what a host that ignores
 * it costs.</p>
 */
public final class HttpNativeSource implements NativeSource {

  private final HttpClient client;
  private final String baseUrl;

  /**
   * Fetches from {@code baseUrl}, the directory holding the bundles.
   *
   * @param baseUrl directory URL the native files are served from, e.g.
   *     {@code https://downloads.example/wmc}
   */
  public HttpNativeSource(String baseUrl) {
    this(baseUrl, HttpFetch.client());
  }

  HttpNativeSource(String baseUrl, HttpClient client) {
    this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl").replaceAll("/+$", "");
    this.client = Objects.requireNonNull(client, "client");
  }

  @Override
  public boolean supportsResume() {
    return true;
  }

  @Override
  public InputStream open(NativeArtifact artifact, long skipBytes) throws IOException {
    // The version and file name go in unencoded, and URI.create throws IllegalArgumentException on
    // characters a URI cannot hold.
    URI uri = URI.create(baseUrl + "/" + artifact.cefVersion() + "/" + artifact.fileName());
    return HttpFetch.open(client, uri, skipBytes, artifact.fileName());
  }
}
