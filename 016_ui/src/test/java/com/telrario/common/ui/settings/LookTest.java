/*
 * Checks that the chosen look and accent colour are written to telrario/ui.json under the config
 * directory. It also checks that search ranking puts exact matches before prefix matches, and
 * prefix matches before substring matches.
 */
package com.telrario.common.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.platform.Platform;
import com.telrario.common.ui.SearchRank;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LookTest {
    @Test
    void UI_J18_lookAndAccentAreSavedInUiJson() throws Exception {
        Look.set(Look.TELRARIO);
        Look.setAccent(0x2F7F7A);
        String saved = Files.readString(Platform.configDir().resolve("telrario/ui.json"));
        // The look may be saved in either case. The accent is expected as a hash-prefixed hex
        // colour, compared in lower case.
        assertTrue(saved.contains("TELRARIO") || saved.contains("telrario"), saved);
        assertTrue(saved.toLowerCase().contains("#2f7f7a"), saved);
        assertEquals(Look.TELRARIO, Look.current());
        // The look goes back to MINECRAFT so that later tests start from it.
        Look.set(Look.MINECRAFT);
    }

    @Test
    void UI_J32_searchRanksExactBeforePrefixBeforeSubstring() {
        String q = SearchRank.query("Stone");
        int exact = SearchRank.score(q, "Stone", "minecraft:stone");
        int prefix = SearchRank.score(q, "Stone Bricks", "minecraft:stone_bricks");
        int inside = SearchRank.score(q, "Cobblestone", "minecraft:cobblestone");
        // Lower scores rank first. Stone is exact, Stone Bricks starts with the query, and
        // Cobblestone only contains it, while Dirt gets NONE.
        assertTrue(exact < prefix && prefix < inside, exact + " " + prefix + " " + inside);
        assertEquals(SearchRank.NONE, SearchRank.score(q, "Dirt", "minecraft:dirt"));
    }
}
