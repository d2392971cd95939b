/*
 * Resolves every path BuildPrint uses under a buildprint folder in the platform config directory,
 * and moves data from older locations into that folder. migrateLegacy creates the root first, then
 * moves the old single config file, then moves placements, diffs and library.json out of a
 * buildprint folder in the game directory. It deletes that folder only if it is empty afterwards.
 * Each move is skipped when its source is missing or its target already exists, so running it
 * again changes nothing. Any failure is logged and never thrown to the caller.
 */
package com.brivezo;

import com.telrario.common.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public final class BuildprintPaths {

    private BuildprintPaths() {}

    public static Path root() {
        return Platform.configDir().resolve("buildprint");
    }

    public static Path config() {
        return root().resolve("config.json");
    }

    public static Path placements() {
        return root().resolve("placements");
    }

    public static Path diffs() {
        return root().resolve("diffs");
    }

    public static Path containers() {
        return root().resolve("containers");
    }

    public static Path library() {
        return root().resolve("library.json");
    }

    public static Path account() {
        return root().resolve("account.json");
    }

    public static Path sync() {
        return root().resolve("sync.json");
    }

    public static void migrateLegacy() {
        try {
            Path configRoot = root();
            Files.createDirectories(configRoot);

            // config/buildprint.json -> config/buildprint/config.json
            moveIfAbsent(Platform.configDir().resolve("buildprint.json"), config());

            Path oldDataDir = Platform.gameDir().resolve("buildprint");
            // Nothing more to move when there is no old folder, or when the old folder is the new
            // root, since moving it into itself would make no sense.
            if (!Files.isDirectory(oldDataDir) || oldDataDir.equals(configRoot)) return;

            moveIfAbsent(oldDataDir.resolve("placements"), placements());
            moveIfAbsent(oldDataDir.resolve("diffs"), diffs());
            moveIfAbsent(oldDataDir.resolve("library.json"), library());

            // Drop the old directory only once it is empty; anything left is kept
            // untouched rather than deleted recursively.
            try {
                if (isEmptyDir(oldDataDir)) Files.delete(oldDataDir);
            } catch (IOException ignored) {
                // Non-empty or locked; leave it in place.
            }
        } catch (Exception e) {
            // One failed move ends the migration here, so the moves after it are not attempted on
            // this run.
            Buildprint.LOGGER.warn("BuildPrint data migration to config/buildprint failed", e);
        }
    }

    private static void moveIfAbsent(Path sourcePath, Path targetPath) throws IOException {
        // An existing target always wins, so data already in the new layout is never overwritten
        // by older copies.
        if (!Files.exists(sourcePath) || Files.exists(targetPath)) return;
        Files.createDirectories(targetPath.getParent());
        try {
            // The atomic move is tried first; if it throws for any reason, a plain move is tried,
            // and a failure there goes up to migrateLegacy.
            Files.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicUnsupported) {
            Files.move(sourcePath, targetPath);
        }
    }

    private static boolean isEmptyDir(Path dir) throws IOException {
        try (Stream<Path> entryStream = Files.list(dir)) {
            return entryStream.findAny().isEmpty();
        }
    }
}
