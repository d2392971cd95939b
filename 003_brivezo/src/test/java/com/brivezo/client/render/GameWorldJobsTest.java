package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** BuildPrint's jobs on blocks the game's own commands put in the started world (/fill, /setblock on the integrated server). */
class GameWorldJobsTest {
    @BeforeAll
    static void start() throws Exception {
        BuildprintStartTest.started();
    }

    static void type(String line) {
        for (Host.Game g : Host.GAMES) if (g.command(line)) break;
        Main.tick(1);
    }

    /** A tower at x 60-62, z 60: stone, oak planks and cobblestone in three rows on the ground. */
    static void tower() {
        type("/fill 60 -60 60 62 -60 60 stone");
        type("/fill 60 -59 60 62 -59 60 oak_planks");
        type("/fill 60 -58 60 62 -58 60 cobblestone");
    }

    /** BC-J45 (BC-J20): a selection over blocks the commands placed is captured and saved with every one of them. */
    @Test
    void BC_J45_captureHoldsTheBlocksTheCommandsPlaced() throws Exception {
        tower();
        Path file = SchematicLibrary.rootDir().resolve("gw_tower.litematic");
        Files.deleteIfExists(file);
        type("/buildprint select new 60 -60 60");
        type("/buildprint select pos2 62 -58 60");
        type("/buildprint select save gw_tower");
        for (int i = 0; i < 200 && !Files.exists(file); i++) {
            Thread.sleep(20);
            Main.tick(1);
        }
        type("/buildprint select clear");
        Schematic s = SchematicFormatRegistry.read(file);
        Set<String> kinds = new TreeSet<>();
        for (int x = 0; x < s.width(); x++) for (int y = 0; y < s.height(); y++) kinds.add(s.blocks().get(x, y, 0).id());
        assertEquals(9, s.blocks().blockCount());
        assertEquals(Set.of("minecraft:cobblestone", "minecraft:oak_planks", "minecraft:stone"), kinds);
    }

    /** BC-J26: after /setblock the build's cells read CORRECT, WRONG and EXTRA against the world. */
    @Test
    void BC_J26_cellsFollowTheBlocksSetByCommand() {
        Schematic s = new Schematic(3, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(1, 0, 0, BlockStateRef.parse("minecraft:oak_planks"));
        LoadedSchematic build = SchematicManager.add("Cells", s, new Placement(70, -60, 70));
        try {
            type("/setblock 70 -60 70 stone");
            type("/setblock 71 -60 70 glass");
            type("/setblock 72 -60 70 bricks");
            Minecraft mc = Minecraft.getInstance();
            for (int x = 70; x <= 72; x++) DiffService.onBlockChanged(mc.level, new BlockPos(x, -60, 70));   // as the block-change mixin does
            for (int i = 0; i < 40 && DiffCache.get(build).status(2, 0, 0) != CellStatus.EXTRA; i++) Main.tick(1);
            assertEquals(List.of(CellStatus.CORRECT, CellStatus.WRONG_BLOCK, CellStatus.EXTRA),
                List.of(DiffCache.get(build).status(0, 0, 0), DiffCache.get(build).status(1, 0, 0), DiffCache.get(build).status(2, 0, 0)));
        } finally {
            SchematicManager.remove(build.id());
            type("/fill 70 -60 70 72 -60 70 grass_block");
        }
    }

    /** BA-J8: gathering lists a row for each of the build's three kinds of blocks, none dropped for want of an item. */
    @Test
    void BA_J8_gatheringHasARowForEachKindOfBlock() {
        Schematic s = new Schematic(1, 3, 1);
        for (String[] row : new String[][] {{"0", "minecraft:stone"}, {"1", "minecraft:oak_planks"}, {"2", "minecraft:cobblestone"}}) {
            s.blocks().set(0, Integer.parseInt(row[0]), 0, BlockStateRef.parse(row[1]));
        }
        LoadedSchematic build = SchematicManager.add("Tower", s, new Placement(80, -60, 80));
        Minecraft mc = Minecraft.getInstance();
        type("/clear");
        type("/tp @s 80.5 -60 80.5");
        com.brivezo.client.BuildprintClient.toggleGathering();
        try {
            for (int i = 0; i < 10; i++) com.brivezo.client.materials.Gathering.tick(mc);   // a pass runs every 10th tick
            List<String> rows = OverlayJobsTest.hud(GatherHud::render);
            assertEquals(4, rows.size(), rows.toString());
        } finally {
            com.brivezo.client.BuildprintClient.toggleGathering();
            SchematicManager.remove(build.id());
            mc.player.getInventory().setItem(0, ItemStack.EMPTY);
        }
    }
}
