package com.brivezo.client.assist;

import com.brivezo.schematic.compare.CellStatus;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ordering helpers for the assist's print stream: block tiers, the order in
 * which pending cells are printed, and whether an observed cell allows the
 * next step.
 */
final class BuildOrder {
    /** Block tiers: 0 structure, 1 shell, 2 decoration. */
    static final int STRUCTURE = 0, SHELL = 1, DECORATION = 2;
    static final int HELD = 4, ITEM = 5;

    private BuildOrder() {
    }

    /**
     * Tier of a desired block: decoration blocks are tier 2, blocks with a
     * full-cube collision shape tier 0, everything else tier 1.
     */
    static int tier(BlockState desired, BlockGetter level, BlockPos pos) {
        // Decoration is checked first, so a decoration block with a full-cube collision shape is
        // still tier 2.
        if (isDecoration(desired.getBlock())) return DECORATION;
        return desired.isCollisionShapeFullBlock(level, pos) ? STRUCTURE : SHELL;
    }

    /**
     * Orders cells {x, y, z, tier, ...}: cells that would enclose the
     * player's body come last; otherwise lower y first, then tier, the
     * optional fifth and sixth entries, distance to the eye, and finally
     * x and z.
     */
    static Comparator<int[]> printOrder(double px, double eyeY, double pz, double feetY) {
        // false maps to 0 and sorts first, so every cell around the body is ordered after all
        // other cells.
        return Comparator.comparingInt((int[] c) -> hemsYouIn(c, px, pz, feetY) ? 1 : 0)
                .thenComparingInt(c -> c[1])
                .thenComparingInt(c -> c[3])
                .thenComparingInt(c -> c.length > 4 ? c[4] : 1)
                .thenComparingInt(c -> c.length > 5 ? c[5] : 0)
                .thenComparingDouble(c -> dist2(c, px, eyeY, pz))
                .thenComparingInt(c -> c[0])
                .thenComparingInt(c -> c[2]);
    }

    /**
     * The watched cell allows the next step when it is correct, extra or has
     * no status; UNKNOWN also counts when air is wanted.
     */
    static boolean observerReady(CellStatus watched, boolean wantsAir) {
        // For a cell that wants air, an unknown status is enough.
        if (wantsAir && watched == CellStatus.UNKNOWN) return true;
        return watched == null
                || watched == CellStatus.CORRECT
                || watched == CellStatus.EXTRA;
    }

    private static boolean hemsYouIn(int[] c, double px, double pz, double feetY) {
        // Example: feet at 64.2 give layers 64 and 65. Feet at 64.5 reach 66.2, so three layers,
        // 64 to 66, count.
        int feet = (int) Math.floor(feetY);
        int head = (int) Math.floor(feetY + 1.7);
        return c[1] >= feet && c[1] <= head
                && Math.abs(c[0] + 0.5 - px) < 1.5 && Math.abs(c[2] + 0.5 - pz) < 1.5;
    }

    private static double dist2(int[] c, double px, double py, double pz) {
        double dx = c[0] + 0.5 - px, dy = c[1] + 0.5 - py, dz = c[2] + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean isDecoration(Block b) {
        return b instanceof TorchBlock
                || b instanceof RedstoneTorchBlock
                || b instanceof LanternBlock
                || b instanceof EndRodBlock
                || b instanceof CandleBlock
                || b instanceof SeaPickleBlock
                || b instanceof AmethystClusterBlock
                || b instanceof PointedDripstoneBlock
                || b instanceof VegetationBlock
                || b instanceof DoublePlantBlock
                || b instanceof GrowingPlantBlock
                || b instanceof VineBlock
                || b instanceof SegmentableBlock
                || b == Blocks.REDSTONE_WIRE
                || b instanceof DiodeBlock
                || b instanceof ButtonBlock
                || b instanceof LeverBlock
                || b instanceof BasePressurePlateBlock
                || b instanceof BaseRailBlock
                || b instanceof TripWireBlock
                || b instanceof TripWireHookBlock
                || b instanceof CarpetBlock
                || b instanceof SnowLayerBlock
                || b instanceof SignBlock
                || b instanceof AbstractBannerBlock
                || b instanceof AbstractSkullBlock
                || b instanceof LadderBlock
                || b instanceof FlowerPotBlock
                || b instanceof DecoratedPotBlock
                || BuiltInRegistries.BLOCK.getKey(b).toString().equals("minecraft:shelf_mushroom");
    }
}
