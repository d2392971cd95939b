package com.telrario.common.report;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Finds the newest crash report and attributes it to one of our providers. Only a stack frame
 * in one of a provider's packages makes a crash theirs, and when two providers both qualify,
 * the one whose mod frame comes first owns it.
 */
public final class CrashScan {
	/** A crash of ours, ready to open. */
	public record Found(Path file, String text, ReportProvider provider, Signature.Result signature) {
	}

	private CrashScan() {
	}

	/** The newest {@code .txt} in {@code dir} modified after {@code since} (ms), or null. */
	public static Path newest(Path dir, long since) {
		if (!Files.isDirectory(dir)) {
			return null;
		}
		try (Stream<Path> files = Files.list(dir)) {
			// Only .txt files strictly newer than since count. Of those, the one with the latest
			// modification time wins.
			return files.filter(p -> p.getFileName().toString().endsWith(".txt"))
					.filter(p -> modified(p) > since)
					.max(Comparator.comparingLong(CrashScan::modified))
					.orElse(null);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Finds the provider among {@code providers} that {@code text} belongs to, or null. The
	 * provider with the earliest mod frame wins.
	 */
	public static Found attribute(Path file, String text, Collection<ReportProvider> providers) {
		Found best = null;
		for (ReportProvider provider : providers) {
			Signature.Result sig = Signature.of(text, provider.packages());
			// The comparison is strict, so on a tie the provider met first in iteration order
			// keeps the crash.
			if (sig != null && (best == null || sig.firstModFrame() < best.signature().firstModFrame())) {
				best = new Found(file, text, provider, sig);
			}
		}
		return best;
	}

	/** Newest crash of any of {@code providers} in {@code dir}. */
	public static Found scan(Path dir, long since, Collection<ReportProvider> providers) {
		Path file = newest(dir, since);
		if (file == null) {
			return null;
		}
		try {
			// Skip files too large to be a crash report.
			if (Files.size(file) > 4 * 1024 * 1024) {
				return null;
			}
			// Returns null when no provider's packages appear in the text.
			return attribute(file, Files.readString(file, StandardCharsets.UTF_8), providers);
		} catch (IOException | RuntimeException ignored) {
			// An unreadable file counts as no crash.
			return null;
		}
	}

	private static long modified(Path p) {
		try {
			return Files.getLastModifiedTime(p).toMillis();
		} catch (IOException e) {
			// A file whose time can't be read gets 0, so it is filtered out for any non-negative
			// since.
			return 0;
		}
	}
}
