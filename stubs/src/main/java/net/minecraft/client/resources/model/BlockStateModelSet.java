// Stand-in for the game's models by block state.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet extends net.minecraft.client.renderer.block.BlockStateModelSet {
    public BlockStateModel get(BlockState state) { return BlockStateModel.EMPTY; }
}
