// 26.3 form of the game class com.mojang.blaze3d.pipeline.RenderTarget, a stand-in: a size and its colour/depth textures (records only; no GPU here).
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    protected final String label;
    public final boolean useDepth;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    /**
     * Only the size fields change here; the game's RenderTarget also rebuilds its textures on
     * resize.
     */
    public void resize(int width, int height) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    /**
     * This only drops the references; the game's class closes the textures.
     */
    public void destroyBuffers() {
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }

    public GpuTexture getColorTexture() { return colorTexture; }

    public GpuTextureView getColorTextureView() { return colorTextureView; }

    public GpuTexture getDepthTexture() { return depthTexture; }

    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
