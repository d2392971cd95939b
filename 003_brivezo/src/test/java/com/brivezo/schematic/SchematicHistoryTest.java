/*
 * Checks the recent-files list and the favourites kept by SchematicHistory, using real files in a
 * temporary directory; the list is also written to the library file.
 */
package com.brivezo.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematicHistoryTest {
    @TempDir
    Path dir;

    /** BC-J17: the 24 most recent files, newest first, reopened ones moved up, gone ones left out; favourites toggle. */
    @Test
    void BC_J17_recentAndFavouriteFiles() throws Exception {
        BuildprintTestAccess.init();
        // Creates and records 25 files, b0 to b24, one more than the 24 the list keeps, so b0
        // falls off.
        for (int i = 0; i < 25; i++) SchematicHistory.recordOpened(Files.createFile(dir.resolve("b" + i + ".litematic")));
        // Reopening b3 moves it to the front without adding an entry.
        SchematicHistory.recordOpened(dir.resolve("b3.litematic"));
        Files.delete(dir.resolve("b24.litematic"));

        List<Path> recent = SchematicHistory.recentPaths();
        // 24 kept entries minus the deleted b24 leaves 23.
        assertEquals(23, recent.size());
        // Entries come back as absolute, normalized paths, so the expectation is normalized the
        // same way.
        assertEquals(dir.resolve("b3.litematic").toAbsolutePath().normalize(), recent.get(0));
        assertFalse(recent.contains(dir.resolve("b0.litematic").toAbsolutePath().normalize()));
        // toggleFavorite returns the new state: true on the first toggle, false on the second.
        assertTrue(SchematicHistory.toggleFavorite(dir.resolve("b5.litematic")));
        assertTrue(SchematicHistory.isFavorite(dir.resolve("b5.litematic")));
        assertFalse(SchematicHistory.toggleFavorite(dir.resolve("b5.litematic")));
        assertTrue(Files.readString(com.brivezo.BuildprintPaths.library()).contains("b3.litematic"));
    }
}
