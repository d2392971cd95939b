package com.telrario.common.report;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * What one mod gives the report screen: its id and name, the packages its
 * code lives in, and optional identity, diagnostics, prompt switch and
 * command. Anything left unset falls back to a default.
 */
public final class ReportProvider {

	private final String id;
	private final String name;
	private final List<String> packages;
	private final Supplier<List<String>> diagnostics;
	private final ReportIdentity identity;
	private final BooleanSupplier promptsEnabled;
	private final String command;

	private ReportProvider(Builder b) {
		this.id = b.id;
		this.name = b.name;
		// Default package is "com." plus the id, so "mymod" gives "com.mymod". packages() called
		// with no arguments gives an empty list, not this default.
		this.packages = b.packages == null ? List.of("com." + b.id) : List.copyOf(b.packages);
		this.diagnostics = b.diagnostics;
		this.identity = b.identity;
		this.promptsEnabled = b.promptsEnabled == null ? () -> true : b.promptsEnabled;
		// Default command is "/" plus id plus " report", so "mymod" gives "/mymod report".
		this.command = b.command == null ? "/" + b.id + " report" : b.command;
	}

	public static Builder builder(String modId, String displayName) {
		return new Builder(modId, displayName);
	}

	/** The mod id. */
	public String id() { return id; }

	/** Display name of the mod. */
	public String name() { return name; }

	/** Package prefixes frames are matched against, to tell your code from the game. */
	public List<String> packages() { return packages; }

	public ReportIdentity identity() { return identity; }

	/** The report command; defaults to "/&lt;id&gt; report". */
	public String command() { return command; }

	/** Your own status lines (loaded pack, region ids, ...). May be empty. */
	public List<String> diagnostics() {
		// A missing callback or a null result both give an empty list.
		if (diagnostics == null) return List.of();
		try {
			List<String> lines = diagnostics.get();
			return lines == null ? List.of() : lines;
		} catch (Throwable t) {
			// A throwing callback becomes a single line naming the throwable, so the report can
			// still be built.
			return List.of("(diagnostics failed: " + t + ")");
		}
	}

	/** True when the mod supplied its own diagnostics callback. */
	public boolean hasDiagnostics() { return diagnostics != null; }

	/** Whether this mod wants crash prompts; true when unset or when the callback throws. */
	public boolean promptsEnabled() {
		// A throwing callback counts as enabled, so crash prompts stay on.
		try { return promptsEnabled.getAsBoolean(); } catch (Throwable t) { return true; }
	}

	public static final class Builder {
		private final String id;
		private final String name;
		private List<String> packages;
		private Supplier<List<String>> diagnostics;
		private ReportIdentity identity;
		private BooleanSupplier promptsEnabled;
		private String command;

		private Builder(String id, String name) {
			// Both id and name are required; null fails here with a NullPointerException.
			this.id = Objects.requireNonNull(id);
			this.name = Objects.requireNonNull(name);
		}

		/** Your mod's packages (e.g. "com.example"), used to classify frames. */
		public Builder packages(String... packages) {
			// List.of throws on a null entry.
			this.packages = List.of(packages);
			return this;
		}

		/** Mod-specific status. Return one short line per fact. */
		public Builder diagnostics(Supplier<List<String>> diagnostics) {
			this.diagnostics = diagnostics;
			return this;
		}

		public Builder identity(ReportIdentity identity) {
			this.identity = identity;
			return this;
		}

		/** Whether this mod wants crash prompts at all. */
		public Builder promptsEnabled(BooleanSupplier promptsEnabled) {
			this.promptsEnabled = promptsEnabled;
			return this;
		}

		/** The report command. Defaults to "/&lt;id&gt; report". */
		public Builder command(String command) {
			this.command = command;
			return this;
		}

		public ReportProvider build() {
			return new ReportProvider(this);
		}
	}
}
