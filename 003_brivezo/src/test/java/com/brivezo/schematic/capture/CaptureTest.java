/*
 * Captures two boxes of a client level over several ticks with CaptureJob, then writes both
 * regions into one .litematic and reads it back as a single schematic. Region offsets are measured
 * from the smallest corner of all boxes, and the test checks that blocks land where those offsets
 * put them.
 */
package com.brivezo.schematic.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class CaptureTest {
    @TempDir
    Path dir;

    /** BC-J45 then BC-J7: two boxes of the world are captured over ticks and saved as one .litematic with two regions. */
    @Test
    void BC_J45_captureTwoBoxesAndSaveThem() throws Exception {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.level = level;
        level.setBlock(new BlockPos(-1, 64, 15), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(0, 65, 16), Blocks.GLASS.defaultBlockState(), 3);
        level.setBlock(new BlockPos(40, 70, 40), Blocks.DIRT.defaultBlockState(), 3);
        SelectionSet set = new SelectionSet();
        // The first box runs from -1, 64, 15 to 0, 65, 16, which is 2 by 2 by 2 and holds the
        // stone and the glass. The second is the single dirt block.
        set.add(new RegionSelection(new BlockPos(-1, 64, 15), new BlockPos(0, 65, 16)));
        set.add(new RegionSelection(new BlockPos(40, 70, 40), new BlockPos(40, 70, 40)));

        AtomicReference<SelectionCapture.Result> result = new AtomicReference<>();
        CaptureJob.start(mc, set, null, level, null, Map.of(), true, SaveOptions.DEFAULT, null, result::set);
        // Runs the capture step and the queued main-thread tasks up to 500 times, 5 ms apart,
        // until the callback delivers a result.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            CaptureJob.tick();
            mc.runTasks();
            Thread.sleep(5);
        }
        SelectionCapture.Result cap = result.get();
        assertTrue(cap.complete());
        assertEquals(2, cap.regions().size());
        Schematic first = cap.regions().get(0).box();
        // The stone sits at the box's smallest corner, so it is at 0, 0, 0; the glass one step
        // further on every axis is at 1, 1, 1.
        assertEquals("minecraft:stone", first.blocks().get(0, 0, 0).id());
        assertEquals("minecraft:glass", first.blocks().get(1, 1, 1).id());
        // The second box starts at x 40, and 40 minus -1 gives an offset of 41.
        assertEquals(41, cap.regions().get(1).offX());

        Path file = dir.resolve("two.litematic");
        try (OutputStream out = Files.newOutputStream(file)) {
            // The enclosing size covers x -1 to 40, y 64 to 70 and z 15 to 40, which is 42 by 7 by
            // 26.
            new LitematicaFormat().writeRegions(new Schematic(42, 7, 26), cap.regions(), out);
        }
        Schematic back = SchematicFormatRegistry.read(file);
        // Dirt from 40, 70, 40 comes back at 41, 6, 25, its distance from the corner -1, 64, 15.
        assertEquals("minecraft:dirt", back.blocks().get(41, 6, 25).id());
        assertEquals("minecraft:glass", back.blocks().get(1, 1, 1).id());
    }
}
