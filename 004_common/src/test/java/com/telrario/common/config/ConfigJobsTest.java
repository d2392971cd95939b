/*
 * Tests config storage: JSON loading with sanitising and saving, falling back to defaults on a
 * broken file, pack defaults and locks read from a sibling pack file, the shared integrations
 * file, and whole-file replacement on write.
 */
package com.telrario.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigJobsTest {
    /**
     * Defaults of 8, true and "fast" are what the tests compare against when a file leaves a value
     * out or cannot be read.
     */
    public static final class Values {
        int range = 8;
        boolean glow = true;
        String mode = "fast";
    }

    /**
     * A fresh directory for each test, so each test's mod.json starts apart from the others.
     */
    @TempDir
    Path dir;

    @Test
    void TR_M5_configFileLoadsSanitizesAndSaves() throws Exception {
        Path file = dir.resolve("mod.json");
        Files.writeString(file, "{\"range\": 500, \"mode\": \"slow\"}");
        // The sanitiser clamps the stored 500 down to 64. glow is absent from the file, so it
        // keeps the constructor default.
        ConfigFile<Values> config = ConfigFile.of(file, Values.class, Values::new, v -> v.range = Math.min(v.range, 64));
        assertEquals(64, config.get().range);
        assertEquals("slow", config.get().mode);
        assertTrue(config.get().glow);
        config.get().glow = false;
        // Saving and then reloading must round-trip the changed flag through the file.
        config.save();
        config.load();
        assertFalse(config.get().glow);
    }

    @Test
    void TR_M5_brokenFileGivesTheDefaults() throws Exception {
        Path file = dir.resolve("mod.json");
        // The JSON is cut off after a key. A null sanitiser is also accepted.
        Files.writeString(file, "{\"range\": ");
        assertEquals(8, ConfigFile.of(file, Values.class, Values::new, null).get().range);
    }

    @Test
    void TR_J7_packDefaultsFillUntouchedValuesAndLocksHold() throws Exception {
        Path file = dir.resolve("mod.json");
        Files.writeString(file, "{\"range\": 20}");
        // The pack file sits beside mod.json and its name is derived from it.
        Files.writeString(dir.resolve("mod.pack.json"), "{\"defaults\": {\"range\": 32, \"mode\": \"slow\"},"
                + " \"locked\": {\"glow\": false}, \"features\": {\"share\": false}, \"reason\": \"Server pack\"}");
        ConfigFile<Values> config = ConfigFile.of(file, Values.class, Values::new, null);
        Values v = config.get();
        // The player's file sets range to 20, which beats the pack default of 32. mode is absent
        // from that file, so it takes the pack's value. glow is locked to false whatever the file
        // says.
        assertEquals(20, v.range, "the player's own value stays");
        assertEquals("slow", v.mode, "an untouched value takes the pack default");
        assertFalse(v.glow, "a lock holds the value");
        // Only features listed as false are refused; an unlisted feature is allowed.
        assertFalse(config.allows("share"));
        assertTrue(config.allows("other"));
        assertEquals("Server pack", config.pack().reason());
        // readsLocked reports whether the value read by the supplier is one the pack locks.
        assertTrue(config.readsLocked(() -> v.glow));
        assertFalse(config.readsLocked(() -> v.range));
    }

    @Test
    void TR_J5_integrationSwitchIsStoredInTheSharedFile() throws Exception {
        // The switch key in the saved file is the owning mod id and the link name joined by a dot.
        Links.Link link = Links.declare("telrario_core", "telrario_testaddon", "sync", "Sync", "Keeps in step", true);
        assertTrue(Links.of("telrario_core").contains(link));
        link.set(false);
        Links.save();
        String saved = Files.readString(Platform.configDir().resolve("telrario/integrations.json"));
        assertTrue(saved.contains("\"telrario_core.sync\": false"), saved);
        assertFalse(link.on());
    }

    @Test
    void TR_J6_safeWriteReplacesTheWholeFile() throws Exception {
        Path target = dir.resolve("a/b.txt");
        SafeFiles.writeString(target, "first");
        SafeFiles.writeString(target, "second");
        assertEquals("second", Files.readString(target));
        // The parent directory was created by the first write, and after two writes it must hold
        // only the target.
        try (var s = Files.list(target.getParent())) {
            assertEquals(1, s.count(), "no part file is left behind");
        }
    }
}
