package com.telrario.common.report;

import com.telrario.common.platform.Platform;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * Turns what the game knows right now into the attachments a form offers. Two phases: {@link
 * #snapshot} runs on the game thread, where registries, mods and settings live; {@link #build}
 * runs on a worker, so reading the log doesn't block the game thread.
 */
final class Collector {
	/** How much of the tail of {@code latest.log} is read at most. */
	private static final long LOG_READ_LIMIT = 32L * 1024 * 1024;

	/** What {@link #snapshot} caught, frozen, for the worker. */
	record Snapshot(Map<String, Object> system, List<String[]> mods, String shaderPack, LogScrubber.Context context) {
	}

	private Collector() {
	}

	/**
	 * Runs on the game thread. Everything the worker needs later is read here, once.
	 */
	static Snapshot snapshot(Minecraft mc) {
		return new Snapshot(SystemInfo.system(mc), ReportLimits.mods(SystemInfo.mods()), SystemInfo.shaderPack(), SystemInfo.context(mc));
	}

	/**
	 * Builds the attachment list for a kind, off-thread.
	 *
	 * @param crash a crash report body when coming from a crash, else {@code null}
	 * @param trace an exception trace when coming from one, else {@code null}
	 * @param shot  whether a screenshot attachment is offered
	 */
	static CompletableFuture<List<Attachment>> build(Snapshot snap, ReportProvider provider, ReportKind kind,
	                                                 String crash, String trace, boolean shot) {
		return CompletableFuture.supplyAsync(() -> {
			List<Attachment> out = new ArrayList<>();
			// Everything except a feature request counts as bug-like and is shipped by default.
			boolean bugLike = kind != ReportKind.FEATURE;
			out.add(new Attachment(Attachment.Type.SYSTEM, SystemInfo.text(snap.system()), null, null,
					SystemInfo.summary(snap.system()), bugLike));
			out.add(new Attachment(Attachment.Type.MODS, SystemInfo.modsText(snap.mods(), snap.shaderPack()), null, null,
					String.valueOf(snap.mods().size()), bugLike));

			if (provider.hasDiagnostics()) {
				LogScrubber.Result state = LogScrubber.scrub(String.join("\n", provider.diagnostics()), snap.context());
				// The limit of -1 keeps trailing empty lines, so splitting and rejoining gives
				// back the same text before the cap is applied.
				String body = String.join("\n", ReportLimits.diagnostics(List.of(state.text().split("\n", -1))));
				out.add(new Attachment(Attachment.Type.STATE, body, null, state.counts(), lines(body), bugLike));
			}

			if (trace != null) {
				LogScrubber.Result scrubbed = LogScrubber.scrub(trace, snap.context());
				String body = ReportLimits.trace(scrubbed.text());
				// A trace is always on, whatever the kind. Its summary is the trace's first line.
				out.add(new Attachment(Attachment.Type.TRACE, body, null, scrubbed.counts(), firstLine(body), true));
			}

			Path logs = Platform.gameDir().resolve("logs");
			long started = sessionStart();
			// latest.log counts only if it was written after this JVM started. Otherwise it
			// belongs to another run and is not attached.
			boolean latestIsOurs = PreviousSession.writtenThisSession(logs.resolve("latest.log"), started);
			if (!latestIsOurs) {
				// latest.log wasn't written by this session; don't use the logs folder.
				logs = null;
			}
			String latest = latestIsOurs ? readLog() : null;
			// A previous session's log is looked for only when no crash body was passed in and
			// latest.log belongs to this session.
			PreviousSession.Log prev = crash == null && latestIsOurs
					? PreviousSession.previousLog(logs, started)
					: null;
			// A previous session that ended cleanly is left out.
			if (prev != null && prev.endedCleanly()) {
				prev = null;
			}
			// When a previous session is kept, its log is combined with the current one. Otherwise
			// only the trimmed current log is used, and if there is neither, no LOG attachment is
			// made.
			String raw = prev != null
					? PreviousSession.combine(prev, latest, provider.packages())
					: latest != null ? LogTrimmer.trim(latest, provider.packages()) : null;
			if (raw != null) {
				LogScrubber.Result scrubbed = LogScrubber.scrub(raw, snap.context());
				// The summary is the log's size.
				out.add(new Attachment(Attachment.Type.LOG, scrubbed.text(), null, scrubbed.counts(), size(scrubbed.text()), bugLike));
			}

			String crashText = crash != null ? crash : PreviousSession.previousCrash(Platform.gameDir(), logs, started);
			if (crashText != null) {
				LogScrubber.Result scrubbed = LogScrubber.scrub(crashText, snap.context());
				// A crash body that was passed in always ships. One that was found on disk follows
				// the bug-like default.
				out.add(new Attachment(Attachment.Type.CRASH, scrubbed.text(), null, scrubbed.counts(), size(scrubbed.text()), crash != null || bugLike));
			}

			if (shot) {
				out.add(new Attachment(Attachment.Type.SCREENSHOT, null, null, null, null, false));
			}

			return out;
		});
	}

	/** Defaults by kind: the screenshot is off, traces and crash reports on, the rest on unless it's a feature request. */
	static boolean defaultOn(Attachment.Type type, ReportKind kind) {
		if (type == Attachment.Type.SCREENSHOT) {
			return false;
		}
		return type == Attachment.Type.TRACE || type == Attachment.Type.CRASH || kind != ReportKind.FEATURE;
	}

	private static long sessionStart() {
		try {
			// This is the JVM start time in epoch milliseconds, the same clock as file
			// modification times.
			return ManagementFactory.getRuntimeMXBean().getStartTime();
		} catch (RuntimeException | LinkageError ignored) {
			// No runtime bean; fall back to now.
			return System.currentTimeMillis();
		}
	}

	private static String readLog() {
		Path log = Platform.gameDir().resolve("logs").resolve("latest.log");
		if (!Files.isRegularFile(log)) {
			return null;
		}
		try (var in = new RandomAccessFile(log.toFile(), "r")) {
			long size = in.length();
			// Only the last 32 MiB are read. For a 40 MiB file the read seeks to 8 MiB and takes
			// 32 MiB. A seek can land mid-character, and those bytes decode as U+FFFD.
			if (size > LOG_READ_LIMIT) {
				in.seek(size - LOG_READ_LIMIT);
			}
			// This is min(size, limit), so the int cast never overflows.
			byte[] bytes = new byte[(int) (size - Math.max(0, size - LOG_READ_LIMIT))];
			in.readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	static String size(String text) {
		return size(text.getBytes(StandardCharsets.UTF_8).length);
	}

	static String size(long bytes) {
		// KB rounds to nearest: 1536 bytes gives "2 KB". MB uses one decimal in the default
		// locale, so 1048576 bytes gives "1.0 MB".
		return bytes < 1024 ? bytes + " B"
				: bytes < 1024 * 1024 ? (bytes + 512) / 1024 + " KB"
				: String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	private static String lines(String text) {
		// An empty text counts as 0 lines. Because of the -1 limit, "a\nb\n" counts as 3.
		int n = text.isEmpty() ? 0 : text.split("\n", -1).length;
		return String.valueOf(n);
	}

	private static String firstLine(String text) {
		int nl = text.indexOf('\n');
		// With no newline, the whole text is the first line.
		return nl < 0 ? text : text.substring(0, nl);
	}
}
