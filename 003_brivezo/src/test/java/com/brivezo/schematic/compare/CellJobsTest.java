/*
 * Checks the helpers that judge single cells and place builds: DiffScanner's verdict and its debug
 * switch for vanilla fast paths, LiquidCells' water rules, PendingCells' search for the nearest
 * unbuilt cell, and the geometry in PlacementTransform, FootprintTransform and Overlaps. Every
 * test runs BuildprintTestAccess.init() before it parses states or touches Blocks, either directly
 * or through wall(). The test that flips the static DebugFlags switch restores it in a finally
 * block, so tests that run after it see the default.
 */
package com.brivezo.schematic.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.DebugFlags;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import org.junit.jupiter.api.Test;

class CellJobsTest {

    /**
     * Builds a schematic 3 wide, 1 high and 1 long whose three cells along x, (0,0,0) to (2,0,0),
     * all want stone.
     */
    private static Schematic wall() {
        BuildprintTestAccess.init();
        Schematic s = new Schematic(3, 1, 1);
        for (int x = 0; x < 3; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("minecraft:stone"));
        return s;
    }

    /** BC-J5: with the vanilla fast paths a turned observer is a wrong state; switched off, states that look alike pass. */
    @Test
    void BC_J5_fastPathsSwitch() {
        BuildprintTestAccess.init();
        BlockStateRef up = BlockStateRef.parse("minecraft:observer[facing=up]");
        var world = Blocks.OBSERVER.defaultBlockState();
        // With the default flags, the observer's default state in the world differs from the
        // wanted facing=up, and that difference is a WRONG_STATE.
        assertEquals(CellStatus.WRONG_STATE, DiffScanner.verdict(up, world, Rotation.NONE, Mirror.NONE));
        // The switch is static, so the finally block below must turn it back on or every later
        // test would run with fast paths off.
        DebugFlags.setVanillaFastPaths(false);
        try {
            assertEquals(CellStatus.CORRECT, DiffScanner.verdict(up, world, Rotation.NONE, Mirror.NONE));
        } finally {
            DebugFlags.setVanillaFastPaths(true);
        }
    }

    /** BC-J31: a water source wants a source; flowing water is never owed but a block in its way is extra. */
    @Test
    void BC_J31_liquidVerdicts() {
        BuildprintTestAccess.init();
        BlockStateRef source = BlockStateRef.parse("minecraft:water[level=0]"), flow = BlockStateRef.parse("minecraft:water[level=3]");
        // level=0 counts as a source and level=3 as flowing water, which the verdicts below depend
        // on.
        assertTrue(LiquidCells.source(source) && LiquidCells.flowing(flow));
        assertEquals(CellStatus.MISSING, LiquidCells.verdict(source, Blocks.AIR.defaultBlockState()));
        assertEquals(CellStatus.CORRECT, LiquidCells.verdict(source, Blocks.WATER.defaultBlockState()));
        // null means LiquidCells gives no verdict for a wanted source with stone in the world.
        assertNull(LiquidCells.verdict(source, Blocks.STONE.defaultBlockState()));
        // Flowing water is never owed, so an empty cell stays UNKNOWN rather than MISSING, while a
        // solid block where flow is wanted is EXTRA.
        assertEquals(CellStatus.UNKNOWN, LiquidCells.verdict(flow, Blocks.AIR.defaultBlockState()));
        assertEquals(CellStatus.EXTRA, LiquidCells.verdict(flow, Blocks.STONE.defaultBlockState()));
        assertNull(LiquidCells.verdict(BlockStateRef.parse("minecraft:stone"), Blocks.AIR.defaultBlockState()));
    }

    /** BC-J32: the nearest pending cell to the player is found, skipping built ones, with its uncovered faces. */
    @Test
    void BC_J32_nearestPendingCell() {
        Schematic s = wall();
        SchematicDiff diff = new SchematicDiff(s, 0);
        // Marking the first cell CORRECT makes the scan skip it, so the nearest pending cell
        // becomes schematic x=1, which is world x=11 at origin x=10.
        diff.setStatus(0, 0, 0, CellStatus.CORRECT);
        // With 1 the result holds just one cell, the nearest.
        PendingCells near = new PendingCells(1);
        // From the point (0,64,10) the pending cell at x=11 lies 11 blocks away. That is inside
        // the last argument of 20, but outside the 5 used in the far scan below, which finds
        // nothing.
        near.scan(s, diff, PendingCells.View.of(new Placement(10, 64, 10)), 0, 64, 10, 20);
        // East and west are missing from the face mask because the wall's other cells sit on those
        // sides; the other four faces border nothing in the schematic.
        assertEquals(List.of(new PendingCells.Cell(11, 64, 10,
            PendingCells.UP | PendingCells.DOWN | PendingCells.NORTH | PendingCells.SOUTH)), near.cells());
        PendingCells far = new PendingCells(5);
        far.scan(s, diff, PendingCells.View.of(new Placement(10, 64, 10)), 0, 64, 10, 5);
        assertTrue(far.cells().isEmpty());
    }

    /** BC-J32: inside a full section, the cells beside flowing water show the face towards it. */
    @Test
    void BC_J32_cellsBesideFlowingWater() {
        BuildprintTestAccess.init();
        Schematic s = new Schematic(16, 16, 16);
        // i walks all 4096 cells of the 16 by 16 by 16 box: x is the low four bits, z the next
        // four and y the top four, so every cell is stone.
        for (int i = 0; i < 4096; i++) s.blocks().set(i & 15, i >> 8, (i >> 4) & 15, BlockStateRef.parse("minecraft:stone"));
        // The centre cell becomes flowing water, which is never owed, so each of its six stone
        // neighbours has one face towards it uncovered.
        s.blocks().set(8, 8, 8, BlockStateRef.parse("minecraft:water[level=3]"));
        PendingCells near = new PendingCells(6);
        // Scanning around the centre with room for six cells returns exactly those six water
        // neighbours; every other nearby cell is enclosed by stone.
        near.scan(s, new SchematicDiff(s, 0), PendingCells.View.of(new Placement(0, 0, 0)), 8, 8, 8, 2);
        assertEquals(6, near.cells().size());
    }

    /** BC-J33: a turn in place keeps the build's centre, cells map back through the footprint, cells outside have no status, and states turn with the build. */
    @Test
    void BC_J33_geometry() {
        LoadedSchematic loaded = new LoadedSchematic(98, "Wall", wall(), new Placement(100, 70, 100));
        // The quarter turn keeps the centre (101,100) of the wall that ran x 100 to 102 at z 100,
        // so the wall now runs along z at x=101, z 99 to 101.
        PlacementTransform.rotateInPlace(loaded, Placement.Rotation.CW_90);
        DiffScanner.WorldBounds b = DiffScanner.worldBounds(loaded);
        assertEquals(List.of(101, 99, 101, 101), List.of(b.minX(), b.minZ(), b.maxX(), b.maxZ()));
        // apply places footprint cell (2,0) of a 3 by 2 footprint under CW_270 with the flag true;
        // inverse must bring the placed coordinates back to (2,0).
        FootprintTransform.XZ placed = FootprintTransform.apply(Placement.Rotation.CW_270, true, 3, 2, 2, 0);
        assertEquals(new FootprintTransform.XZ(2, 0), FootprintTransform.inverse(Placement.Rotation.CW_270, true, 3, 2, placed.x(), placed.z()));
        // After the turn the wall covers only x=101, so (100,70,100) is outside it and statusAt
        // returns null.
        assertNull(Overlaps.statusAt(loaded, 100, 70, 100));
        var stairs = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
        assertEquals(Direction.SOUTH, PlacementTransform.turn(stairs, Rotation.CLOCKWISE_90, Mirror.NONE).getValue(StairBlock.FACING));
        // A counter-clockwise quarter turn turns a log lying along X to lie along Z.
        assertEquals(Direction.Axis.Z, PlacementTransform.turn(Blocks.OAK_LOG.defaultBlockState()
            .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), Rotation.COUNTERCLOCKWISE_90, Mirror.NONE).getValue(RotatedPillarBlock.AXIS));
    }
}
