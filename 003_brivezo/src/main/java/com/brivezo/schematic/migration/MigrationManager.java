package com.brivezo.schematic.migration;

import com.brivezo.Buildprint;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;

/**
 * Glue for the one-time import: detects Litematica/Schematica on disk,
 * reports availability, and runs both importers.
 */
public final class MigrationManager {
    private MigrationManager() {}

    public static boolean anyPresent() {
        return LitematicaImporter.isPresent() || SchematicaImporter.isPresent();
    }

    /** Number of importable Litematica JSON placements (preview). */
    public static int countAvailable() {
        // Only Litematica is counted, because the Schematica importer adds nothing.
        return LitematicaImporter.countAvailable();
    }

    /** True only while the prompt has not been shown and an import source exists. */
    public static boolean shouldPrompt() {
        // Once the flag is set, the prompt never returns, even if sources appear later.
        return !ConfigManager.get().migrationPromptShown && anyPresent();
    }

    /** Runs all importers; returns the total number of placements added. */
    public static int runImport() {
        // SchematicaImporter always contributes 0.
        int added = LitematicaImporter.importAll() + SchematicaImporter.importAll();
        Buildprint.LOGGER.info("Migration imported {} placement(s)", added);
        return added;
    }

    /** Records that the prompt has been shown (once-only). */
    public static void markPromptShown() {
        BuildprintConfig config = ConfigManager.get();
        // The config is saved only on the first call; later calls write nothing.
        if (!config.migrationPromptShown) {
            config.migrationPromptShown = true;
            ConfigManager.save();
        }
    }
}
