/*
 * Runs assist jobs in the started game beside a two-cell post whose stone bottom is built and
 * whose stone-brick top is still a ghost, with the player three blocks south. The cases are the
 * next-block hint and the box drawn for it, pouring water into a pit, and hanging and fixing item
 * frames. They also cover pending block predictions and the sequence clock that retires them, a
 * shaft placed bare and then cased, and the printer building once it is in reach. post() and
 * clear() set up and tear down the post around each test. A test that swaps the build stores the
 * new one in post so that clear() removes it.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The started game's player beside a post: stone built at the bottom, a stone-brick ghost on top. */
class AssistLateJobsTest {
    static final BlockPos BASE = new BlockPos(320, 64, 320), TOP = BASE.above();
    Minecraft mc;
    LoadedSchematic post;

    @BeforeEach
    void post() throws Exception {
        BuildprintStartTest.started();
        mc = Minecraft.getInstance();
        Schematic s = new Schematic(1, 2, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(0, 1, 0, BlockStateRef.parse("minecraft:stone_bricks"));
        // The schematic's y=1 cell is TOP, so the stone-brick ghost sits right above the built
        // stone.
        post = SchematicManager.add("Post", s, new Placement(BASE.getX(), BASE.getY(), BASE.getZ()));
        mc.level.setBlock(BASE, Blocks.STONE.defaultBlockState(), 3);
        mc.player.setPos(320.5, 64, 317.5);
    }

    @AfterEach
    void clear() {
        SchematicManager.remove(post.id());
        mc.level.setBlock(BASE, Blocks.AIR.defaultBlockState(), 3);
        mc.level.setBlock(TOP, Blocks.AIR.defaultBlockState(), 3);
        // Emptying the 36 main slots keeps one test's items out of the next test's hint and
        // placement.
        for (int i = 0; i < 36; i++) mc.player.getInventory().setItem(i, ItemStack.EMPTY);
        Main.tick(3); // the overlays rebuilt without the build, so the next test's first tick rebuilds them again
    }

    @Test
    void BA_J50_J59_theNextBlockIsTheGhostTheHeldItemBuildsAndIsBoxedUntilItIsBuilt() {
        // Bricks in the selected slot make the brick ghost the one the held item can build.
        mc.player.getInventory().setItem(mc.player.getInventory().getSelectedSlot(), new ItemStack(Items.STONE_BRICKS, 4));
        // Ticks at most 40 times while no hint exists, so a missing hint fails the assertion below
        // instead of looping.
        for (int i = 0; i < 40 && NextBlockPlanner.target() == null; i++) Main.tick(1);
        NextBlockPlanner.Hint hint = NextBlockPlanner.target();
        assertEquals(TOP, hint.pos());
        // The hint needs no support because the stone below it is already built.
        assertTrue(hint.icon().is(Items.STONE_BRICKS) && !hint.needsSupport(), hint.toString());
        var camera = com.telrario.common.render.WorldRender.camera().position();
        // The camera moves to the player's eye so the hint is drawn from where the player looks,
        // and goes back afterwards.
        com.telrario.common.render.WorldRender.camera().set(mc.player.getEyePosition(), 0f, 0f);
        // The first takeDrawn discards anything drawn earlier, so the second call holds only what
        // this geometry event submitted.
        net.minecraft.client.main.Host.takeDrawn();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent());
        List<String> drawn = net.minecraft.client.main.Host.takeDrawn();
        com.telrario.common.render.WorldRender.camera().set(camera, 0f, 0f);
        // The box is the TOP cell grown by 0.01 on every side, from 319.99 to 321.01 in x and z
        // and from 64.99 to 66.01 in y, drawn on top of walls; a line starting at x 320.50 is the
        // beam.
        assertTrue(drawn.stream().anyMatch(d -> d.startsWith("gizmo cuboid (319.99 64.99 319.99)-(321.01 66.01 321.01)") && d.endsWith("on top"))
                && drawn.stream().anyMatch(d -> d.startsWith("gizmo line (320.50 ")), "the hint box through walls and its beam: " + drawn);
        // Building the ghost's block ends the hint after one tick.
        mc.level.setBlock(TOP, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        Main.tick(1);
        assertNull(NextBlockPlanner.target());
    }

    @Test
    void BA_J45_waterIsPouredIntoAPitAndAPourThatDidNotLandParksTheCell() {
        BlockPos cell = new BlockPos(340, 64, 340);
        // Stone on all six sides of the cell, then air above, makes a pit open only at the top.
        for (Direction d : Direction.values()) mc.level.setBlock(cell.relative(d), Blocks.STONE.defaultBlockState(), 3);
        mc.level.setBlock(cell.above(), Blocks.AIR.defaultBlockState(), 3);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:water"));
        LoadedSchematic pool = SchematicManager.add("Pool", s, new Placement(340, 64, 340));
        // A target for the pool's single water cell, at the pit.
        var pour = new PlaceTargeter.Target(pool, cell, Blocks.WATER.defaultBlockState(), 0, 0, 0);
        ConfigManager.get().assistUseWaterBucket = true;
        // The player stands above and south of the pit with a water bucket in slot 3.
        mc.player.setPos(340.5, 65, 337.5);
        mc.player.getInventory().setItem(3, new ItemStack(Items.WATER_BUCKET));
        try {
            assertEquals(BuildAssist.Outcome.PLACED, LiquidPlacer.place(mc, pour, false));
            // The pour is a use of the main hand.
            assertEquals("useItem MAIN_HAND", mc.gameMode.actions.getLast());
            assertTrue(mc.player.getMainHandItem().is(Items.BUCKET), "the client's bucket poured (as the game predicts it)");
            // While the first pour waits to be judged, a second one is refused.
            assertEquals(BuildAssist.Outcome.NOT_YET, LiquidPlacer.place(mc, pour, false), "one pour is judged at a time");
            int misses = LiquidPlacer.misses();
            // Removing the water and advancing five player ticks lets the next tick judge the pour
            // a miss, which parks the cell so a further place is skipped.
            mc.level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3); // the water did not land
            mc.player.tickCount += 5;
            Main.tick(1);
            assertEquals(misses + 1, LiquidPlacer.misses());
            assertEquals(BuildAssist.Outcome.SKIPPED, LiquidPlacer.place(mc, pour, false));
        } finally {
            ConfigManager.get().assistUseWaterBucket = false;
            LiquidPlacer.reset();
            SchematicManager.remove(pool.id());
            // The six neighbours are cleared again, including the one above, which was already
            // air.
            for (Direction d : Direction.values()) mc.level.setBlock(cell.relative(d), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    static final BlockPos WALL = new BlockPos(350, 64, 350);

    /**
     * A build of a stone wall with an item frame (holding {@code item}, if any) hung on its south face, the wall built,
     * and the player facing it from the south; ticks until the frame's verdict is read and returns the aimed piece.
     */
    EntityPlacer.Aim frameOnWall(String item) {
        // The schematic is 1 by 1 by 2: the stone wall at z=0 and, in the z=1 cell, the frame 0.03
        // off the wall's south face, which in the world is at 350.5, 64.5, 351.03.
        Schematic s = new Schematic(1, 1, 2);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        net.minecraft.nbt.CompoundTag frame = new net.minecraft.nbt.CompoundTag();
        frame.putString("id", "minecraft:item_frame");
        // With no item, the frame entry has no Item tag and the build wants the frame empty.
        if (item != null) {
            net.minecraft.nbt.CompoundTag held = new net.minecraft.nbt.CompoundTag();
            held.putString("id", item);
            frame.put("Item", held);
        }
        s.entities().add(new com.brivezo.schematic.model.EntityData(0.5, 0.5, 1.03, 0f, 0f, frame));
        // The post build is swapped for the frame build, which is kept in post so clear() removes
        // it.
        SchematicManager.remove(post.id());
        post = SchematicManager.add("Frame", s, new Placement(350, 64, 350));
        mc.level.setBlock(WALL, Blocks.STONE.defaultBlockState(), 3);
        mc.player.setPos(350.5, 64.5, 354.5);
        // Yaw 180 faces north, so the player at z 354.5 looks at the wall's south face.
        mc.player.setYRot(180f);
        mc.player.setXRot(0f);
        // Clearing the hit result drops any block hit left over from earlier tests.
        mc.hitResult = null;
        // Ticks at most 40 times until the frame is aimed at; the aim must belong to this build.
        for (int i = 0; i < 40 && EntityPlacer.aimed(mc) == null; i++) Main.tick(1);
        EntityPlacer.Aim aim = EntityPlacer.aimed(mc);
        assertTrue(aim != null && aim.build() == post);
        return aim;
    }

    @Test
    void BA_J44_anAimedMissingFrameIsHungOnItsWallOnceTheItemIsCarried() {
        try {
            EntityPlacer.Aim aim = frameOnWall(null);
            // Without an item frame in the inventory nothing can be hung; with one, the frame is
            // hung by using it on the wall's south face.
            assertEquals(EntityPlacer.Result.MISSING_ITEM, EntityPlacer.act(mc, post, aim.checked(), false, p -> true));
            mc.player.getInventory().setItem(2, new ItemStack(Items.ITEM_FRAME));
            assertEquals(EntityPlacer.Result.ACTED, EntityPlacer.act(mc, post, aim.checked(), false, p -> true));
            assertEquals("useItemOn " + WALL.toShortString() + " south", mc.gameMode.actions.getLast());
            int acts = mc.gameMode.actions.size();
            // A third call while the hang settles still reports ACTED but adds no action.
            assertEquals(EntityPlacer.Result.ACTED, EntityPlacer.act(mc, post, aim.checked(), false, p -> true), "settling");
            assertEquals(acts, mc.gameMode.actions.size());
        } finally {
            EntityPlacer.reset();
            mc.level.setBlock(WALL, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void BA_J44_aHungFrameWithTheWrongItemIsTakenDownOnlyWhenAllowedAndAnEmptyOneIsFilled() {
        // A real frame holding dirt already hangs at the spot where the build wants one holding
        // stone.
        net.minecraft.world.entity.decoration.ItemFrame real = new net.minecraft.world.entity.decoration.ItemFrame(
                net.minecraft.world.entity.EntityType.ITEM_FRAME, mc.level);
        real.setPos(350.5, 64.5, 351.03);
        real.setItem(new ItemStack(Items.DIRT));
        mc.level.entities.add(real);
        try {
            EntityPlacer.Aim aim = frameOnWall("minecraft:stone");
            assertEquals(com.brivezo.client.entities.EntityStatus.Verdict.WRONG, aim.checked().verdict());
            // The wrong frame is attacked only when the fourth argument allows removal.
            assertEquals(EntityPlacer.Result.NOTHING, EntityPlacer.act(mc, post, aim.checked(), false, p -> true));
            assertEquals(EntityPlacer.Result.ACTED, EntityPlacer.act(mc, post, aim.checked(), true, p -> true));
            assertEquals("attack minecraft:item_frame", mc.gameMode.actions.getLast());
            // After reset, the emptied frame is filled by interacting with it while stone is
            // carried.
            EntityPlacer.reset();
            real.setItem(ItemStack.EMPTY);
            mc.player.getInventory().setItem(4, new ItemStack(Items.STONE));
            assertEquals(EntityPlacer.Result.ACTED, EntityPlacer.act(mc, post, aim.checked(), false, p -> true));
            assertEquals("interact minecraft:item_frame", mc.gameMode.actions.getLast());
        } finally {
            // The real frame is taken out of the level's entity list so later tests do not aim at
            // it.
            mc.level.entities.remove(real);
            EntityPlacer.reset();
            mc.level.setBlock(WALL, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** BA-J42: a place the server has not answered is pending (also beside it) until, unanswered, it is retired after the timeout. */
    @Test
    void BA_J42_anUnansweredPlaceIsPendingUntilRetired() throws Exception {
        // World is loaded again through the mixin class loader so pending() runs against the game
        // classes with the accessors applied. It is called by reflection because that copy of the
        // class is not the test's own.
        ClassLoader knot = net.fabricmc.loader.impl.launch.knot.KnotClassLoader.get("buildprint.mixins.json");
        java.lang.reflect.Method pending = Class.forName(World.class.getName(), true, knot).getDeclaredMethod("pending");
        pending.setAccessible(true);
        // The six values are: BASE pending, a neighbour of TOP pending, the number of heard calls
        // until something expires, BASE among the dropped, BASE pending afterwards, and the
        // pending count afterwards.
        assertEquals("true true 61 true false 0", pending.invoke(null));
    }

    /** The game as the mixin loader defines it, with its accessors applied. */
    static final class World {
        static String pending() {
            net.minecraft.client.multiplayer.ClientLevel level = new net.minecraft.client.multiplayer.ClientLevel();
            var handler = level.getBlockStatePredictionHandler();
            // Opening and closing a prediction, then keeping BASE's server state of air, leaves
            // BASE with a prediction the server has not answered.
            handler.startPredicting().close();
            handler.retainKnownServerState(BASE.asLong(), Blocks.AIR.defaultBlockState());
            // TOP is checked for pending neighbours, which finds BASE below it.
            String seen = PendingBlocks.isPending(level, BASE) + " " + PendingBlocks.anyNeighbourPending(level, TOP);
            int calls = 0;
            it.unimi.dsi.fastutil.longs.LongSet dropped;
            do {
                com.brivezo.client.net.ServerLag.heard();
                calls++;
            } while ((dropped = PendingBlocks.expireStale(level)).isEmpty() && calls < 100);
            return seen + " " + calls + " " + dropped.contains(BASE.asLong()) + " " + PendingBlocks.isPending(level, BASE) + " " + PendingBlocks.count(level);
        }
    }

    /** The retire clock gives the sequence the server had reached by a tick. */
    @Test
    void BA_J42_theRetireClockGivesTheSequenceTheServerReachedByATick() {
        // A clock holding up to 3 samples of tick and sequence; before any sample, reachedBy gives
        // -1.
        SequenceClock clock = new SequenceClock(3);
        assertEquals(-1, clock.reachedBy(5));
        clock.record(10, 1);
        clock.record(11, 4);
        clock.record(12, 7);
        // reachedBy gives the sequence of the latest sample at or before the tick: none at 9,
        // sequence 4 at tick 11, and the last sequence 7 for any later tick.
        assertEquals(-1, clock.reachedBy(9));
        assertEquals(4, clock.reachedBy(11));
        assertEquals(7, clock.reachedBy(99));
        // A fourth sample overwrites the one for tick 10, so nothing is known at 10 any more.
        clock.record(13, 9);
        assertEquals(-1, clock.reachedBy(10), "the oldest sample is written over");
        // The ring now holds tick 12 and tick 13 twice; at tick 13 the later of the two, sequence
        // 10, wins.
        clock.record(13, 10);
        assertEquals(10, clock.reachedBy(13), "of two samples of one tick the later one counts");
    }

    /** A block of a mod, registered by its id, with an axis. */
    static Block axial(String id) {
        // Registers the block under its id, so lookups by id find it, with an axis property in its
        // states.
        return Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
                b.add(BlockStateProperties.AXIS);
            }
        });
    }

    @Test
    void BA_J36_anEncasedShaftIsPlacedAsABareShaftThenCased() {
        Block shaft = axial("create:shaft"), encased = axial("create:andesite_encased_shaft");
        Item casing = Registry.register(BuiltInRegistries.ITEM, "create:andesite_casing", new Item(new Item.Properties()));
        BlockState want = encased.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
        // Without the casing item in the inventory no base block is offered; with it, the base is
        // the bare shaft keeping the Z axis.
        assertNull(CreateBuilds.baseFor(mc.player, want), "no casing to finish it with");
        mc.player.getInventory().setItem(5, new ItemStack(casing, 2));
        BlockState base = CreateBuilds.baseFor(mc.player, want);
        assertEquals(shaft.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Z), base);
        // The bare shaft is set at TOP as if placed, and afterPlace must then use an item on TOP
        // to case it.
        mc.level.setBlock(TOP, base, 3);
        int from = mc.gameMode.actions.size();
        CreateBuilds.afterPlace(mc, new PlaceTargeter.Target(post, TOP, want, 0, 1, 0), want);
        assertTrue(mc.gameMode.actions.subList(from, mc.gameMode.actions.size()).stream()
                .anyMatch(a -> a.startsWith("useItemOn " + TOP.toShortString())), mc.gameMode.actions.toString());
    }

    @Test
    void BA_J40_theOnPrinterBuildsTheGhostOnceThePlayerIsInReach() {
        mc.player.getInventory().setItem(6, new ItemStack(Items.STONE_BRICKS, 4));
        // The mouse state is saved and grabbed and any screen is closed, so the printer runs as in
        // play; the mouse and server go back in finally.
        boolean grabbed = mc.mouseHandler.mouseGrabbed;
        mc.mouseHandler.mouseGrabbed = true;
        com.telrario.common.ui.Screens.open(null);
        ConfigManager.get().printerMode = true;
        var server = mc.player.connection.server;
        mc.player.connection.server = null;   // as against a remote server that has not answered (the integrated one's player is elsewhere)
        try {
            // At z 300.5 the player is about 20 blocks from the post, out of reach, so five ticks
            // must leave TOP empty.
            mc.player.setPos(320.5, 64, 300.5);
            for (int i = 0; i < 5; i++) {
                // The player's tick count is advanced by hand beside each game tick so throttles
                // counted in player ticks move on.
                mc.player.tickCount++;
                Main.tick(1);
            }
            assertTrue(mc.level.getBlockState(TOP).isAir(), "out of reach");
            mc.player.setPos(320.5, 64, 317.5);
            // Back beside the post, the printer gets up to 20 ticks to place; its last action must
            // be the click on BASE's top face.
            for (int i = 0; i < 20 && mc.level.getBlockState(TOP).isAir(); i++) {
                mc.player.tickCount++;
                Main.tick(1);
            }
            assertEquals("useItemOn " + BASE.toShortString() + " up", mc.gameMode.actions.getLast());
            assertTrue(mc.level.getBlockState(TOP).is(Blocks.STONE_BRICKS));
        } finally {
            ConfigManager.get().printerMode = false;
            mc.mouseHandler.mouseGrabbed = grabbed;
            mc.player.connection.server = server;
        }
    }
}
