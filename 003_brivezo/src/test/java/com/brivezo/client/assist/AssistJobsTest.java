/*
 * Calls the assist's helpers directly on the client's world and inventory and checks the actions
 * each one takes. The cases are bone meal for a plant the build wants tall, lighting a portal
 * frame, and topping up a container slot. They also cover re-checking a clicked cell once it
 * settles, giving up on a facing that stays wrong, sneaking only for a carried click, dropping a
 * bad look, and the debug logs. Each test starts and ends with an empty inventory and an empty
 * list of sent packets. acts() isolates the gameMode actions that one step takes, so assertions
 * see nothing from earlier steps.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.DebugFlags;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.Overlaps;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The assist's helpers as the placing jobs call them, on the client stand-in's world and inventory. */
class AssistJobsTest {
    Minecraft mc;
    Inventory inv;

    @BeforeEach
    void clean() {
        // The client comes from the shared setup of AssistMendsTest; the 36 slots are the hotbar
        // and main inventory.
        mc = AssistMendsTest.client();
        inv = mc.player.getInventory();
        for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
        // Sent packets are cleared so that tests reading the first or last packet see only their
        // own.
        mc.player.connection.sent.clear();
    }

    @AfterEach
    void empty() {
        // The same clearing runs after each test, so nothing carries into whatever runs next.
        clean();
    }

    /** The gameMode actions taken by {@code r}. */
    List<String> acts(Runnable r) {
        // Notes the size before running, then returns the actions added since; List.copyOf freezes
        // them, because subList is only a view of the growing list.
        int from = mc.gameMode.actions.size();
        r.run();
        return List.copyOf(mc.gameMode.actions.subList(from, mc.gameMode.actions.size()));
    }

    @Test
    void BA_J32_boneMealGrowsThePlantTheBuildWantsTall() {
        BlockPos pos = new BlockPos(-40, 64, 10);
        mc.level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(), 3);
        mc.level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 3);
        inv.setItem(20, new ItemStack(Items.BONE_MEAL, 4));
        // Only actions starting with use are compared, so slot selection and other steps do not
        // count; exactly one use of the bone meal on the grass's top face is expected.
        assertEquals(List.of("useItemOn " + pos.toShortString() + " up"),
                acts(() -> BoneMealSupport.afterPlace(mc, pos, Blocks.TALL_GRASS.defaultBlockState())).stream().filter(a -> a.startsWith("use")).toList());
    }

    @Test
    void BA_J33_portalIsLitOnTheFrameFloorWithFlintAndSteel() {
        BlockPos in = new BlockPos(-50, 65, 10);
        // Builds an obsidian ring 4 wide and 5 tall in the x-y plane, x from -1 to 2 and y from -1
        // to 3, leaving an inner opening of 2 by 3 air cells whose bottom row is at in.
        for (int x = -1; x <= 2; x++) for (int y = -1; y <= 3; y++) {
            boolean frame = x == -1 || x == 2 || y == -1 || y == 3;
            mc.level.setBlock(in.offset(x, y, 0), (frame ? Blocks.OBSIDIAN : Blocks.AIR).defaultBlockState(), 3);
        }
        // The portal state comes from a block made on the spot, which is enough for wants() to
        // recognise it.
        BlockState portal = new NetherPortalBlock(BlockBehaviour.Properties.of()).defaultBlockState();
        assertTrue(PortalIgniter.wants(portal));
        // Without flint and steel the lighting reports a missing item; with it in slot 3 it
        // reports placed and clicks the top face of the frame floor below in.
        assertEquals(PlaceExecutor.Result.MISSING_ITEM, PortalIgniter.light(mc, in.above(), portal));
        inv.setItem(3, new ItemStack(Items.FLINT_AND_STEEL));
        List<String> acts = acts(() -> assertEquals(PlaceExecutor.Result.PLACED, PortalIgniter.light(mc, in.above(), portal)));
        assertTrue(acts.contains("useItemOn " + in.below().toShortString() + " up"), acts.toString());
    }

    @Test
    void BA_J38_aContainerSlotIsToppedUpFromTheInventoryButNeverSwapped() {
        InventoryMenu menu = new InventoryMenu(inv);
        inv.setItem(20, new ItemStack(Items.STONE, 5));
        // Five stone in inventory slot 20 fill menu slot 1 toward five stone with 10 clicks
        // allowed. The two clicks pick up slot 20 and put into slot 1, and the result of 8 is 10
        // less those two.
        List<String> acts = acts(() -> assertEquals(8, ContainerFiller.fill(mc, mc.player, menu, 1, new ItemStack(Items.STONE, 5), 10)));
        assertEquals(List.of("click 0 20 0 PICKUP", "click 0 1 0 PICKUP"), acts);
        inv.setItem(20, new ItemStack(Items.STONE, 5));
        // With one click allowed the pickup and put-down cannot both happen, so nothing moves and
        // 1 comes back.
        assertEquals(1, ContainerFiller.fill(mc, mc.player, menu, 1, new ItemStack(Items.STONE, 5), 1), "one click left moves nothing");
        menu.getSlot(1).set(new ItemStack(Items.DIRT));
        // A slot holding dirt is left alone rather than swapped, so all 10 clicks come back.
        assertEquals(10, ContainerFiller.fill(mc, mc.player, menu, 1, new ItemStack(Items.STONE, 5), 10));
        // Empties slot 1 again so the dirt does not stay in the player's crafting grid.
        menu.getSlot(1).set(ItemStack.EMPTY);
    }

    @Test
    void BA_J43_aClickedCellIsRediffedAfterItSettlesAndAWrongFacingStopsTurning() {
        BlockPos pos = new BlockPos(-60, 64, 10);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        LoadedSchematic l = SchematicManager.add("Cell", s, new Placement(-60, 64, 10));
        try {
            mc.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            // The cell is only re-diffed once it has settled: the tick right after scheduling
            // leaves it UNKNOWN, and after three more player ticks it reads CORRECT.
            AssistSync.schedule(mc, pos);
            AssistSync.tick(mc);
            assertEquals(CellStatus.UNKNOWN, Overlaps.statusAt(l, -60, 64, 10));
            mc.player.tickCount += 3;
            AssistSync.tick(mc);
            assertEquals(CellStatus.CORRECT, Overlaps.statusAt(l, -60, 64, 10));
        } finally {
            // The build is removed in finally so its cell cannot affect the facing check below or
            // later tests.
            SchematicManager.remove(l.id());
        }
        BlockState east = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
        // The world holds the stairs facing north while east was placed for; six ticks later the
        // turn check sees the mismatch and stops allowing turns until reset().
        mc.level.setBlock(pos, east.setValue(StairBlock.FACING, Direction.NORTH), 3);
        LookTurn.placed(mc, pos, east);
        mc.player.tickCount += 6;
        LookTurn.tick(mc);
        assertFalse(LookTurn.allowed());
        LookTurn.reset();
        assertTrue(LookTurn.allowed());
    }

    @Test
    void BA_J52_aCarriedClickSneaksOnlyForTheClickAndABadLookIsNeverSent() {
        BlockHitResult hit = new BlockHitResult(new Vec3(0.5, 64, 0.5), Direction.UP, new BlockPos(0, 63, 0), false);
        CarriedClicks.place(mc, mc.player, hit);
        List<Packet<?>> sent = mc.player.connection.sent;
        // The first input packet sent sneaks and the last one releases it, and the player ends the
        // click not sneaking.
        assertTrue(((ServerboundPlayerInputPacket) sent.getFirst()).input().shift());
        assertFalse(((ServerboundPlayerInputPacket) sent.getLast()).input().shift());
        assertFalse(mc.player.isShiftKeyDown());
        sent.clear();
        // A NaN yaw is not sent at all.
        LookPackets.sendRot(mc.player, Float.NaN, 0f);
        assertTrue(sent.isEmpty());
        // An armed look sync sends nothing in the tick it was armed; once the player's tick count
        // moves on, the next tick sends a rotation packet.
        ServerLookSync.arm(mc);
        ServerLookSync.tick(mc);
        assertTrue(sent.isEmpty(), "not in the tick it was armed");
        mc.player.tickCount++;
        ServerLookSync.tick(mc);
        assertTrue(sent.getLast() instanceof ServerboundMovePlayerPacket.Rot);
    }

    @Test
    void BA_J53_printerAndFacingLogsWhenTheirFlagsAreOn() {
        BlockPos pos = new BlockPos(-70, 64, 10);
        BlockState east = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
        mc.level.setBlock(pos, east.setValue(StairBlock.FACING, Direction.NORTH), 3);
        PrintStream was = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured so the log lines can be counted; autoflush passes each line
        // through at once.
        System.setErr(new PrintStream(log, true));
        try {
            // The first call runs with both flags off and must log nothing; only the second call,
            // after they are set, may write the print line.
            PrintLog.tried(mc, pos, east, BuildAssist.Outcome.PLACED);
            DebugFlags.setLogPrinter(true);
            DebugFlags.setLogDirectionalPlacement(true);
            PrintLog.tried(mc, pos, east, BuildAssist.Outcome.PLACED);
            PlacementDebug.record(mc, pos, east, new PlacementSolver.Solution(null, 90f, 0f, true, false), true);
            mc.player.tickCount += 4;
            // The direction record is judged on a tick four player ticks later, when the world's
            // north-facing stairs are compared with the wanted east.
            PlacementDebug.tick(mc);
        } finally {
            System.setErr(was);
            // The flags are reset in finally so a failure does not leave debug logging on.
            DebugFlags.setLogPrinter(false);
            DebugFlags.setLogDirectionalPlacement(false);
        }
        String out = log.toString();
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of occurrences, which must be exactly 1.
        assertEquals(1, out.split("\\[print\\] PLACED minecraft:oak_stairs", -1).length - 1, out);
        assertTrue(out.contains("[dir] oak_stairs @" + pos.toShortString() + " want facing=east | server facing=north [MISMATCH]"), out);
    }
}
