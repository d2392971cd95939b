package com.telrario.common.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** What the F3 screen adds, as data. */
public final class DebugLines {
    /** The characters allowed in a mod id or section name. */
    private static final Pattern PART = Pattern.compile("[a-z0-9_.-]+");

    /** The most lines one source shows. */
    public static final int MAX_LINES = 12;

    /**
     * Explicit canonical constructor so every Source is checked before it can be registered.
     */
    public record Source(String modId, String name, boolean shownByDefault, Supplier<List<String>> lines) {
        public Source(String modId, String name, boolean shownByDefault, Supplier<List<String>> lines) {
            // Both parts become an Identifier, so they are held to its shape here.
            Objects.requireNonNull(lines, "lines");
            // The pattern allows only lowercase letters, digits, '_', '.' and '-', and the '+'
            // rejects an empty string.
            if (modId == null || !PART.matcher(modId).matches())
                throw new IllegalArgumentException("Not a mod id for debug lines: " + modId);
            if (name == null || !PART.matcher(name).matches())
                throw new IllegalArgumentException("Not a name for debug lines: " + name);
            this.modId = modId;
            this.name = name;
            this.shownByDefault = shownByDefault;
            this.lines = lines;
        }

        public String id() {
            // For example, mod id "mymod" and name "stats" give "mymod:stats", the same
            // namespace:path shape as the Identifier built from them.
            return modId + ":" + name;
        }
    }

    /**
     * Copy-on-write so installers can walk the list while other threads register.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    // Installs each source, those already registered and those to come; null until set.
    private static volatile Consumer<Source> installer;

    private DebugLines() {
    }

    public static Source register(String modId, String name, boolean shownByDefault, Supplier<List<String>> lines) {
        var source = new Source(modId, name, shownByDefault, lines);
        Consumer<Source> install;
        // The lock makes the duplicate check and the add one step; the check is a linear scan.
        synchronized (SOURCES) {
            for (var existing : SOURCES)
                // One registration per id.
                if (existing.id().equals(source.id())) throw new IllegalStateException(
                    "Debug lines registered twice: " + source.id());
            SOURCES.add(source);
            install = installer;
        }
        // The installer runs outside the lock, so a slow installer doesn't block other
        // registrations.
        if (install != null) install.accept(source);
        return source;
    }

    /** A snapshot an installer may walk while more are added. */
    public static List<Source> sources() {
        return List.copyOf(SOURCES);
    }

    /** Installs what is here and everything registered after. */
    static void installer(Consumer<Source> install) {
        // Set before walking the list; a later call replaces the installer, and the new one is run
        // over every source again.
        List<Source> snapshot;
        synchronized (SOURCES) {
            installer = install;
            snapshot = List.copyOf(SOURCES);
        }
        for (var source : snapshot) install.accept(source);
    }

    /**
     * A supplier that fails is reported to {@code onError} and shown as one line with the mod id and the
     * exception's name.
     */
    public static List<String> linesOf(Source source) {
        return linesOf(source, e -> {});
    }

    /**
     * Only RuntimeException is caught; an Error from the supplier propagates. A null or empty
     * result gives an empty list.
     */
    public static List<String> linesOf(Source source, Consumer<RuntimeException> onError) {
        List<String> raw;
        try {
            raw = source.lines().get();
        } catch (RuntimeException e) {
            onError.accept(e);
            return List.of(source.modId() + ": " + e.getClass().getSimpleName());
        }
        if (raw == null || raw.isEmpty()) return List.of();
        // Null lines are skipped; at most MAX_LINES are kept.
        var out = new ArrayList<String>(Math.min(raw.size(), MAX_LINES));
        for (var line : raw) {
            if (line == null) continue;
            // For example, 20 lines of which 3 are null keep the first 12 non-null lines in order.
            if (out.size() == MAX_LINES) break;
            out.add(line);
        }
        return out;
    }

    /**
     * Clears both, so the next installer() call starts with no sources.
     */
    static void clearForTests() {
        SOURCES.clear();
        installer = null;
    }
}
