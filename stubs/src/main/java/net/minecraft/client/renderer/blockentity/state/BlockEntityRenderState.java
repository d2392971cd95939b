// Stand-in for the game's extracted block-entity render state.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public net.minecraft.world.level.block.entity.BlockEntityType<?> blockEntityType;
    public int lightCoords;
}
