package com.brivezo.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.joml.Matrix4f;

/**
 * GUI "picture in picture" renderer for the in-GUI 3D preview, drawing through a buffer source. It
 * draws the block ghost via {@link SchematicGhostRenderer}, then the {@link PreviewExtras}. The view
 * and redraw logic live in {@link SchematicPipView}.
 */
public class SchematicPipRenderer261 extends PictureInPictureRenderer<SchematicPipState> {

    /**
     * Redraw bookkeeping for this renderer only.
     */
    private final SchematicPipView view = new SchematicPipView();

    public SchematicPipRenderer261(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    public Class<SchematicPipState> getRenderStateClass() {
        return SchematicPipState.class;
    }

    @Override
    protected String getTextureLabel() {
        return "buildprint_preview";
    }

    @Override
    protected boolean textureIsReadyToBlit(SchematicPipState state) {
        return view.readyToBlit(state);
    }

    @Override
    protected void renderToTexture(SchematicPipState state, PoseStack poseStack) {
        Matrix4f view = SchematicPipView.view(state);
        // Returning before rendered() leaves the recorded state stale, so readyToBlit keeps asking
        // for a redraw.
        if (view == null) return;
        // Block ghost first, then the extras, which go into the dispatcher's own SubmitNodeStorage.
        SchematicGhostRenderer.drawPreview(Minecraft.getInstance(), state.schematic(), bufferSource, 0xFF, view);
        drawExtras(state, view);
        // Recorded after both passes, which also restarts the refresh interval.
        this.view.rendered(state);
    }

    /** Submits the preview extras to the feature dispatcher, then renders them. */
    private static void drawExtras(SchematicPipState state, Matrix4f view) {
        Minecraft mc = Minecraft.getInstance();
        // Lighting must be set before the extras are rendered, or they draw with whatever lighting
        // was left over.
        mc.gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        FeatureRenderDispatcher features = mc.gameRenderer.getFeatureRenderDispatcher();
        PreviewExtras.submit(state.schematic(), view, features.getSubmitNodeStorage());
        // Flushes the extras immediately, so they land in this texture.
        features.renderAllFeatures();
    }
}
