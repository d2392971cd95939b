// Stand-in for blaze3d's off-screen render target: a size and its format (no GPU textures here).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public final Object format;

    public TextureTarget(String label, int width, int height, boolean useDepth) {
        this(label, width, height, useDepth, (Object) com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM);
    }

    public TextureTarget(String label, int width, int height, boolean useDepth, com.mojang.renderpearl.api.GpuFormat format) {
        this(label, width, height, useDepth, (Object) format);
    }

    public TextureTarget(String label, int width, int height, boolean useDepth, com.mojang.renderpearl.api.GpuFormat format) {
        this(label, width, height, useDepth, (Object) format);
    }

    private TextureTarget(String label, int width, int height, boolean useDepth, Object format) {
        super(label, useDepth);
        this.format = format;
        resize(width, height);
    }
}
