/*
 * Saves a two-block build as a .litematic file, then loads it back into a client level at a given
 * position and checks that the result is registered as a loaded build tied to that file.
 */
package com.brivezo.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class SchematicLoaderTest {
    @TempDir
    Path dir;

    /** BC-J19 then BC-J18: a build saved as .litematic loads back into the world at a position, as a loaded build. */
    @Test
    void BC_J18_J19_saveThenLoadIntoWorld() throws Exception {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        Schematic s = new Schematic(2, 1, 1);
        // Only cell 1, 0, 0 is set; cell 0, 0, 0 stays as the new schematic left it.
        s.blocks().set(1, 0, 0, BlockStateRef.parse("minecraft:stone"));
        Path file = dir.resolve("Small Hut.litematic");
        assertTrue(SchematicLoader.saveAsLitematic(s, file).isPresent());

        AtomicReference<LoadedSchematic> loaded = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, new BlockPos(10, 64, -5), loaded::set, null, true);
        // The load reports back through Minecraft's task queue, so the loop runs those tasks up to
        // 400 times, 5 ms apart.
        for (int i = 0; i < 400 && loaded.get() == null; i++) {
            Thread.sleep(5);
            mc.runTasks();
        }
        LoadedSchematic l = loaded.get();
        assertEquals("minecraft:stone", l.schematic().blocks().get(1, 0, 0).id());
        // The load position 10, 64, -5 becomes the placement origin, so originZ is -5.
        assertEquals(-5, l.placement().originZ);
        assertEquals(l, SchematicManager.get(l.id()));
        assertEquals(file, l.sourcePath());
        // Removes the build so that the registry does not carry it into later tests.
        SchematicManager.remove(l.id());
    }
}
