// Stand-in for the game's render state of a block being moved (by a piston).
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
    public net.minecraft.core.BlockPos blockPos = net.minecraft.core.BlockPos.ZERO;
    public net.minecraft.world.level.block.state.BlockState blockState;
}
