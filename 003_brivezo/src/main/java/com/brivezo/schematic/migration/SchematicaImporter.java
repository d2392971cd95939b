package com.brivezo.schematic.migration;

import com.telrario.common.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@link #isPresent()} only reports that Schematica's config is on disk;
 * {@link #importAll()} imports nothing.
 */
public final class SchematicaImporter {
    private SchematicaImporter() {}

    public static boolean isPresent() {
        // This checks only the game dir's config folder, not Platform.configDir().
        Path config = Platform.gameDir().resolve("config").resolve("schematica.cfg");
        return Files.isRegularFile(config);
    }

    public static int importAll() {
        // Always 0: nothing is imported from Schematica.
        return 0;
    }
}
