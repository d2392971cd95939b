// Stand-in for the game's atlas sprite: its atlas and contents.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlas;
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier atlas, SpriteContents contents) {
        this.atlas = atlas;
        this.contents = contents;
    }

    public Identifier atlasLocation() { return atlas; }

    public SpriteContents contents() { return contents; }
}
