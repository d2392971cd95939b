// Stand-in for the game's atlas table: the GUI sprites (textures/gui/sprites) and the block atlas (textures/block).
package net.minecraft.client.resources.model;

import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = Map.of(
        AtlasIds.GUI, new TextureAtlas(AtlasIds.GUI, "gui/sprites"),
        AtlasIds.BLOCKS, new TextureAtlas(AtlasIds.BLOCKS, "block"));

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }
}
