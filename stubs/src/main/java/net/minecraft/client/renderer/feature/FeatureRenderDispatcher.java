// Stand-in for the game's feature dispatcher (26.1): collects submits, then draws them all at once (here: counts and drops them).
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    private final SubmitNodeStorage storage;
    private int flushes;

    public FeatureRenderDispatcher() { storage = new SubmitNodeStorage(); }

    /** 26.1 form: draws one storage's submits through the given buffers. */
    public FeatureRenderDispatcher(SubmitNodeStorage storage, net.minecraft.client.resources.model.ModelManager models,
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers, net.minecraft.client.resources.model.AtlasManager atlases,
            net.minecraft.client.renderer.MultiBufferSource.BufferSource outline, net.minecraft.client.renderer.MultiBufferSource.BufferSource crumbling,
            net.minecraft.client.gui.Font font, net.minecraft.client.renderer.state.GameRenderState state) {
        this.storage = storage;
    }

    /** 26.2 form: draws whichever storage each call is given. */
    public FeatureRenderDispatcher(net.minecraft.client.renderer.RenderBuffers buffers, net.minecraft.client.resources.model.ModelManager models,
            net.minecraft.client.resources.model.AtlasManager atlases, net.minecraft.client.gui.Font font,
            net.minecraft.client.renderer.state.GameRenderState state) {
        this.storage = new SubmitNodeStorage();
    }

    /** Draws (here: counts and drops) the submits of the given storage. */
    public void renderAllFeatures(SubmitNodeStorage submits) {
        flushes++;
        submits.clear();
    }

    /** Takes the storage's submits into a frame ready to draw; closing the frame drops them. */
    public PreparedFrame prepareFrame(SubmitNodeStorage submits) { return new PreparedFrame(submits); }

    /** Submits taken from a storage for drawing. */
    public static final class PreparedFrame implements AutoCloseable {
        private final SubmitNodeStorage submits;

        PreparedFrame(SubmitNodeStorage submits) { this.submits = submits; }

        @Override
        public void close() { submits.clear(); }
    }

    public SubmitNodeStorage getSubmitNodeStorage() { return storage; }

    public void renderAllFeatures() {
        flushes++;
        storage.clear();
    }

    public int flushes() { return flushes; }

    /** 26.3: draws a prepared frame's submits into the given pass (here: drops them). */
    public static void renderAllFeatures(com.mojang.renderpearl.api.commands.RenderPass pass, PreparedFrame frame) {
        frame.submits.clear();
    }
}
