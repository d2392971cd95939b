/*
 * Draws scene panes into the picture-in-picture texture by writing straight into the renderer's
 * buffer source. For each pane in the state, either the state itself or every part of a sheet, the
 * shared `SceneMesh` builds a frame, and `draw` emits it in three flushed layers. The mesh lives
 * as long as the renderer and is cleared on close.
 */
package com.telrario.common.onboarding.scene;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Renders scene panes straight into the picture-in-picture buffer source.
 */
public class ScenePipRenderer261 extends PictureInPictureRenderer<ScenePipState> {

    private final SceneMesh mesh = new SceneMesh();

    public ScenePipRenderer261(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    public Class<ScenePipState> getRenderStateClass() {
        return ScenePipState.class;
    }

    @Override
    protected String getTextureLabel() {
        return "telrario_onboarding_scene";
    }

    @Override
    protected void renderToTexture(ScenePipState state, PoseStack pose) {
        for (var scene : state.scenes()) draw(mesh.frame(scene, state));
    }

    // Cutout first, then translucent, then the optional shape overlay.
    private void draw(SceneMesh.Frame frame) {
        // A null frame means the pane has nothing to draw, so it is skipped.
        if (frame == null) return;
        mesh.emit(bufferSource.getBuffer(RenderTypes.cutoutMovingBlock()), frame, false);
        // Flushing cutout first puts the solid geometry down before any translucent quads blend
        // over it.
        bufferSource.endBatch(RenderTypes.cutoutMovingBlock());
        mesh.emit(bufferSource.getBuffer(RenderTypes.translucentMovingBlock()), frame, true);

        if (!frame.shapes().isEmpty()) {
            // Translucent quads are flushed before the shape quads so the shapes draw over the
            // finished scene.
            bufferSource.endBatch(RenderTypes.translucentMovingBlock());
            mesh.emitShapes(bufferSource.getBuffer(RenderTypes.debugQuads()), frame);
        }
        // Flushes whatever is still pending: the translucent layer when there are no shapes,
        // otherwise the shape quads.
        bufferSource.endBatch();
    }

    @Override
    public void close() {
        mesh.clear();
        super.close();
    }
}
