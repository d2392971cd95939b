package com.telrario.common.report;

import java.nio.file.Path;
import java.util.Map;

/**
 * One attachable piece of the report. Text kinds carry their body in {@link #text}; the
 * screenshot carries a path in {@link #image}. {@link #removed} counts what the scrubber took
 * out, by kind, and is empty when nothing was counted.
 */
public final class Attachment {
	/**
	 * The key is the lowercase name that langKey appends to the translation prefix.
	 */
	public enum Type {
		SYSTEM("system"), MODS("mods"), STATE("state"), TRACE("trace"), LOG("log"), CRASH("crash"),
		SCREENSHOT("screenshot");

		public final String key;

		Type(String key) {
			this.key = key;
		}
	}

	public final Type type;
	public final String text;
	public final Path image;
	public final Map<LogScrubber.Kind, Integer> removed;
	public final String summary;
	/** Whether it ships. */
	public boolean on;

	public Attachment(Type type, String text, Path image, Map<LogScrubber.Kind, Integer> removed, String summary, boolean on) {
		this.type = type;
		this.text = text;
		this.image = image;
		// A null map becomes an empty one, so callers can read counts without a null check.
		this.removed = removed == null ? Map.of() : removed;
		this.summary = summary;
		this.on = on;
	}

	/**
	 * For example, SCREENSHOT gives "telrario.report.attachment.screenshot".
	 */
	public String langKey() {
		return "telrario.report.attachment." + type.key;
	}
}
