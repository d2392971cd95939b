/*
 * Exercises, inside the already started client, the bookkeeping around a loaded build: crediting
 * placed blocks to the printer or to the hand, turning a build's stored entities into client
 * copies and material rows and judging real entities against them, pacing clicks by server brand,
 * and the report provider's diagnostic lines. Tests register builds in SchematicManager, and the
 * @AfterEach clear empties it and BuildEntities so no build carries into the next test. Tests that
 * change world blocks or shared connection state put them back in a finally block.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.client.entities.BuildEntities;
import com.brivezo.client.entities.EntityMaterials;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.client.net.UseLimit;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.report.Reports;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Build records, build entities, click pacing and the report provider, in the started game. */
class TrackingJobsTest {
    /**
     * The one client instance; its level and connection are changed by the tests and restored by
     * them.
     */
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() {
        // Uses the other jobs test's start, so these tests run in the same game and world.
        BuildprintClientJobsTest.start();
    }

    @AfterEach
    void clear() {
        SchematicManager.clear();
        BuildEntities.clear();
    }

    @Test
    void BB_J70_placementsAreCreditedToPrinterOrHand() {
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(1, 0, 0, BlockStateRef.parse("minecraft:stone"));
        LoadedSchematic l = SchematicManager.add("Wall", s, new Placement(80, 70, 80));
        BlockPos a = new BlockPos(80, 70, 80), b = a.east();
        Main.tick(101);   // out of the 100-tick tail in which placements count as a paste's (earlier tests paste)
        try {
            // Only a is marked before its change is reported, so a counts for the printer and the
            // unmarked b for the hand, giving one of each.
            BuildRecords.byPrinter(a);
            MC.level.setBlock(a, Blocks.STONE.defaultBlockState(), 3);
            // The block is set with flag 3 (block update plus send to clients), then the change is
            // reported to DiffService directly.
            com.brivezo.schematic.compare.DiffService.onBlockChanged(MC.level, a);
            MC.level.setBlock(b, Blocks.STONE.defaultBlockState(), 3);
            com.brivezo.schematic.compare.DiffService.onBlockChanged(MC.level, b);
            assertEquals(List.of(1L, 1L), List.of(l.record().byPrinter(), l.record().byHand()));
        } finally {
            // Both spots go back to air whatever the assertion's outcome, so later tests see the
            // world as before.
            MC.level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
            MC.level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void BB_J88_BB_J89_BB_J90_aFramedItemIsAClientCopyAndMaterialRowsAndSummonedKindsArePlaced() {
        CompoundTag item = new CompoundTag();
        item.putString("id", "minecraft:stone");
        item.putInt("count", 1);
        CompoundTag frame = new CompoundTag();
        frame.putString("id", "minecraft:item_frame");
        frame.putByte("Facing", (byte) 2);
        frame.put("Item", item);
        Schematic s = new Schematic(3, 1, 3);
        // The frame sits at 1.5, 0.5, 1.5 inside the build; with the placement at 90, 70, 90 its
        // copy's x is 90 + 1.5 = 91.5, as asserted below.
        s.entities().add(new EntityData(1.5, 0.5, 1.5, 0f, 0f, frame));
        CompoundTag stand = new CompoundTag();
        stand.putString("id", "minecraft:armor_stand");
        s.entities().add(new EntityData(0.5, 0.5, 0.5, 0f, 0f, stand));
        LoadedSchematic l = SchematicManager.add("Frame", s, new Placement(90, 70, 90));

        // Targets keep the order the entities were added in: index 0 is the frame, since the
        // stand's copy would be at x 90.5.
        List<BuildEntities.Target> got = BuildEntities.of(l);
        assertEquals(2, got.size());
        assertTrue(got.get(0).entity().getId() < 0, "a client-only copy");
        assertEquals(91.5, got.get(0).entity().getX(), 1e-9);
        var rows = EntityMaterials.of(l);
        // One row per kind: the frame, the stone it holds and the stand each read 1 in the first
        // slot and 0 in the second.
        assertArrayEquals(new int[] {1, 0}, rows.get("minecraft:item_frame"));
        assertArrayEquals(new int[] {1, 0}, rows.get("minecraft:stone"));
        assertArrayEquals(new int[] {1, 0}, rows.get("minecraft:armor_stand"));
        // each kind made on its spot as /summon makes it (EntityType.create) is judged placed
        for (BuildEntities.Target t : got) {
            // Each real entity is made as /summon makes it and put on the target's spot; the frame
            // also gets a stone so its content matches the stored frame's item.
            var real = t.entity().getType().create(MC.level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            real.setPos(t.pos());
            if (real instanceof net.minecraft.world.entity.decoration.ItemFrame f) f.setItem(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STONE));
            // Added straight into the level's entity list and removed in finally, so the next
            // kind's check and later tests do not see it.
            MC.level.entities.add(real);
            try {
                assertEquals(EntityStatus.Verdict.CORRECT, EntityStatus.check(MC.level, t).verdict(), t.entity().getType().toString());
            } finally {
                MC.level.entities.remove(real);
            }
        }
    }

    @Test
    void BB_J96_fastClicksArePacedOnPaperServersOnly() {
        // Saves the integrated server and the connection's brand, since the test swaps both to act
        // as a remote server and must put them back.
        var server = MojangGame.server;
        String brand = MC.getConnection().serverBrand;
        try {
            assertTrue(!UseLimit.active(), "singleplayer");
            // With no integrated server and this brand string, pacing must turn on.
            MojangGame.server = null;
            MC.getConnection().serverBrand = "Paper";
            UseLimit.reset();
            assertTrue(UseLimit.active());
            // After eight sends there is no room for one more click; switching the brand to
            // "vanilla" with the count unchanged gives room again, so room() checks the brand on
            // each call.
            for (int i = 0; i < 8; i++) UseLimit.sent();
            assertTrue(!UseLimit.room(1));
            MC.getConnection().serverBrand = "vanilla";
            assertTrue(UseLimit.room(1));
        } finally {
            // Restores both values and resets the counter so no sends leak into other tests.
            MojangGame.server = server;
            MC.getConnection().serverBrand = brand;
            UseLimit.reset();
        }
    }

    @Test
    void BB_J114_bugReportsCarryTheDiagnosticLines() {
        // Finds the provider by its id; orElseThrow fails the test if no provider with that id is
        // registered.
        var provider = Reports.providers().stream().filter(p -> p.id().equals("buildprint")).findFirst().orElseThrow();
        assertTrue(provider.diagnostics().stream().anyMatch(line -> line.contains("BuildPrint")), provider.diagnostics().toString());
    }

    @Test
    void BB_J109_aDialogIsBoundForThisVersion() {
        assertTrue(NativeFileDialog.available());
    }
}
