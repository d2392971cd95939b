/*
 * Drives the editor through chat commands in the started game and reads back the world boxes
 * submitted for one frame. A selection from 300,64,300 to 301,65,301 is made, with stone in one
 * corner. The test checks that the editor batch outlines it in the first region colour and that
 * the resize tool adds eight corner handles. It also checks that the magic batch shades only the
 * stone, and that closing the editor removes both batches. type runs a command and ticks once;
 * world posts one geometry event and pulls the batches by reflection.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorTool;
import com.brivezo.client.edit.RegionColors;
import com.telrario.common.render.WorldBoxes;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The editor's world marks in the started game, with the editor and its region made by command. */
class EditorLateJobsTest {

    static void type(String line) {
        // Offers the line to each game in turn until one accepts it, then ticks once before
        // returning.
        for (Host.Game g : Host.GAMES) if (g.command(line)) break;
        Main.tick(1);
    }

    /** One world frame, then the batch each owner shows (the GPU path's input). */
    @SuppressWarnings("unchecked")
    static Map<String, WorldBoxes.Batch> world() throws Exception {
        // Posting the event has its listeners submit their world boxes for one frame; batches then
        // fills the fresh map passed in, keyed by owner.
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        // batches is private and reached by reflection, so renaming it breaks this test at run
        // time, not at compile time.
        Method m = WorldBoxes.class.getDeclaredMethod("batches", Map.class);
        m.setAccessible(true);
        return (Map<String, WorldBoxes.Batch>) m.invoke(null, new HashMap<>());
    }

    @Test
    void BA_J60_editorRegionIsMarkedInItsColourAndTheWandFillsIt() throws Exception {
        BuildprintStartTest.started();
        Minecraft mc = Minecraft.getInstance();
        BlockPos stone = new BlockPos(300, 64, 300);
        mc.level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // Clearing first drops selections left by earlier tests, so the region made below is
        // expected to take the colour of index 0.
        type("/buildprint select clear");
        type("/buildprint editor open");
        try {
            type("/buildprint select new 300 64 300");
            type("/buildprint select pos2 301 65 301");
            EditorController.setTool(EditorTool.SELECT);
            WorldBoxes.Batch marks = world().get("buildprint:editor");
            int colour = RegionColors.forIndex(0);
            // The outline colour is compared without its alpha byte. maxY is 66 although pos2 is
            // at y 65, because the box covers whole blocks: y 64 and 65 up to the top face of 65.
            assertTrue(marks.boxes().stream().anyMatch(b -> (b.outlineArgb() & 0xFFFFFF) == colour
                    && b.box().minX == 300 && b.box().maxY == 66), marks.boxes().toString());
            EditorController.setTool(EditorTool.RESIZE);
            // The resize batch must hold exactly eight more boxes than the select batch, one per
            // corner of the region.
            assertEquals(8, world().get("buildprint:editor").boxes().size() - marks.boxes().size(), "a handle on each corner");
            EditorController.setTool(EditorTool.SELECT);
            WorldBoxes.Batch fill = null;
            // The magic batch may take some frames to appear, so queued client tasks are run up to
            // 100 times, 10 ms apart, until it shows up.
            for (int i = 0; i < 100 && fill == null; i++) {
                Thread.sleep(10);
                mc.runTasks();
                fill = world().get("buildprint:magic");
            }
            // Only the stone inside the region is filled, on the faces the camera sees, in the region's colour.
            var cell = new net.minecraft.world.phys.AABB(stone).inflate(0.02);
            // 0x50000000 ORed with the region colour gives the fill an alpha of 0x50 over the same
            // RGB as the outline.
            assertTrue(!fill.quads().isEmpty() && fill.quads().stream().allMatch(q -> q.argb() == (0x50000000 | colour)
                    && cell.contains(q.a()) && cell.contains(q.c())), fill.quads().toString());
            type("/buildprint editor close");
            Map<String, WorldBoxes.Batch> off = world();
            assertNull(off.get("buildprint:editor"));
            assertNull(off.get("buildprint:magic"));
        } finally {
            // Closing and clearing again here keeps a failed assert from leaving the editor open
            // or a selection behind for later tests.
            type("/buildprint editor close");
            type("/buildprint select clear");
            mc.level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
            Main.tick(3);
        }
    }
}
