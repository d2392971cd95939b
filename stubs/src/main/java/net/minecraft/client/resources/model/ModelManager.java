// Stand-in for the game's model manager.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }

    private final net.minecraft.client.renderer.block.FluidStateModelSet fluidModels = new net.minecraft.client.renderer.block.FluidStateModelSet();

    public net.minecraft.client.renderer.block.FluidStateModelSet getFluidStateModelSet() { return fluidModels; }
}
