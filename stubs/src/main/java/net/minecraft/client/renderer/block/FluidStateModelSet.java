// Stand-in for the game's fluid models: water and lava draw with their still and flowing sprites, water translucent and tinted.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    private static final Identifier BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    public FluidModel get(FluidState fluid) {
        String name = net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid.getType()).getPath().replace("flowing_", "");
        boolean water = name.contains("water");
        // Water's tint is one fixed colour everywhere, where the game takes it from the biome.
        return new FluidModel(material("block/" + name + "_still"), material("block/" + name + "_flow"),
            water ? state -> 0x3F76E4 : null, water ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.SOLID);
    }

    private static FluidModel.Material material(String path) {
        return new FluidModel.Material(new TextureAtlasSprite(BLOCKS, new SpriteContents(Identifier.withDefaultNamespace(path), 16, 16)));
    }
}
