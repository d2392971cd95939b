// Stand-in for the game's models by block state.
package net.minecraft.client.resources.model;

public class BlockStateModelSet extends net.minecraft.client.renderer.block.BlockStateModelSet {
}
