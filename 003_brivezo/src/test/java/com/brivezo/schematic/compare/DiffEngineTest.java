/*
 * Runs the diff pipeline end to end against a client world built for the test. SchematicManager
 * adds a placed schematic, repeated DiffService.tick calls judge its cells into a SchematicDiff
 * held by DiffCache, and the tests then check cached verdicts after world edits, block swaps, kept
 * cells, saving on disconnect and the survival rule switch. world() installs a fresh ClientLevel
 * and LocalPlayer on the Minecraft singleton, with stone at (100,70,100) and dirt at (102,70,100).
 * A three-stone wall placed at (100,70,100) therefore sees one correct, one missing and one wrong
 * cell. Each test removes its placement so it does not linger into other tests.
 */
package com.brivezo.schematic.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class DiffEngineTest {
    /**
     * Fresh folder per test; BC_J27 uses it as the folder of the placed schematic's file.
     */
    @TempDir
    Path dir;

    private static ClientLevel world() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
        level.setBlock(new BlockPos(100, 70, 100), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(102, 70, 100), Blocks.DIRT.defaultBlockState(), 3);
        return level;
    }

    private static Schematic wall() {
        Schematic s = new Schematic(3, 1, 1);
        for (int x = 0; x < 3; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("minecraft:stone"));
        return s;
    }

    /** BC-J26: each cell of a placed build is judged against the world, and a changed block is judged again. */
    @Test
    void BC_J26_cellsAgainstTheWorld() {
        ClientLevel level = world();
        Minecraft mc = Minecraft.getInstance();
        LoadedSchematic loaded = SchematicManager.add("Wall", wall(), new Placement(100, 70, 100));

        // The assertions rely on twenty ticks finishing the scan of the three cells; BC_J28 checks
        // the same through fullyScanned.
        for (int i = 0; i < 20; i++) DiffService.tick(mc);
        SchematicDiff diff = DiffCache.get(loaded);
        assertEquals(CellStatus.CORRECT, diff.status(0, 0, 0));
        assertEquals(CellStatus.MISSING, diff.status(1, 0, 0));
        assertEquals(CellStatus.WRONG_BLOCK, diff.status(2, 0, 0));
        // Two stone are owed: one for the missing cell and one for the cell holding dirt. The
        // correct cell owes nothing.
        assertEquals(2, diff.owedFor("minecraft:stone"));

        level.setBlock(new BlockPos(101, 70, 100), Blocks.STONE.defaultBlockState(), 3);
        // onBlockChanged judges the changed position again at once, with no further ticks. The
        // middle cell turns CORRECT and the stone owed drops from 2 to 1.
        DiffService.onBlockChanged(level, new BlockPos(101, 70, 100));
        assertEquals(CellStatus.CORRECT, diff.status(1, 0, 0));
        assertEquals(1, diff.owedFor("minecraft:stone"));
        SchematicManager.remove(loaded.id());
    }

    /** BC-J27: a build's verdicts are saved on leaving the world and read back for the same placement only. */
    @Test
    void BC_J27_savedDiffIsReusedForTheSamePlacement() {
        world();
        Schematic s = wall();
        // This overload also ties the placement to a file path in the temporary folder.
        LoadedSchematic loaded = SchematicManager.add("Wall", s, new Placement(100, 70, 100), dir.resolve("wall.litematic"));
        for (int i = 0; i < 20; i++) DiffService.tick(Minecraft.getInstance());
        // Leaving the world writes the verdicts out; the steps below read them back into fresh
        // diffs.
        com.brivezo.client.BuildprintClient.onDisconnect();

        SchematicDiff again = new SchematicDiff(s, 0);
        DiffStore.load(loaded, again);
        assertEquals(CellStatus.WRONG_BLOCK, again.status(2, 0, 0));
        // missingTotal counts only the one MISSING cell, not the WRONG_BLOCK cell, unlike owedFor,
        // which counted both.
        assertEquals(1, again.missingTotal());

        // Moving the origin by one block makes the saved verdicts belong to a different placement,
        // so load leaves the cells UNKNOWN.
        loaded.placement().originX++;
        SchematicDiff moved = new SchematicDiff(s, 0);
        DiffStore.load(loaded, moved);
        assertEquals(CellStatus.UNKNOWN, moved.status(2, 0, 0));
        SchematicManager.remove(loaded.id());
    }

    /** BC-J28: the build's material list says what is required, placed and still owed. */
    @Test
    void BC_J28_materialList() {
        world();
        LoadedSchematic loaded = SchematicManager.add("Wall", wall(), new Placement(100, 70, 100));
        for (int i = 0; i < 20; i++) DiffService.tick(Minecraft.getInstance());

        MaterialList list = DiffCache.materials(loaded);
        assertEquals(3, list.requiredFor("minecraft:stone"));
        assertEquals(2, list.owedFor("minecraft:stone"));
        // One of three stone cells is correct, so completion is 1/3.
        assertEquals(1.0 / 3, list.completion(), 1e-9);
        assertEquals(true, list.fullyScanned());
        SchematicManager.remove(loaded.id());
    }

    /** BC-J37: a block swap changes what the build wants, and the world is judged against the substitute. */
    @Test
    void BC_J37_blockSwap() {
        world();
        LoadedSchematic loaded = SchematicManager.add("Wall", wall(), new Placement(100, 70, 100));
        for (int i = 0; i < 20; i++) DiffService.tick(Minecraft.getInstance());

        com.brivezo.schematic.swap.BlockSwapService.swap(loaded, "minecraft:stone", "minecraft:dirt");
        // After the swap every cell wants dirt, and the refresh judges them again: the stone at
        // x=0 becomes WRONG_BLOCK and the dirt at x=2 CORRECT.
        DiffService.refreshLoaded(loaded);
        assertEquals("minecraft:dirt", loaded.schematic().blocks().get(0, 0, 0).id());
        assertEquals(CellStatus.WRONG_BLOCK, DiffCache.get(loaded).status(0, 0, 0));
        assertEquals(CellStatus.CORRECT, DiffCache.get(loaded).status(2, 0, 0));

        com.brivezo.schematic.swap.BlockSwapService.revertAll(loaded);
        assertEquals("minecraft:stone", loaded.schematic().blocks().get(0, 0, 0).id());
        SchematicManager.remove(loaded.id());
    }

    /** BC-J38: a cell kept on the block that stands there counts as built, and releasing it judges it again. */
    @Test
    void BC_J38_keptCell() {
        world();
        LoadedSchematic loaded = SchematicManager.add("Wall", wall(), new Placement(100, 70, 100));
        for (int i = 0; i < 20; i++) DiffService.tick(Minecraft.getInstance());

        // Keeping cell (2,0,0) on the dirt standing there makes it CORRECT. The missing cell
        // beside it is unaffected.
        com.brivezo.schematic.swap.KeptCellService.keep(loaded, 2, 0, 0, BlockStateRef.parse("minecraft:dirt"));
        assertEquals(CellStatus.CORRECT, DiffCache.get(loaded).status(2, 0, 0));
        assertEquals(CellStatus.MISSING, DiffCache.get(loaded).status(1, 0, 0));
        com.brivezo.schematic.swap.KeptCellService.releaseAll(loaded);
        // Released, the cell wants stone again, so the dirt there is WRONG_BLOCK once more.
        assertEquals(CellStatus.WRONG_BLOCK, DiffCache.get(loaded).status(2, 0, 0));
        SchematicManager.remove(loaded.id());
    }

    /** BC-J36: with survival sanity on, a momentary power state is no mistake; switched off, it is a wrong state. */
    @Test
    void BC_J36_survivalSanityToleratesPower() {
        ClientLevel level = world();
        // The observer stands in its default state one block above the wall row, where the
        // one-cell schematic below is placed.
        level.setBlock(new BlockPos(100, 71, 100), Blocks.OBSERVER.defaultBlockState(), 3);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:observer[facing=south,powered=true]"));
        LoadedSchematic loaded = SchematicManager.add("Clock", s, new Placement(100, 71, 100));
        for (int i = 0; i < 20; i++) DiffService.tick(Minecraft.getInstance());
        assertEquals(CellStatus.CORRECT, DiffCache.get(loaded).status(0, 0, 0));

        com.brivezo.schematic.survival.SurvivalRules.setEnabled(false);
        try {
            // The switch takes effect on the next scan, so the test ticks again before it checks
            // for the stricter verdict.
            for (int i = 0; i < 20; i++) DiffService.tick(Minecraft.getInstance());
            assertEquals(CellStatus.WRONG_STATE, DiffCache.get(loaded).status(0, 0, 0));
        } finally {
            com.brivezo.schematic.survival.SurvivalRules.setEnabled(true);
            SchematicManager.remove(loaded.id());
        }
    }
}
