/*
 * Checks in the started game that filling a build's containers is refused outside creative. With
 * instabuild on, it must write the schematic's chest contents into the server's chest block
 * entity. When the client's block at the spot is air, it must report that there is nothing to
 * fill. The test places a chest on both the client and the integrated-server levels and registers
 * its block entity on the server, then ticks the game until the paste service is no longer busy.
 */
package com.brivezo.client.paste;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.client.ContentsJobsTest;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Paste jobs of the started game in creative. */
class PasteLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        // The test below uses mc.level, mc.player and the integrated server, which must exist
        // before it runs.
        BuildprintStartTest.started();
    }

    @Test
    void BB_J92_fillContainersWritesTheChestsContentsOnTheServer() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        BlockPos at = new BlockPos(610, 70, 610);
        LoadedSchematic l = ContentsJobsTest.chestBuild(at);
        var server = MojangGame.server.getLevel(mc.level.dimension());
        // The test builds this block entity itself and hands it to the server level, so it holds
        // the very object whose saved tag it inspects later.
        BlockEntity chest = new BlockEntity(null, at, Blocks.CHEST.defaultBlockState());
        mc.level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        server.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        server.setBlockEntity(chest);
        try {
            PasteService.fillContainers(l);
            // Outside creative the call must leave nothing running and the chest's saved tag
            // empty.
            assertTrue(!PasteService.busy() && chest.saveWithoutMetadata().isEmpty(), "refused outside creative");
            mc.player.getAbilities().instabuild = true;
            PasteService.fillContainers(l);
            // Waits at most 150 rounds of 10 ms plus one game tick, about 1.5 s, for the job to
            // finish; the assert below fails if it has not.
            for (int i = 0; i < 150 && PasteService.busy(); i++) {
                Thread.sleep(10);
                Main.tick(1);
            }
            assertTrue(chest.saveWithoutMetadata().toString().contains("minecraft:stone"), chest.saveWithoutMetadata().toString());
            // With only the client's block turned to air, fillContainers is expected to find no
            // container and leave a result saying so.
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            PasteService.fillContainers(l);
            assertTrue(String.valueOf(PasteService.lastResult()).contains("No containers to fill"));
        } finally {
            // Cleanup runs even when an assert fails, so later tests start outside creative, with
            // an empty spot and without this build loaded.
            mc.player.getAbilities().instabuild = false;
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            server.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            SchematicManager.remove(l.id());
        }
    }
}
