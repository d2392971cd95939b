// Stand-in for the game's frame renderer: holds the main render target, sized to the window.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final MainTarget mainTarget = new MainTarget(854, 480);

    public RenderTarget mainRenderTarget() { return mainTarget; }

    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera mainCamera() { return mainCamera; }

    private final com.mojang.blaze3d.platform.Lighting lighting = new com.mojang.blaze3d.platform.Lighting();

    public com.mojang.blaze3d.platform.Lighting lighting() { return lighting; }

    public com.mojang.blaze3d.platform.Lighting getLighting() { return lighting; }

    private final net.minecraft.client.renderer.feature.FeatureRenderDispatcher featureRenderDispatcher = new net.minecraft.client.renderer.feature.FeatureRenderDispatcher();

    public net.minecraft.client.renderer.feature.FeatureRenderDispatcher getFeatureRenderDispatcher() { return featureRenderDispatcher; }

    /** 26.2: the frame's buffers live on the game renderer (the client's own). */
    public RenderBuffers renderBuffers() { return net.minecraft.client.Minecraft.getInstance().renderBuffers(); }

    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();

    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() { return gameRenderState; }

    public net.minecraft.client.renderer.state.GameRenderState getGameRenderState() { return gameRenderState; }
}
