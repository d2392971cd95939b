/*
 * Checks one-shot placement and state adjustment against the shared client from AssistMendsTest.
 * One case places stone bricks from an inventory slot onto stone and reads the block back; the
 * other counts the use clicks the client's game mode records while a repeater is stepped to a new
 * delay, and asks which door changes can be made by clicking.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class PlaceExecutorTest {

    @Test
    @DisplayName("BA-J27: one placement clicks the wanted block from the inventory into its cell")
    void placesTheWantedBlock() {
        Minecraft mc = AssistMendsTest.client();
        BlockPos pos = new BlockPos(40, 64, 40);
        mc.level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        // Two blocks south of the cell, with the stone below as the face to click.
        mc.player.setPos(40.5, 64, 38.5);
        mc.player.getInventory().setItem(3, new ItemStack(Items.STONE_BRICKS, 5));
        var server = mc.player.connection.server;
        mc.player.connection.server = null;   // as against a remote server that has not answered

        PlaceExecutor.Result r = PlaceExecutor.place(mc, AssistMendsTest.target(pos, Blocks.STONE_BRICKS.defaultBlockState(), new CompoundTag()));
        // The server is put back right after place and before the checks, so a failing check does
        // not leave it cleared for later cases.
        mc.player.connection.server = server;

        assertEquals(PlaceExecutor.Result.PLACED, r);
        assertEquals(Blocks.STONE_BRICKS.defaultBlockState(), mc.level.getBlockState(pos));
    }

    @Test
    @DisplayName("BA-J30: a placed block in the wrong state is clicked as often as its property needs; iron doors are not")
    void adjustsByClicking() {
        Minecraft mc = AssistMendsTest.client();
        BlockPos pos = new BlockPos(44, 64, 40);
        BlockState placed = Blocks.REPEATER.defaultBlockState();
        mc.level.setBlock(pos, placed, 3);
        // A default repeater has delay 1; reaching 3 takes two clicks, which the count below
        // expects.
        BlockState wanted = placed.setValue(RepeaterBlock.DELAY, 3);
        // Only actions recorded after this point are counted, since the shared game mode keeps
        // earlier ones.
        int before = mc.gameMode.actions.size();

        GenericAdjuster.adjust(mc, pos, wanted);

        assertEquals(2, mc.gameMode.actions.subList(before, mc.gameMode.actions.size()).stream()
                .filter(a -> a.equals("useItemOn " + pos.toShortString() + " up")).count());
        BlockState door = Blocks.IRON_DOOR.defaultBlockState();
        // An iron door cannot be opened by a click, so canAdjust refuses it, while the same change
        // on an oak door is allowed.
        assertFalse(GenericAdjuster.canAdjust(door, door.setValue(DoorBlock.OPEN, true)));
        assertTrue(GenericAdjuster.canAdjust(Blocks.OAK_DOOR.defaultBlockState(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, true)));
    }
}
