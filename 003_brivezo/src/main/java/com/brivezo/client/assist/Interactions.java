package com.brivezo.client.assist;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Whether a right-click on a block is taken by the block itself (it opens, toggles, tunes or
 * fills), so that placing against it has to sneak.
 */
final class Interactions {

    private Interactions() {}

    /**
     * True when a use on this block is taken by it: a block that reacts to clicks, or any block
     * with a menu (containers, crafting stations).
     */
    static boolean consumesUse(Level level, BlockPos pos, BlockState state) {
        return mayConsumeUse(state.getBlock()) || state.getMenuProvider(level, pos) != null;
    }

    /**
     * Quick check by block kind alone: doors, gates, switches, diodes and other clickable blocks.
     * Iron doors and trapdoors open only by redstone.
     */
    static boolean mayConsumeUse(Block block) {
        if (block == Blocks.IRON_DOOR || block == Blocks.IRON_TRAPDOOR) return false;
        return block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock
                || block instanceof ButtonBlock || block instanceof LeverBlock || block instanceof DiodeBlock
                || block instanceof NoteBlock || block instanceof DaylightDetectorBlock
                || block instanceof CrafterBlock || block instanceof EnderChestBlock
                || block instanceof ShulkerBoxBlock || block instanceof FlowerPotBlock
                || block instanceof DecoratedPotBlock || block instanceof CampfireBlock
                || block instanceof CandleCakeBlock || block instanceof AbstractCauldronBlock
                || block instanceof SignBlock;
    }
}
