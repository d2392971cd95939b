package space.webgui.wmc.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Opens HTTP downloads with shared redirect and timeout behaviour. It carries no state of its
 * own.
 *
 * <p>Resume rides on {@code Range} and is not promised: a host that sends the whole archive
 * anyway comes back as {@link RangeIgnoredException}, and the caller takes the bytes it got.</p>
 */
final class HttpFetch {

  private HttpFetch() {
  }

  /** Builds the client a fetch should use. */
  static HttpClient client() {
    // NORMAL follows redirects except from HTTPS to HTTP. The connect timeout bounds only
    // connection setup.
    return HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(30))
        .build();
  }

  /**
   * Opens {@code uri} for reading, resuming at {@code skipBytes} when it is positive and the
   * host honours the {@code Range} it asked for.
   *
   * <p>The returned stream belongs to the caller and must be closed.</p>
   *
   * @throws RangeIgnoredException when a range was asked for and the whole body came back - the
   *     response is live at that point, so {@link RangeIgnoredException#whole} is handed over
   *     rather than opened a second time
   */
  static InputStream open(HttpClient client, URI uri, long skipBytes, String what)
      throws IOException {
    // With an InputStream body the request timeout bounds the wait for the response headers, not
    // reading the archive afterwards.
    HttpRequest.Builder request = HttpRequest.newBuilder(uri)
        .timeout(Duration.ofMinutes(2))
        .GET();
    if (skipBytes > 0) {
      // The open-ended range asks for everything from the offset on; with 1000 bytes held this
      // sends "bytes=1000-".
      request.header("Range", "bytes=" + skipBytes + "-");
    }
    HttpResponse<InputStream> response;
    try {
      response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    } catch (InterruptedException e) {
      // Restores the interrupt flag so code further up still sees the interruption after it is
      // wrapped.
      Thread.currentThread().interrupt();
      throw new IOException("interrupted while fetching " + what, e);
    }
    int status = response.statusCode();
    // A 200 answer to a range request starts at byte 0, and appending it would corrupt the
    // partial. The live body goes to the caller instead.
    if (skipBytes > 0 && status == 200) {
      throw new RangeIgnoredException(response.body());
    }
    // 416 to a range request: the partial already holds the whole file, so nothing is left to read.
    if (skipBytes > 0 && status == 416) {
      response.body().close();
      return InputStream.nullInputStream();
    }
    if (status != 200 && status != 206) {
      // Closes the unused body before throwing so the connection is released.
      response.body().close();
      throw new IOException("unexpected status " + status + " fetching " + what + " from " + uri);
    }
    return response.body();
  }
}
