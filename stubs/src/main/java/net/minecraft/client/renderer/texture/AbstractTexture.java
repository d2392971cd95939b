// Stand-in for the game's GPU texture base (nothing is uploaded).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /** Its GPU view and sampler: none here unless the start or a test sets them. */
    protected com.mojang.blaze3d.textures.GpuTextureView textureView;
    protected com.mojang.blaze3d.textures.GpuSampler sampler;

    public com.mojang.blaze3d.textures.GpuTextureView getTextureView() { return textureView; }

    public com.mojang.blaze3d.textures.GpuSampler getSampler() { return sampler; }

    @Override
    public void close() {}
}
