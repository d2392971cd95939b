package com.brivezo.schematic.swap;

import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Where a swapped schematic is written: {@code {source name} (swapped).{extension}}.
 * A name that already ends in the suffix does not get it twice.
 */
public final class SwappedFile {

    static final String SUFFIX = " (swapped)";

    private SwappedFile() {}

    /**
     * The path for a swap of the file at {@code source}, or of {@code fallbackName}
     * when there is no source. The file goes beside {@code source} when that lies
     * under {@code root}, otherwise into {@code root}. {@code exists} is what keeps
     * this from overwriting: taken names get a " (n)" counter starting at 2.
     */
    public static Path target(Path source, Path root, String fallbackName,
                              String extension, java.util.function.Predicate<Path> exists) {
        Path dir = root;
        String base = fallbackName;
        if (source != null) {
            Path parent = source.toAbsolutePath().normalize().getParent();
            // Path.startsWith compares whole name elements, and both sides are normalised. A "..",
            // or a sibling like root2, does not count as inside root.
            if (parent != null && parent.startsWith(root.toAbsolutePath().normalize())) {
                dir = parent;
            }
            // The name still comes from source even when the directory falls back to root.
            base = stripExtension(source.getFileName().toString());
        }
        base = clean(base);
        // "house (swapped)" stays as it is, not "house (swapped) (swapped)".
        String stem = base.endsWith(SUFFIX) ? base : base + SUFFIX;

        Path p = dir.resolve(stem + "." + extension);
        // When "house (swapped).schem" is taken, the next tries are "house (swapped) (2).schem",
        // then (3), until exists is false.
        for (int n = 2; exists.test(p); n++) {
            p = dir.resolve(stem + " (" + n + ")." + extension);
        }
        return p;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".hidden" whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String clean(String name) {
        // Characters invalid in Windows file names become "_". A blank or "." name becomes
        // "build".
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").strip();
        return s.isEmpty() || s.equals(".") ? "build" : s;
    }
}
