// Stand-in for the game's picture-in-picture renderer: draws one state class into an off-screen texture (here:
// the scene's submits are collected, nothing is rasterized).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    /** The 26.1 form draws through a buffer source; the 26.2+ form is made without one. */
    protected final net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer() { this(null); }

    protected PictureInPictureRenderer(net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource) { this.bufferSource = bufferSource; }

    public abstract Class<T> getRenderStateClass();

    protected abstract String getTextureLabel();

    /** Whether the texture drawn last time can be shown again for this state (the stand-in always redraws). */
    protected boolean textureIsReadyToBlit(T state) { return false; }

    /** The 26.2+ form; by default it runs the 26.1 form, so a renderer overrides the one of its version. */
    protected void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector) { renderToTexture(state, pose); }

    /** The 26.1 form, drawing into bufferSource. */
    protected void renderToTexture(T state, PoseStack pose) {}

    /** Draws one state, as the GUI renderer does for each state of this class in a frame. */
    public void prepare(T state, SubmitNodeCollector collector) {
        renderToTexture(state, new PoseStack(), collector);
    }

    @Override
    public void close() {}
}
