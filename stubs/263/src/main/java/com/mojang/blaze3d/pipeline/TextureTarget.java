// 26.3 form of the game class com.mojang.blaze3d.pipeline.TextureTarget, a stand-in: an off-screen render target of a size and its colour and depth formats (no GPU textures here).
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {
    public final GpuFormat format;
    public final GpuFormat depthFormat;

    public TextureTarget(String label, int width, int height, boolean useDepth) {
        this(label, width, height, GpuFormat.RGBA8_UNORM, useDepth ? GpuFormat.D32_FLOAT : null);
    }

    /** 26.3: the colour and depth formats (no depth when its format is null). */
    public TextureTarget(String label, int width, int height, GpuFormat format, GpuFormat depthFormat) {
        super(label, depthFormat != null);
        this.format = format;
        this.depthFormat = depthFormat;
        resize(width, height);
    }
}
