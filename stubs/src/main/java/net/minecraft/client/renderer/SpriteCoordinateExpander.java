// Stand-in for the game's vertex sink that maps a quad's 0..1 texture coordinates into one atlas sprite.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.texture.UvMapping;

public class SpriteCoordinateExpander implements VertexConsumer {
    private final VertexConsumer delegate;
    private final UvMapping sprite;

    public SpriteCoordinateExpander(VertexConsumer delegate, UvMapping sprite) {
        this.delegate = delegate;
        this.sprite = sprite;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        delegate.setColor(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(sprite.getU(u), sprite.getV(v));
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        delegate.setLight(packedLight);
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
        delegate.setOverlay(packedOverlay);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }
}
