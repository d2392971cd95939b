/*
 * Tests MigrationManager, which counts and imports Litematica placement files into PlacementStore.
 * The first test writes a per-dimension data file under a world folder in
 * BuildprintTestAccess.DIR, checks the count, imports twice and loads the saved entries by world
 * name. The second test adds a file under Platform.configDir() and expects the count of available
 * placements to rise by one.
 */
package com.brivezo.schematic.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.persistence.PlacementEntry;
import com.brivezo.schematic.persistence.PlacementStore;
import com.telrario.common.platform.Platform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class MigrationTest {

    /** BC-J23: Litematica placements are imported once under their world's name, then adopted from there. */
    @Test
    void BC_J23_importLitematicaPlacements() throws Exception {
        BuildprintTestAccess.init();
        Path world = BuildprintTestAccess.DIR.resolve("litematica").resolve("Castle World");
        Files.createDirectories(world);
        // The dimension comes from the file name, and the two entries use two position shapes: a
        // pos array and an origin object.
        Files.writeString(world.resolve("data_dim_minecraft_the_nether.json"), """
            {"placements":[{"schematic":"/s/tower.litematic","pos":[1,64,-3],"rotation":"CLOCKWISE_90"},
                           {"schematic":"/s/wall.litematic","origin":{"x":5,"y":70,"z":5},"enabled":false}]}""");

        assertEquals(2, MigrationManager.countAvailable());
        // The second run returns 0 because both entries were already imported.
        assertEquals(2, MigrationManager.runImport());
        assertEquals(0, MigrationManager.runImport());

        List<PlacementEntry> saved = PlacementStore.load("Castle World");
        assertEquals(2, saved.size());
        PlacementEntry tower = saved.get(0);
        assertEquals("/s/tower.litematic", tower.file);
        // minecraft:the_nether is taken from the data_dim_ part of the file name.
        assertEquals("minecraft:the_nether", tower.dimension);
        assertEquals(-3, tower.originZ);
        // CLOCKWISE_90 is saved under the mod's own rotation name CW_90.
        assertEquals("CW_90", tower.rotation);
    }

    /** BC-J23: the config folder's litematica folder, also reached through the game folder, is read once. */
    @Test
    void BC_J23_configFolderIsReadOnce() throws Exception {
        BuildprintTestAccess.init();
        // Counting before and after keeps the check independent of whatever the shared folders
        // already hold.
        int before = MigrationManager.countAvailable();
        Path world = Platform.configDir().resolve("litematica").resolve("Lake");
        Files.createDirectories(world);
        Path file = Files.writeString(world.resolve("data_dim_minecraft_overworld.json"),
            "{\"placements\":[{\"schematic\":\"/s/dock.litematic\",\"pos\":[0,64,0]}]}");
        try {
            assertEquals(before + 1, MigrationManager.countAvailable());
        } finally {
            // Deleting in finally keeps this file out of later counts.
            Files.delete(file);
        }
    }
}
