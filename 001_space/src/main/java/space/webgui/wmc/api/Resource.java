/*
 * An immutable answer to an intercepted request, holding a status, a MIME type, headers and a body
 * stream. It is built only through the static factories. ok gives status 200 with no headers, and
 * notFound gives a 404 text/plain answer with an empty body.
 */
package space.webgui.wmc.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/** The answer to an intercepted request, as handed back by a SchemeHandler. */
public final class Resource {

  private final int status;
  private final String mimeType;
  private final Map<String, String> headers;
  private final InputStream body;

  private Resource(int status, String mimeType, Map<String, String> headers, InputStream body) {
    this.status = status;
    this.mimeType = Objects.requireNonNull(mimeType, "mimeType");
    // Map.copyOf copies the map, so the caller's later changes never reach it, and it rejects null
    // keys and values.
    this.headers = Map.copyOf(headers);
    // The stream is kept as given, not copied, and body() returns the same instance each time, so
    // once it has been read its bytes are used up.
    this.body = Objects.requireNonNull(body, "body");
  }

  public static Resource ok(String mimeType, InputStream body) {
    return new Resource(200, mimeType, Map.of(), body);
  }

  public static Resource ok(String mimeType, String body) {
    return ok(mimeType, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * The status is not checked, so any int is accepted.
   */
  public static Resource of(int status, String mimeType, Map<String, String> headers, InputStream body) {
    return new Resource(status, mimeType, headers, body);
  }

  public static Resource notFound() {
    return new Resource(404, "text/plain", Map.of(), InputStream.nullInputStream());
  }

  public int status() {return status;}

  public String mimeType() {return mimeType;}

  public Map<String, String> headers() {return headers;}

  public InputStream body() {return body;}
}
