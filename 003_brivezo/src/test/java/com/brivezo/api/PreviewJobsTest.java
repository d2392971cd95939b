/*
 * Exercises the API for other mods' blueprints, previews and world captures while the client is
 * connected to a made-up server. join replaces the client level, player and server entry, then
 * lets placement persistence finish restoring; leave reports the disconnect and clears the server
 * entry. Through ExtendWith, KeepsGame keeps the game's own objects before these tests and puts
 * them back afterwards, because join overwrites them. Each test joins first and leaves last.
 */
package com.brivezo.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brivezo.BuildprintTestAccess;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.Test;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class PreviewJobsTest {
    /** A player on a server whose saved placements are restored, as the tick does on joining. */
    static void join() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        // A fresh level, player and server entry are built on each call, so blocks set by one test
        // do not carry into the next; the integrated server is cleared.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        mc.currentServer = new net.minecraft.client.multiplayer.ServerData("S", "preview.example.net", net.minecraft.client.multiplayer.ServerData.Type.OTHER);
        net.minecraft.client.main.MojangGame.server = null;
        // Restoring saved placements can take several ticks; up to 20 are run, stopping as soon as
        // isRestoring turns false.
        for (int i = 0; i < 20 && com.brivezo.schematic.persistence.PlacementPersistence.isRestoring(); i++)
            com.brivezo.schematic.persistence.PlacementPersistence.onClientTick();
    }

    static void leave() {
        // Persistence hears of the disconnect while the server entry is still set, and only then
        // is the entry cleared.
        com.brivezo.schematic.persistence.PlacementPersistence.onDisconnect();
        Minecraft.getInstance().currentServer = null;
    }

    /** BC-J64: a mod's block edits merge into its blueprint, answer what stood before, and are written as a .litematic. */
    @Test
    void BC_J64_blueprintEditsAreMergedAndWritten() throws Exception {
        join();
        // An owner name with a space and "!" is refused: set answers null instead of an array.
        assertEquals(null, BuildprintBlueprints.set("Bad Owner!", "x", new int[] {0, 64, 0}, new String[] {"minecraft:stone"}));
        // set takes flat x, y, z triples, one per block id; two positions give a before array of
        // length 2.
        String[] before = BuildprintBlueprints.set("mapmod", "Base", new int[] {0, 64, 0, 1, 64, 0}, new String[] {"minecraft:stone", "minecraft:glass"});
        assertEquals(2, before.length);
        // Setting 0,64,0 again answers stone, which the previous call put there, and the count
        // stays 2 because the position is merged, not added.
        assertArrayEquals(new String[] {"minecraft:stone"}, BuildprintBlueprints.set("mapmod", "Base", new int[] {0, 64, 0}, new String[] {"minecraft:dirt"}));
        assertEquals(2, BuildprintBlueprints.blockCount("mapmod"));
        // flush writes the blueprint to a .litematic under the owner's folder in the library; the
        // walk takes the first such file it finds.
        BuildprintBlueprints.flush();
        java.nio.file.Path file;
        try (var files = java.nio.file.Files.walk(com.brivezo.schematic.SchematicLibrary.rootDir().resolve("mapmod"))) {
            file = files.filter(f -> f.toString().endsWith(".litematic")).findFirst().orElseThrow();
        }
        // Cell 0,0,0 of the written file holds the block at 0,64,0, now dirt after the second set.
        assertEquals("minecraft:dirt", com.brivezo.schematic.format.SchematicFormatRegistry.read(file).blocks().get(0, 0, 0).id());
        // Every loaded schematic is removed so later tests start with none.
        for (var l : com.brivezo.schematic.SchematicManager.snapshot()) com.brivezo.schematic.SchematicManager.remove(l.id());
        leave();
    }

    /** BC-J70 and BC-J69: a mod's preview is placed from a map, seen by placement listeners, turned, and only its owner discards it. */
    @Test
    void BC_J69_J70_previewFromAMapIsListedAndDiscarded() {
        join();
        List<String> events = new ArrayList<>();
        // A tick before listening sends out any pending placement changes, so the watcher hears
        // only this test's events.
        BuildprintPlacements.onClientTick();
        BuildprintPlacements.listen("watcher", (event, id) -> events.add(event + id));

        // A 2x1x1 map: blocks holds one palette index per cell, so the first cell is stone and the
        // second air.
        Map<String, Object> data = Map.of("size", new int[] {2, 1, 1},
            "palette", new String[] {"minecraft:air", "minecraft:stone"}, "blocks", new int[] {1, 0});
        // A 45 degree turn is refused with -1, as is a size with a single value; the 90 degree
        // create below is accepted.
        assertEquals(-1, BuildprintPreviews.create("minimap", data, 0, 64, 0, 45, false));
        assertEquals(-1, BuildprintPreviews.create("minimap", Map.of("size", new int[] {1}), 0, 64, 0, 0, false));
        int id = BuildprintPreviews.create("minimap", data, 10, 64, 10, 90, false);
        assertEquals("minimap", BuildprintPreviews.owner(id));
        assertArrayEquals(new int[] {id}, BuildprintPreviews.ids("minimap"));
        // After the 90 degree turn about the origin 10,64,10 the stone cell is still at the
        // origin, and 11,64,10 expects nothing.
        assertEquals("minecraft:stone", BuildprintPlacements.expectedIn(id, 10, 64, 10));
        assertEquals(null, BuildprintPlacements.expectedIn(id, 11, 64, 10));
        // This tick reports the new preview to the listeners as "added".
        BuildprintPlacements.onClientTick();

        // A different owner cannot discard the preview; discard answers false.
        assertFalse(BuildprintPreviews.discard("other", id));
        BuildprintPreviews.discard("minimap", id);
        BuildprintPlacements.onClientTick();
        BuildprintPlacements.unlisten("watcher");
        leave();
        // The exact list shows each change reported once, with the id appended to the event name.
        assertEquals(List.of("added" + id, "removed" + id), events);
    }

    /** BC-J73: another mod captures boxes of the world into a map with its origin; an oversized box answers null at once. */
    @Test
    void BC_J73_captureBoxesToAMap() throws Exception {
        join();
        Minecraft.getInstance().level.setBlock(new net.minecraft.core.BlockPos(300, 64, 300), net.minecraft.world.level.block.Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        List<Map<String, Object>> got = new ArrayList<>();
        // The malformed owner is refused at once and nothing is added to got.
        assertEquals(false, BuildprintSelection.captureBoxes("Bad Owner!", new int[] {300, 64, 300, 301, 64, 300}, got::add));
        // The huge box is accepted as a call, answering true, but its callback receives null
        // immediately, which becomes got's first entry.
        assertEquals(true, BuildprintSelection.captureBoxes("mapmod", new int[] {0, 0, 0, 9000, 200, 9000}, got::add));
        assertEquals(null, got.get(0));
        // This box, 300 to 301 along x, is small enough to be captured in the background.
        BuildprintSelection.captureBoxes("mapmod", new int[] {300, 64, 300, 301, 64, 300}, got::add);
        // CaptureJob.tick advances the capture and runTasks runs work queued for the client; up to
        // 500 rounds of 5 ms until the second map arrives.
        for (int i = 0; i < 500 && got.size() < 2; i++) {
            com.brivezo.schematic.capture.CaptureJob.tick();
            Minecraft.getInstance().runTasks();
            Thread.sleep(5);
        }
        Map<String, Object> map = got.get(1);
        // origin is the box's low corner, so cell 0,0,0 of the map holds the diamond block set
        // earlier.
        assertArrayEquals(new int[] {300, 64, 300}, (int[]) map.get("origin"));
        assertEquals("minecraft:diamond_block", BlueprintMaps.fromMap(map).blocks().get(0, 0, 0).id());
        leave();
    }
}
