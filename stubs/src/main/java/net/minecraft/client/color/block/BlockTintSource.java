// Stand-in for the game's block tint: the colour a tinted face of a block state takes (grass, foliage, water).
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
