package com.telrario.common.edit;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Uploads a schematic to a FAWE schematic server and hands back the key it was uploaded under.
 */
final class FaweUpload {

	/** Can be overridden with the {@code telrario.fawe} system property. */
	private static final String BASE = System.getProperty("telrario.fawe", "https://schem.intellectualsites.com/fawe/");
	/**
	 * The connection must open within 8 seconds; each request then has 30 seconds.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(8))
		// Redirects are not followed; a 3xx answer with "Success" in it counts as accepted.
		.followRedirects(HttpClient.Redirect.NEVER)
		.build();

	private FaweUpload() {}

	/** Yields the key once the server has accepted the file. */
	static CompletableFuture<String> upload(byte[] schem) {
		// The same random key names the file, goes in the query string and is what the future
		// yields.
		String key = UUID.randomUUID().toString();
		String boundary = "telrario" + Long.toHexString(System.nanoTime());

		// A fixed form field comes first, then the file part, which is closed by tail.
		byte[] head = ("--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"param\"\r\n\r\n"
			+ "value\r\n"
			+ "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"schematicFile\"; filename=\"" + key + ".schem\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		// The trailing "--" ends the multipart body, and the boundary must match the Content-Type
		// header.
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

		// For example, a 180-byte head, a 1000-byte schematic and a 50-byte tail make 1230 bytes.
		byte[] body = new byte[head.length + schem.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(schem, 0, body, head.length, schem.length);
		System.arraycopy(tail, 0, body, head.length + schem.length, tail.length);

		HttpRequest req = HttpRequest.newBuilder(URI.create(BASE + "upload.php?" + key))
			.timeout(Duration.ofSeconds(30))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArray(body))
			.build();

		return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
			// Integer division keeps the status class, so 302 / 100 = 3. The body must also say
			// "Success".
			boolean ok = (resp.statusCode() / 100 == 2 || resp.statusCode() / 100 == 3) && resp.body().contains("Success");
			// The future completes exceptionally, with the IllegalStateException as its cause.
			if (!ok) throw new CompletionException(new IllegalStateException("upload refused (" + resp.statusCode() + ")"));
			return key;
		});
	}
}
