package com.brivezo.client.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;

/**
 * GUI "picture in picture" renderer for the in-GUI 3D preview that submits through a
 * {@code SubmitNodeCollector} via {@link SchematicGhostRenderer#submitPreview}, followed by the
 * {@link PreviewExtras}. The view and redraw logic live in {@link SchematicPipView}.
 */
public class SchematicPipRendererSince262 extends PictureInPictureRenderer<SchematicPipState> {

    /**
     * Redraw bookkeeping for this renderer only.
     */
    private final SchematicPipView view = new SchematicPipView();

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
    protected void renderToTexture(SchematicPipState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        Matrix4f view = SchematicPipView.view(state);
        if (view == null) return; // skip submission, keep last frame
        // The ghost goes into the same collector as the extras that follow.
        SchematicGhostRenderer.submitPreview(Minecraft.getInstance(), state.schematic(), submitNodeCollector, 0xFF, view);
        // Set up entity-in-UI lighting before submitting the extras.
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        PreviewExtras.submit(state.schematic(), view, submitNodeCollector);
        // Recorded only after a successful submission. The early return above leaves the state
        // stale.
        this.view.rendered(state);
    }
}
