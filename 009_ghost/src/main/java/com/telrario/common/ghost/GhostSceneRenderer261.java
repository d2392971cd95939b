/*
 * Picture-in-picture renderer that draws a GhostScene straight into a MultiBufferSource:
 * renderToTexture converts the slot to real pixels, asks GhostScene.view for the fitting matrix
 * and hands off to draw. draw renders ghost layers through GhostPreview.draw, then any extras
 * through the game's feature dispatcher, then fills and lines as debug quads transformed on the
 * CPU. The extras are flushed before the quads are buffered, and the quads are flushed last.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GhostSceneRenderer261 extends PictureInPictureRenderer<GhostScene.State> {
    public GhostSceneRenderer261(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    public Class<GhostScene.State> getRenderStateClass() {
        return GhostScene.State.class;
    }

    @Override
    protected String getTextureLabel() {
        return "telrario_ghost_scene";
    }

    @Override
    protected void renderToTexture(GhostScene.State state, PoseStack poseStack) {
        GhostScene.Scene scene = state.scene();
        // fit in real pixels, not GUI-scaled units
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        Matrix4f view = GhostScene.view(scene,
                (float) ((state.x1() - state.x0()) * guiScale), (float) ((state.y1() - state.y0()) * guiScale));
        if (view == null) {
            // No bounds means no view, so the texture is left without content.
            return;
        }
        draw(scene, view, bufferSource);
    }

    /** Draws the scene's layers, extras, fills and lines under the view. */
    static void draw(GhostScene.Scene scene, Matrix4f view, MultiBufferSource.BufferSource buffers) {
        float fit = GhostScene.fit(view);
        for (GhostScene.Layer layer : scene.layers()) {
            // the offset is applied in scene space
            Matrix4f m = layer.offset() == null ? view : new Matrix4f(view).translate(layer.offset());
            GhostPreview.draw(layer.source(), buffers, layer.alpha(), m, layer.blend());
        }
        if (!scene.extras().isEmpty()) {
            // extras are rendered and flushed before the fills and lines below
            FeatureRenderDispatcher features = Minecraft.getInstance().gameRenderer.getFeatureRenderDispatcher();
            for (GhostScene.Extra extra : scene.extras()) {
                PoseStack pose = new PoseStack();
                // Each extra gets a fresh pose stack holding only the scene view, so one extra's
                // pushes cannot carry over into the next.
                pose.last().pose().mul(view);
                extra.submit(pose, features.getSubmitNodeStorage());
            }
            features.renderAllFeatures();
            buffers.endBatch();
        }
        if (scene.fills().isEmpty() && scene.lines().isEmpty()) {
            return;
        }
        // small depth shift so fills and lines win over coplanar content
        float pull = fit * 0.04f;
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.debugQuads());
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        Vector3f r = new Vector3f();
        Vector3f s = new Vector3f();
        for (GhostScene.Fill f : scene.fills()) {
            // Corners are transformed to view space here and emitted in the order a, b, c, d as
            // given.
            vertex(consumer, view.transformPosition(f.a(), p).add(0, 0, pull), f.argb());
            vertex(consumer, view.transformPosition(f.b(), q).add(0, 0, pull), f.argb());
            vertex(consumer, view.transformPosition(f.c(), r).add(0, 0, pull), f.argb());
            vertex(consumer, view.transformPosition(f.d(), s).add(0, 0, pull), f.argb());
        }
        for (GhostScene.Line l : scene.lines()) {
            view.transformPosition(l.a(), p).add(0, 0, pull);
            view.transformPosition(l.b(), q).add(0, 0, pull);
            float dx = q.x - p.x;
            float dy = q.y - p.y;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Endpoints that coincide on screen have no direction to widen along, so the line is
            // skipped.
            if (len < 1e-4f) {
                continue;
            }
            // lines are drawn as screen-space quads of the requested width
            float half = Math.max(0.75f, l.width() * fit / 2f);
            // (nx, ny) is the screen-space perpendicular of length half: for p (0,0) and q (10,0)
            // it is (0, half), giving corners above and below each end.
            float nx = -dy / len * half;
            float ny = dx / len * half;
            vertex(consumer, r.set(p.x + nx, p.y + ny, p.z), l.argb());
            vertex(consumer, s.set(p.x - nx, p.y - ny, p.z), l.argb());
            vertex(consumer, new Vector3f(q.x - nx, q.y - ny, q.z), l.argb());
            vertex(consumer, new Vector3f(q.x + nx, q.y + ny, q.z), l.argb());
        }
        buffers.endBatch(RenderTypes.debugQuads());
    }

    private static void vertex(VertexConsumer consumer, Vector3f v, int argb) {
        consumer.addVertex(v.x, v.y, v.z).setColor(argb);
    }
}
