// Stand-in for the game's fluid model: still and flowing materials, tint source and render layer.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record FluidModel(Material stillMaterial, Material flowingMaterial, BlockTintSource tintSource, ChunkSectionLayer layer) {
    /** A sprite on its atlas. */
    public record Material(TextureAtlasSprite sprite) {}
}
