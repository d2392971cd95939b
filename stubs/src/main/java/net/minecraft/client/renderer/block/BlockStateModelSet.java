// Stand-in for the game's models by block state (26.2 package); the stand-in has no model files, so each is empty.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    public BlockStateModel get(BlockState state) { return BlockStateModel.EMPTY; }
}
