package com.brivezo.client.assist;

import com.brivezo.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalShape;

/**
 * Lights a nether portal by using flint and steel on the obsidian below the desired portal block.
 */
final class PortalIgniter {
    private PortalIgniter() {}

    static boolean wants(BlockState desired) {
        return desired.getBlock() instanceof NetherPortalBlock;
    }

    static Item requiredItem(BlockState desired) {
        // AIR means no item is needed for any other state.
        return wants(desired) ? Items.FLINT_AND_STEEL : Items.AIR;
    }

    static PlaceExecutor.Result light(Minecraft mc, BlockPos pos, BlockState desired) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        if (!ConfigManager.get().assistIgnitePortals || player == null || level == null) {
            return PlaceExecutor.Result.NO_SPOT;
        }
        // Only ignite when an empty portal frame exists on the desired axis.
        Direction.Axis axis = desired.getValue(NetherPortalBlock.AXIS);
        // No empty frame on that axis means the flint and steel would light only fire, so nothing
        // is used.
        if (PortalShape.findEmptyPortalShape(level, pos, axis).isEmpty()) {
            return PlaceExecutor.Result.NO_SPOT;
        }
        BlockPos floor = obsidianBelow(level, pos);
        if (floor == null) {
            return PlaceExecutor.Result.NO_SPOT;
        }
        // Checked before anything is used, so a missing tool leaves the world untouched.
        if (!BlockAdjuster.canGetTool(player, ToolKind.FLINT_AND_STEEL)) {
            return PlaceExecutor.Result.MISSING_ITEM;
        }
        BlockAdjuster.applyTool(mc, floor, ToolKind.FLINT_AND_STEEL);
        AssistSync.schedule(mc, pos);
        // PLACED is returned as soon as the use is sent, before the portal is confirmed.
        return PlaceExecutor.Result.PLACED;
    }

    /**
     * The first non-air block up to 21 blocks below {@code pos}, if it is obsidian; otherwise
     * {@code null}.
     */
    private static BlockPos obsidianBelow(Level level, BlockPos pos) {
        // Walks down through the empty frame interior; depths 1 to 21 are checked.
        for (int depth = 1; depth <= 21; depth++) {
            BlockPos below = pos.below(depth);
            BlockState state = level.getBlockState(below);
            if (!state.isAir()) {
                // The first non-air block decides: anything other than obsidian gives null without
                // looking further down.
                return state.is(Blocks.OBSIDIAN) ? below : null;
            }
        }
        return null;
    }
}
