/*
 * Draws scene panes into the picture-in-picture texture by handing each layer to a
 * `SubmitNodeCollector` as custom geometry, instead of writing and flushing buffers itself. For
 * each pane in the state, one or every part of a sheet, the shared `SceneMesh` builds a frame. The
 * cutout, translucent and optional shape layers are then submitted in that order. The mesh is
 * cleared on close.
 */
package com.telrario.common.onboarding.scene;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Renders scene panes by submitting custom geometry to a {@link SubmitNodeCollector}.
 */
public class ScenePipRendererSince262 extends PictureInPictureRenderer<ScenePipState> {

    private final SceneMesh mesh = new SceneMesh();

    @Override
    public Class<ScenePipState> getRenderStateClass() {
        return ScenePipState.class;
    }

    @Override
    protected String getTextureLabel() {
        return "telrario_onboarding_scene";
    }

    @Override
    protected void renderToTexture(ScenePipState state, PoseStack pose, SubmitNodeCollector collector) {
        for (var scene : state.scenes()) submit(collector, mesh.frame(scene, state));
    }

    // Cutout first, then translucent, then the optional shape overlay.
    private void submit(SubmitNodeCollector collector, SceneMesh.Frame frame) {
        if (frame == null) return;
        // Each submission gets a fresh `PoseStack`; the callbacks ignore the pose they receive and
        // emit only through the consumer they are given.
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.cutoutMovingBlock(),
                (p, c) -> mesh.emit(c, frame, false));
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.translucentMovingBlock(),
                (p, c) -> mesh.emit(c, frame, true));

        // The shape layer is submitted only when the frame has boxes or lines.
        if (!frame.shapes().isEmpty()) {
            collector.submitCustomGeometry(new PoseStack(), RenderTypes.debugQuads(),
                    (p, c) -> mesh.emitShapes(c, frame));
        }
    }

    @Override
    public void close() {
        mesh.clear();
        super.close();
    }
}
