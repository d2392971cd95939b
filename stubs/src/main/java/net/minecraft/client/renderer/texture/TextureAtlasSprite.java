// Stand-in for the game's atlas sprite: its atlas and contents.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite implements UvMapping {
    private final Identifier atlas;
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier atlas, SpriteContents contents) {
        this.atlas = atlas;
        this.contents = contents;
    }

    public Identifier atlasLocation() { return atlas; }

    public SpriteContents contents() { return contents; }

    /** The atlas U at a fraction (0..1) across this sprite; the stand-in's sprites each fill their own texture. */
    @Override
    public float getU(float fraction) { return fraction; }

    @Override
    public float getV(float fraction) { return fraction; }
}
