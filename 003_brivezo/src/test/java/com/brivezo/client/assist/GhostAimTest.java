/*
 * Sets up a two-high schematic at BASE, stone under stone bricks, with the stone built and the
 * upper ghost cell still air, and aims the client at the top of that stone. Each case then drives
 * one assist entry point (right-click placing, use suppression, pick-block, keep-as-built or lever
 * in-use tracking) and reads the world, inventory or schematic state afterwards. aim() and clear()
 * work on the shared client from AssistMendsTest, so both empty the 36 inventory slots, and
 * clear() undoes the config flag, connection server, loaded schematic and hit result that aim()
 * set.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A right click or pick-block aimed at the top of a built stone, under a ghost of stone bricks. */
class GhostAimTest {
    /**
     * GHOST is the cell right above BASE, where the schematic's stone bricks belong.
     */
    static final BlockPos BASE = new BlockPos(60, 64, 60), GHOST = BASE.above();
    Minecraft mc;
    LoadedSchematic loaded;
    /**
     * The connection's server as it was before the case, put back in clear().
     */
    net.minecraft.server.network.ServerGamePacketListenerImpl server;

    @BeforeEach
    void aim() {
        Blocks.STONE.defaultBlockState(); // the game registries first, before the mod starts its workers
        mc = AssistMendsTest.client();
        server = mc.player.connection.server;
        mc.player.connection.server = null;   // as against a remote server that has not answered
        Schematic s = new Schematic(1, 2, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(0, 1, 0, BlockStateRef.parse("minecraft:stone_bricks"));
        // Placed at BASE, local cell 0,0,0 is BASE and local cell 0,1,0 is GHOST.
        loaded = SchematicManager.add("Post", s, new Placement(BASE.getX(), BASE.getY(), BASE.getZ()));
        mc.level.setBlock(BASE, Blocks.STONE.defaultBlockState(), 3);
        mc.level.setBlock(GHOST, Blocks.AIR.defaultBlockState(), 3);
        // Stands three blocks south of the post, at the same height as BASE.
        mc.player.setPos(60.5, 64, 57.5);
        // Aims at the top face of the built stone, whose air neighbour above is the ghost cell.
        mc.hitResult = new BlockHitResult(new Vec3(60.5, 65, 60.5), Direction.UP, BASE, false);
        // Slots 0 to 35 are emptied so each case sees only the items it puts in.
        for (int i = 0; i < 36; i++) mc.player.getInventory().setItem(i, ItemStack.EMPTY);
        ConfigManager.get().buildAssist = true;
    }

    @AfterEach
    void clear() {
        ConfigManager.get().buildAssist = false;
        mc.player.connection.server = server;
        SchematicManager.remove(loaded.id());
        mc.hitResult = null;
        for (int i = 0; i < 36; i++) mc.player.getInventory().setItem(i, ItemStack.EMPTY);
    }

    @Test
    void BA_J26_rightClickBuildsTheGhostAndIsLetThroughWhenOff() {
        // The bricks sit in slot 4, not necessarily the held slot, so tryPlace is expected to find
        // them in the inventory.
        mc.player.getInventory().setItem(4, new ItemStack(Items.STONE_BRICKS, 3));
        assertTrue(BuildAssist.tryPlace(mc));
        assertEquals(Blocks.STONE_BRICKS.defaultBlockState(), mc.level.getBlockState(GHOST));
        // With build assist off, tryPlace leaves the click to the game and returns false.
        ConfigManager.get().buildAssist = false;
        assertFalse(BuildAssist.tryPlace(mc));
    }

    @Test
    void BA_J28_useWithAnotherBlockIsHeldBackWhereTheGhostWantsItsOwn() {
        // Uses whichever slot is selected, so the case does not depend on a particular hotbar
        // index.
        int hand = mc.player.getInventory().getSelectedSlot();
        mc.player.getInventory().setItem(hand, new ItemStack(Items.DIRT, 3));
        // Dirt in hand against a ghost that wants stone bricks is held back as WANTS_OTHER and
        // claimsUse takes the click; with stone bricks in hand nothing is suppressed.
        assertEquals(PlaceTargeter.Suppress.WANTS_OTHER, PlaceTargeter.shouldSuppress(mc));
        assertTrue(BuildAssist.claimsUse(mc));
        mc.player.getInventory().setItem(hand, new ItemStack(Items.STONE_BRICKS, 3));
        assertEquals(null, PlaceTargeter.shouldSuppress(mc));
        // Dirt still builds toward a grass cell: it is the block grass reverts to.
        Schematic g = new Schematic(1, 1, 1);
        g.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:grass_block"));
        LoadedSchematic lawn = SchematicManager.add("Lawn", g, new Placement(62, 65, 60));
        // Stone under the grass cell gives a face to click, and the hit aims at its top like the
        // main post.
        mc.level.setBlock(new BlockPos(62, 64, 60), Blocks.STONE.defaultBlockState(), 3);
        mc.hitResult = new BlockHitResult(new Vec3(62.5, 65, 60.5), Direction.UP, new BlockPos(62, 64, 60), false);
        mc.player.getInventory().setItem(hand, new ItemStack(Items.DIRT, 3));
        assertEquals(null, PlaceTargeter.shouldSuppress(mc));
        SchematicManager.remove(lawn.id());
    }

    @Test
    void BA_J29_pickBlockPutsTheGhostsItemInHand() {
        mc.player.getInventory().setItem(0, new ItemStack(Items.DIRT));
        // Dirt sits in slot 0 and the bricks in slot 6, so picking the first filled slot would not
        // pass the check.
        mc.player.getInventory().setItem(6, new ItemStack(Items.STONE_BRICKS, 3));
        assertTrue(BuildAssist.pickBlock(mc));
        // The failure message shows the stack actually held.
        assertTrue(mc.player.getMainHandItem().is(Items.STONE_BRICKS), mc.player.getMainHandItem().toString());
    }

    @Test
    void BA_J48_keepAcceptsTheAimedWrongBlockAndReleasesIt() {
        // Dirt where the schematic wants stone makes BASE a wrong block that can be kept.
        mc.level.setBlock(BASE, Blocks.DIRT.defaultBlockState(), 3);
        mc.player.setPos(60.5, 62, 57.5); // the eye ray passes below the build
        // The first press marks local cell 0,0,0 as kept; the second press clears it again.
        KeepAsBuilt.press(mc);
        assertTrue(SchematicManager.get(loaded.id()).keptCells().has(0, 0, 0));
        KeepAsBuilt.press(mc);
        assertFalse(SchematicManager.get(loaded.id()).keptCells().has(0, 0, 0));
    }

    @Test
    void BA_J49_aUsedLeverOfTheBuildIsLeftAloneForAWhile() {
        BlockPos pos = new BlockPos(64, 64, 60);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:lever"));
        LoadedSchematic lever = SchematicManager.add("Lever", s, new Placement(64, 64, 60));
        try {
            mc.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            // A use on stone where the build wants a lever is not recorded; the same use on a
            // placed lever is.
            InUse.onUse(mc, pos);
            assertFalse(InUse.test(pos), "a block the build does not want there is not in use");
            mc.level.setBlock(pos, Blocks.LEVER.defaultBlockState(), 3);
            InUse.onUse(mc, pos);
            assertTrue(InUse.test(pos));
        } finally {
            // InUse keeps its marks across calls, so they are cleared even when a check fails.
            InUse.clear();
            SchematicManager.remove(lever.id());
        }
    }
}
