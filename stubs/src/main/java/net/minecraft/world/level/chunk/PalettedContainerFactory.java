// Stand-in for the game's maker of chunk-section containers numbered by the game's own block-state ids.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(Blocks.AIR.defaultBlockState(), Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY));
    }
}
