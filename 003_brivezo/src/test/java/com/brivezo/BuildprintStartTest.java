package com.brivezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.config.ConfigManager;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class BuildprintStartTest {

    /** BC-F1: settings of the old config/buildprint.json are the ones loaded on the first start after the move. */
    @Test
    void BC_F1_legacyConfigIsMovedBeforeItIsLoaded() throws Exception {
        Path config = BuildprintTestAccess.DIR.resolve("config");
        Files.createDirectories(config);
        Files.deleteIfExists(config.resolve("buildprint").resolve("config.json"));
        Files.writeString(config.resolve("buildprint.json"), "{\"ghostOpacity\": 40}");

        Buildprint.init();

        assertEquals(40, ConfigManager.get().ghostOpacity);
        assertTrue(Files.exists(config.resolve("buildprint").resolve("config.json")));
        assertTrue(Files.notExists(config.resolve("buildprint.json")));
    }
}
