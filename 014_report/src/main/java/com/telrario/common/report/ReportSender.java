/*
 * Sends reports to the server and reads its answers into small records, null or false rather than
 * letting errors escape. Each public call builds an HttpRequest against the base URL, sends it
 * asynchronously on the one shared client, and passes the status code and body through a static
 * reader. A transport failure becomes a failed record, null or false. The readers read,
 * parseStatuses and readConversation take only the response, so they work without a network. The
 * helpers parse, str and num give null or zero for missing or mistyped JSON instead of throwing.
 * refresh chains statuses into ReplyTracker.apply.
 */
package com.telrario.common.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Talks to the report server: sends {@link ReportPayload.Encoded} bodies,
 * polls report statuses and threads, checks for updates and deletes reports.
 * The base URL can be overridden with the telrario.api system property.
 */
public final class ReportSender {

	/**
	 * Outcome of a send; on failure {@code error} holds a short code and
	 * {@code arg} its detail.
	 */
	public record Result(boolean ok, String id, String deleteToken, String status,
			int count, String fixedIn, String error, String arg) {
		/**
		 * All success fields are null or zero; only error and arg say anything.
		 */
		static Result failed(String error, String arg) {
			return new Result(false, null, null, null, 0, null, error, arg);
		}
	}

	/**
	 * Never ends in a slash, so the paths below, which all start with "/", join without doubling
	 * it.
	 */
	private final String base;
	private final String userAgent;
	private final HttpClient http;

	public ReportSender(String userAgent) {
		this(System.getProperty("telrario.api"), userAgent);
	}

	ReportSender(String baseOverride, String userAgent) {
		String b = baseOverride == null || baseOverride.isBlank()
				? "https://api.reports.example" : baseOverride.trim();
		while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
		this.base = b;
		this.userAgent = userAgent;
		this.http = HttpClient.newBuilder()
				.version(base.startsWith("http://") ? HttpClient.Version.HTTP_1_1
						: HttpClient.Version.HTTP_2)
				.followRedirects(HttpClient.Redirect.NEVER)
				.connectTimeout(Duration.ofSeconds(10))
				.build();
	}

	public String base() { return base; }

	/** Never throws: the caller always gets a Result to show. */
	public CompletableFuture<Result> send(ReportPayload.Encoded body, String bearer) {
		// The upload gets a 60 second timeout; every other request here uses 20.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + "/reports"))
				.timeout(Duration.ofSeconds(60))
				.header("User-Agent", userAgent)
				.header("Content-Type", body.contentType())
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.body()));
		// The Authorization header is added only for a non-blank token, so anonymous sends carry
		// none.
		if (bearer != null && !bearer.isBlank()) {
			req.header("Authorization", "Bearer " + bearer);
		}

		// exceptionally also catches anything thrown inside read, such as a non-numeric group
		// count, so those cases are shown as "offline" too.
		return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(ReportSender::read)
				.exceptionally(t -> Result.failed("offline", null));
	}

	/**
	 * Maps the answer of a send to a Result by status code; the body is parsed up front because
	 * both the success and the refused branches read it.
	 */
	static Result read(HttpResponse<String> resp) {
		int code = resp.statusCode();
		JsonObject json = parse(resp.body());

		if (code == 201 || code == 200) {
			// Success without an id is treated as a server failure. A missing or non-object group
			// leaves status and fixedIn null and count 1.
			if (json == null || !json.has("id")) return Result.failed("server", null);
			JsonObject group = json.has("group") && json.get("group").isJsonObject()
					? json.getAsJsonObject("group") : new JsonObject();
			return new Result(true, str(json, "id"), str(json, "deleteToken"),
					str(group, "status"),
					group.has("count") ? group.get("count").getAsInt() : 1,
					str(group, "fixedIn"), null, null);
		}

		if (code == 429) {
			// Retry-After is in seconds or an HTTP date; round up to whole minutes.
			long seconds;
			try {
				// firstValueAsLong throws NumberFormatException when the header is an HTTP date,
				// which moves to the date branch; a missing header counts as 600 seconds.
				seconds = resp.headers().firstValueAsLong("Retry-After").orElse(600);
			} catch (NumberFormatException e) {
				seconds = retryAfterDate(resp.headers().firstValue("Retry-After").orElse(""));
			}
			// Rounds up to whole minutes with a floor of one: 90 s gives (90+59)/60 = 2, and 0 or
			// a negative value gives 1.
			return Result.failed("rate_limited", String.valueOf(Math.max(1, (seconds + 59) / 60)));
		}
		if (code == 413) return Result.failed("too_large", null);
		// Other client errors carry the server's detail text, or the bare code such as "403" when
		// there is none.
		if (code >= 400 && code < 500) {
			String detail = json != null && json.has("detail") && json.get("detail").isJsonPrimitive()
					? json.get("detail").getAsString() : null;
			return Result.failed("refused", detail == null ? String.valueOf(code) : detail);
		}
		return Result.failed("server", null);
	}

	/**
	 * Status of up to 50 sent reports in one request. Empty for an empty list;
	 * null when the request failed or the answer could not be read.
	 */
	public CompletableFuture<List<ReplyTracker.Status>> statuses(List<ReportStore.Sent> sent) {
		if (sent.isEmpty()) return CompletableFuture.completedFuture(List.of());
		JsonArray reports = new JsonArray();
		// Only the first 50 reports are asked about; the rest are left out of this request.
		for (ReportStore.Sent report : sent.subList(0, Math.min(50, sent.size()))) {
			JsonObject entry = new JsonObject();
			entry.addProperty("id", report.id);
			entry.addProperty("token", report.token);
			reports.add(entry);
		}
		JsonObject body = new JsonObject();
		body.add("reports", reports);

		HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/reports/status"))
				.timeout(Duration.ofSeconds(20))
				.header("User-Agent", userAgent)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();

		// A non-200 answer or a failure yields null, which callers must keep apart from an empty
		// list.
		return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(resp -> resp.statusCode() == 200 ? parseStatuses(resp.body()) : null)
				.exceptionally(t -> null);
	}

	static List<ReplyTracker.Status> parseStatuses(String body) {
		JsonObject json = parse(body);
		// Null when the top-level reports array is missing, so refresh leaves the reports alone.
		if (json == null || !json.has("reports") || !json.get("reports").isJsonArray()) {
			return null;
		}
		List<ReplyTracker.Status> out = new ArrayList<>();
		for (JsonElement e : json.getAsJsonArray("reports")) {
			// Entries that are not objects or have no id are skipped, so the list can be shorter
			// than the request.
			if (!e.isJsonObject()) continue;
			JsonObject r = e.getAsJsonObject();
			String id = str(r, "id");
			if (id == null) continue;
			boolean answered = r.has("answered") && r.get("answered").isJsonPrimitive()
					&& r.get("answered").getAsBoolean();
			// repliedAt stays 0 when it is absent or not a number.
			long at = 0L;
			try {
				if (r.has("repliedAt") && r.get("repliedAt").isJsonPrimitive()) {
					at = r.get("repliedAt").getAsLong();
				}
			} catch (NumberFormatException ignored) {}
			out.add(new ReplyTracker.Status(id, str(r, "status"), str(r, "fixedIn"),
					answered, str(r, "reply"), at, str(r, "repliedBy"), parseThreadStatus(r.get("thread"))));
		}
		return out;
	}

	static ReplyTracker.ThreadStatus parseThreadStatus(JsonElement e) {
		if (e == null || !e.isJsonObject()) return null;
		JsonObject t = e.getAsJsonObject();
		String state = str(t, "state");
		// Any thread state other than "open" or "closed" gives no thread status at all.
		if (!"open".equals(state) && !"closed".equals(state)) return null;
		return new ReplyTracker.ThreadStatus(state,
				(int) num(t, "messages"), (int) num(t, "unread"), num(t, "lastAt"));
	}

	/** One message of a report thread. */
	public record Message(long id, boolean fromStaff, String author, String text, long createdAt) {}

	/** A report thread, or the reason it couldn't be loaded. */
	public record Conversation(String state, List<Message> messages, String error, String arg) {
		/**
		 * Failed threads carry an empty message list, so callers can iterate without a null check.
		 */
		static Conversation failed(String error, String arg) {
			return new Conversation(null, List.of(), error, arg);
		}

		public boolean ok() { return error == null; }
	}

	/** Loads the whole thread of a sent report. */
	public CompletableFuture<Conversation> conversation(ReportStore.Sent s) {
		JsonObject body = new JsonObject();
		body.addProperty("id", s.id);
		body.addProperty("token", s.token);
		return postThread("/reports/thread", body);
	}

	/** Posts a message; what comes back is the updated thread. */
	public CompletableFuture<Conversation> sendMessage(ReportStore.Sent s, String text) {
		JsonObject body = new JsonObject();
		body.addProperty("id", s.id);
		body.addProperty("token", s.token);
		body.addProperty("text", text);
		return postThread("/reports/thread/send", body);
	}

	private CompletableFuture<Conversation> postThread(String path, JsonObject body) {
		HttpRequest req = HttpRequest.newBuilder(URI.create(base + path))
				.timeout(Duration.ofSeconds(20))
				.header("User-Agent", userAgent)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();
		return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(resp -> readConversation(resp.statusCode(), resp.body()))
				.exceptionally(t -> Conversation.failed("offline", null));
	}

	/**
	 * Turns a thread answer into a Conversation; success needs a messages array, and any state
	 * other than "closed" is read as "open".
	 */
	static Conversation readConversation(int code, String text) {
		JsonObject json = parse(text);
		if (code == 200) {
			if (json == null || !json.has("messages") || !json.get("messages").isJsonArray()) {
				return Conversation.failed("server", null);
			}
			List<Message> messages = new ArrayList<>();
			for (JsonElement e : json.getAsJsonArray("messages")) {
				if (!e.isJsonObject()) continue;
				JsonObject m = e.getAsJsonObject();
				String body = str(m, "text");
				// Messages without text are skipped.
				if (body == null) continue;
				boolean staff = m.has("from_staff") && m.get("from_staff").isJsonPrimitive()
						&& m.get("from_staff").getAsBoolean();
				messages.add(new Message(num(m, "id"), staff,
						str(m, "author"), body, num(m, "created_at")));
			}
			String state = str(json, "state");
			return new Conversation("closed".equals(state) ? "closed" : "open",
					messages, null, null);
		}
		// detail is passed on only for 429 and other 4xx answers; 404, 409 and 5xx map to fixed
		// codes.
		String detail = json != null ? str(json, "detail") : null;
		if (code == 404) return Conversation.failed("gone", null);
		if (code == 409) return Conversation.failed("closed", null);
		if (code == 429) return Conversation.failed("wait", detail);
		if (code >= 400 && code < 500) {
			return Conversation.failed("refused", detail == null ? String.valueOf(code) : detail);
		}
		return Conversation.failed("server", null);
	}

	/**
	 * Returns 0 for a missing, null, non-primitive or non-numeric value, so a message id of "abc"
	 * reads as 0.
	 */
	private static long num(JsonObject o, String key) {
		try {
			JsonElement e = o.get(key);
			return e != null && !e.isJsonNull() && e.isJsonPrimitive() ? e.getAsLong() : 0L;
		} catch (NumberFormatException ex) {
			return 0L;
		}
	}

	/**
	 * Fetches the statuses and applies them to the sent reports. False when no
	 * answer came, leaving the reports as they were.
	 */
	public CompletableFuture<Boolean> refresh(List<ReportStore.Sent> sent) {
		// An empty input list completes with an empty status list, so apply runs with nothing and
		// this still returns true.
		return statuses(sent).thenApply(list -> {
			if (list == null) return false;
			ReplyTracker.apply(sent, list);
			return true;
		});
	}

	/**
	 * The newest published version for this Minecraft version and loader;
	 * null when the server has none or can't be reached.
	 */
	public CompletableFuture<UpdateCheck.Latest> latest(String modId, String minecraft, String loader) {
		// The query values and the mod id are URL-encoded so spaces or symbols in them can't break
		// the path.
		String q = "minecraft=" + URLEncoder.encode(minecraft, StandardCharsets.UTF_8)
				+ "&loader=" + URLEncoder.encode(loader, StandardCharsets.UTF_8);
		HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/mods/"
						+ URLEncoder.encode(modId, StandardCharsets.UTF_8) + "/latest?" + q))
				.timeout(Duration.ofSeconds(20))
				.header("User-Agent", userAgent)
				.header("Accept", "application/json")
				.GET()
				.build();
		// Any non-200 answer, including a server that has no version, gives null, the same as a
		// failure.
		return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.thenApply(resp -> resp.statusCode() == 200 ? UpdateCheck.parse(resp.body()) : null)
				.exceptionally(t -> null);
	}

	/** True when the server deleted the report or no longer has it. */
	public CompletableFuture<Boolean> delete(ReportStore.Sent s) {
		// The report id is placed in the path as it is; the delete token travels in its own
		// header.
		HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/reports/" + s.id))
				.timeout(Duration.ofSeconds(20))
				.header("User-Agent", userAgent)
				.header("X-Delete-Token", s.token)
				.DELETE()
				.build();
		// A 404 counts as success, since the report is gone either way.
		return http.sendAsync(req, HttpResponse.BodyHandlers.discarding())
				.thenApply(resp -> resp.statusCode() / 100 == 2 || resp.statusCode() == 404)
				.exceptionally(t -> false);
	}

	/**
	 * Returns null for a null body, unparseable text or any JSON that is not an object.
	 */
	private static JsonObject parse(String body) {
		try {
			JsonElement e = JsonParser.parseString(body == null ? "" : body);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Seconds from now until the given RFC 1123 date; a date in the past gives a negative number,
	 * which the caller raises to one minute, and an unreadable one gives 600.
	 */
	private static long retryAfterDate(String value) {
		try {
			return Duration.between(Instant.now(), ZonedDateTime.parse(value.trim(),
					DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()).getSeconds();
		} catch (DateTimeParseException e) {
			return 600;
		}
	}

	/**
	 * getAsString also accepts numbers and booleans, so a JSON 14 reads as "14"; objects, arrays
	 * and null give null.
	 */
	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && !e.isJsonNull() && e.isJsonPrimitive() ? e.getAsString() : null;
	}
}
