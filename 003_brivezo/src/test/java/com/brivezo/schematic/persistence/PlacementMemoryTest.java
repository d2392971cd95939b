/*
 * Checks two things about saved placements. First, placements stored under a server key with no
 * dimension are picked up, restored into the loaded schematics and moved under the key that adds
 * the dimension. Second, a placements file that no longer parses is set aside and read back from
 * its backup. The first test makes the client look connected to a remote server by clearing the
 * integrated server and setting the level, player and current server, then puts the server back in
 * finally.
 */
package com.brivezo.schematic.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import com.telrario.common.world.CurrentWorld;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.MojangGame;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class PlacementMemoryTest {
    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so the schematic
     * written here leaves nothing behind.
     */
    @TempDir
    Path dir;

    /** BC-J21: placements a server's build was saved under before keys named the dimension are adopted and restored. */
    @Test
    void BC_J21_legacyServerPlacementsAreRestored() throws Exception {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        // The integrated server is kept here and cleared so the world reads as multiplayer;
        // finally puts it back so later tests keep it.
        var singlePlayer = MojangGame.server;
        MojangGame.server = null;
        ClientLevel level = new ClientLevel();
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
        // This address has to agree with the old key saved below and with the key expected
        // afterwards; changing one means changing all three.
        mc.currentServer = new ServerData("Server", "play.example.net", ServerData.Type.OTHER);
        try {
            Schematic s = new Schematic(1, 1, 1);
            s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
            Path file = SchematicLoader.saveAsLitematic(s, dir.resolve("tower.litematic")).orElseThrow();
            PlacementEntry saved = new PlacementEntry();
            saved.file = file.toString();
            saved.name = "Tower";
            // originY 80 is checked after the restore, which shows the entry's own fields were
            // used and not a default placement.
            saved.originY = 80;
            // The key has no "|dimension" part. This is the older form the tick is expected to
            // adopt.
            PlacementStore.save("mp:play.example.net", List.of(saved));

            // Loading finishes off this thread, so the loop polls up to 300 times at 20 ms, about
            // six seconds, and stops once one schematic is managed; if none arrives, next() below
            // throws.
            PlacementPersistence.onClientTick();
            for (int i = 0; i < 300 && SchematicManager.count() == 0; i++) Thread.sleep(20);

            LoadedSchematic loaded = SchematicManager.all().iterator().next();
            assertEquals("Tower", loaded.displayName());
            assertEquals(80, loaded.placement().originY);
            // After adoption the old key is empty and its one entry sits under the key that names
            // the overworld.
            assertTrue(PlacementStore.load("mp:play.example.net").isEmpty());
            assertEquals("mp:play.example.net|minecraft:overworld", CurrentWorld.key());
            assertEquals(1, PlacementStore.load(CurrentWorld.key()).size());
        } finally {
            // Persistence is torn down first, while the fake server is still set, and the shared
            // game fields are reset after it.
            PlacementPersistence.onDisconnect();
            mc.currentServer = null;
            MojangGame.server = singlePlayer;
        }
    }

    /** A corrupt placements file is set aside as .broken and the builds come back from the backup the last save kept. */
    @Test
    void corruptPlacementsComeBackFromTheBackup() throws Exception {
        BuildprintTestAccess.init();
        PlacementEntry hut = new PlacementEntry();
        hut.file = "hut.litematic";
        PlacementEntry tower = new PlacementEntry();
        tower.file = "tower.litematic";
        // Two saves in a row: the second has two entries, and only hut comes back below, so the
        // backup holds the list from the save before the last.
        PlacementStore.save("sp:Backup", List.of(hut));
        PlacementStore.save("sp:Backup", List.of(hut, tower));
        Path file = PlacementStore.fileFor("sp:Backup");
        // Overwrites the main file with text that is not valid JSON.
        java.nio.file.Files.writeString(file, "{ not json");
        List<PlacementEntry> back = PlacementStore.load("sp:Backup");
        assertEquals(List.of("hut.litematic"), back.stream().map(e -> e.file).toList());
        assertTrue(java.nio.file.Files.exists(file.resolveSibling(file.getFileName() + ".broken")));
        // A second load still gives one entry, so the recovery can be repeated and keeps the
        // recovered builds.
        assertEquals(1, PlacementStore.load("sp:Backup").size());
        PlacementStore.delete("sp:Backup");
        // delete removes only the main file. The .bak and .broken siblings are removed here, and
        // Files.delete throws if either is missing, which also proves both were made.
        for (String end : new String[] {".bak", ".broken"}) java.nio.file.Files.delete(file.resolveSibling(file.getFileName() + end));
    }
}
