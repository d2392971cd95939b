package com.brivezo.schematic.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Re-finding a placement's schematic file when the saved path is gone. Found
 * by name anywhere under the library; not found when that name is on disk
 * more than once.
 */
final class PlacementFiles {

    /** Deepest folder level searched below the library. */
    private static final int MAX_DEPTH = 8;

    private PlacementFiles() {}

    /**
     * The existing path for {@code saved} inside {@code library}, or {@code null}.
     */
    static Path locate(Path saved, Path library) {
        // A saved path that still exists is returned as is, even outside the library.
        if (Files.exists(saved)) return saved;
        Path fileName = saved.getFileName();
        // A root path has no file name, and without a library folder there is nowhere to search.
        if (fileName == null || !Files.isDirectory(library)) return null;
        try (Stream<Path> files =
                     Files.walk(library, MAX_DEPTH)) {
            // Stops after two matches. One match is accepted, and a second already makes the name
            // ambiguous.
            List<Path> named = files
                    .filter(p -> fileName.equals(p.getFileName()) && Files.isRegularFile(p))
                    .limit(2)
                    .toList();
            return named.size() == 1 ? named.get(0) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
