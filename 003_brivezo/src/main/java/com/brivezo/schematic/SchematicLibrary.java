package com.brivezo.schematic;

import com.brivezo.Buildprint;
import com.brivezo.config.ConfigManager;
import com.telrario.common.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Where schematic files live and how they are named on screen.
 *
 * <p>The library owns the <em>location</em> and the <em>name</em> of a schematic file -- no
 * parsing, no loading, no world involvement.
 *
 * <p>A schematic file is named {@code "<display name>.<format extension>"} (e.g.
 * {@code "My Build.litematic"} -- see {@link #safeFileStem}).
 */
public final class SchematicLibrary {

    /**
     * Known schematic file formats: lowercase extension (no dot) to the label shown in the UI,
     * in registration order. Entries can be registered at runtime via {@link #registerExtension}.
     */
    public static final Map<String, String> KNOWN_FORMATS = Collections.synchronizedMap(
            new LinkedHashMap<>(Map.of()));

    static {
        // Registration order here is the order extensions() returns.
        registerExtension("litematic", "Litematica");
        registerExtension("schem", "Sponge");
        registerExtension("schematic", "Schematic");
        registerExtension("nbt", "Structure");
        registerExtension("bp", "Axiom");
    }

    public static void registerExtension(String extension, String label) {
      // With putIfAbsent the first label registered for an extension wins, and later registrations
      // of it in any letter case change nothing.
      KNOWN_FORMATS.putIfAbsent(extension.toLowerCase(Locale.ROOT), label);
    }

    public static String[] extensions() {
      // A synchronized map must be locked by hand while its key set is iterated, and toArray
      // iterates.
      synchronized (KNOWN_FORMATS) {
        return KNOWN_FORMATS.keySet().toArray(String[]::new);
      }
    }

    private SchematicLibrary() {}

    // ---- location ----

    /** Cache for {@link #rootDir}: the user's "schematics folder" setting when it points at an
     * existing folder, else {@link #defaultDir}. The folder is rechecked at most once a second,
     * so a folder that <em>comes back</em> is noticed too. */
    private static volatile String checkedFor;
    private static volatile long checkedAt;
    private static volatile Path checked;
    /** Last path swapped for the default, warned about once. */
    private static volatile String warnedFor;

    public static synchronized Path rootDir() {
        String chosen = ConfigManager.get().schematicsFolder;
        if (chosen == null || chosen.isBlank()) return defaultDir();
        long now = System.nanoTime();
        // 1_000_000_000 ns is one second, and within it the same setting reuses the last answer.
        // Subtracting nanoTime values, rather than comparing them, stays correct across
        // wraparound.
        if (chosen.equals(checkedFor) && now - checkedAt <= 1_000_000_000L) return checked;
        checkedFor = chosen;
        checkedAt = now;
        checked = folder(chosen, defaultDir(), Files::isDirectory);
        // warnedFor only records the value, so a setting already warned about gets no second
        // warning, even if its folder returns and vanishes again.
        if (checked.equals(defaultDir()) && !chosen.equals(warnedFor)) {
            warnedFor = chosen;
            Buildprint.LOGGER.warn(
                    "BuildPrint: the schematics folder {} isn't there; using {} for now",
                    chosen, defaultDir());
        }
        return checked;
    }

    /** The fallback folder: {@code <game dir>/schematics/}. */
    public static Path defaultDir() {
        return Platform.gameDir().resolve("schematics");
    }

    /** True when a folder is chosen but the default folder is being used in its place. */
    public static boolean chosenMissing() {
        String chosen = ConfigManager.get().schematicsFolder;
        return chosen != null && !chosen.isBlank() && rootDir().equals(defaultDir());
    }

    /**
     * The setting value for a picked folder: empty when it is the default folder, else its
     * normalized absolute path.
     */
    public static String setting(Path picked, Path def) {
        Path p = picked.toAbsolutePath().normalize();
        return p.equals(def.toAbsolutePath().normalize()) ? "" : p.toString();
    }

    /** Resolves the chosen folder: an absolute path that passes {@code there}, else {@code def}.
     * Null, blank, relative or unparseable input gives {@code def}. */
    static Path folder(String chosen, Path def, Predicate<Path> there) {
        if (chosen == null || chosen.isBlank()) return def;
        Path p;
        try {
            p = Path.of(chosen.trim());
        } catch (InvalidPathException e) {
            // Unparseable path: fall back to the default.
            return def;
        }
        // A relative path is refused rather than resolved against the working directory.
        return p.isAbsolute() && there.test(p) ? p : def;
    }

    /**
     * Copy files from one folder into another, skipping files the target already has.
     * Nothing in the source is moved or deleted.
     *
     * @return the number of files copied
     */
    public static int copyInto(Path from, Path to) throws IOException {
        Path source = from.toAbsolutePath().normalize();
        Path target = to.toAbsolutePath().normalize();
        if (source.equals(target) || !Files.isDirectory(source)) return 0;
        int copied = 0;
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path file : (Iterable<Path>) walk::iterator) {
                // Skip the target folder's own contents when it lies inside the source.
                if (file.startsWith(target) || !Files.isRegularFile(file)) continue;
                // Resolving the relative part as a string keeps this working when source and
                // target belong to different file system providers.
                Path dest = target.resolve(source.relativize(file).toString());
                // Existing files are never overwritten, and the count covers only files newly
                // written. An IOException stops the walk but keeps the files already copied.
                if (Files.exists(dest)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(file, dest, StandardCopyOption.COPY_ATTRIBUTES);
                copied++;
            }
        }
        return copied;
    }

    /** Make sure the library folder exists; best-effort, failures are ignored. */
    public static void ensureRootExists() {
        try {
            Files.createDirectories(rootDir());
        } catch (IOException ignored) {
        }
    }

    // ---- display names ----

    /** A file's on-screen name: the file name with a recognised schematic extension
     *  stripped, so "Cottage.litematic" reads as "Cottage". An unrecognised extension is left
     *  in place so an unknown format is still identifiable. */
    public static String displayName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0, as in ".litematic", is a hidden-file name rather than an extension, so
        // the name is returned whole.
        if (dot <= 0) return fileName;
        // Lowercasing lets "Cottage.LITEMATIC" read as "Cottage".
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return KNOWN_FORMATS.containsKey(ext) ? fileName.substring(0, dot) : fileName;
    }

    /** Reduce a user-typed name to a safe file stem (no extension). Accepts
     *  "Cottage" or "Cottage.litematic" (the extension is dropped), replaces path
     *  separators and OS-hostile characters with underscores, and underscores whitespace.
     *  Never null. */
    public static String safeFileStem(String raw) {
        String s = raw == null ? "" : raw.trim();
        // Only the .litematic extension is dropped, so "Hut.schem" keeps its dot. "My
        // Build.litematic" gives "My_Build". Trimming first keeps outer spaces from becoming
        // underscores, and null or blank input gives an empty stem.
        if (s.toLowerCase(Locale.ROOT).endsWith(".litematic")) {
            s = s.substring(0, s.length() - ".litematic".length());
        }
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", "_");
    }

    public static Optional<String> formatLabelFor(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Unlike displayName, a leading dot counts here, so ".schem" gives "Sponge"; a trailing
        // dot or an unknown extension gives empty.
        if (dot < 0 || dot == fileName.length() - 1) return Optional.empty();
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return Optional.ofNullable(KNOWN_FORMATS.get(ext));
    }
}
