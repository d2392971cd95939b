// Stand-in for the game's marker of blocks that carry a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
    default net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new net.minecraft.world.level.block.entity.BlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.of(state.getBlock()), pos, state);
    }
}
