/*
 * Turns a GhostScene.State into draw submissions for a GUI picture-in-picture texture. It sizes
 * the view from the state's GUI-space bounds multiplied by the window GUI scale. Each layer goes
 * to GhostPreview.submit, and each extra goes to its own submit with a pose seeded by the view.
 * All fills and lines go into one debug-quad geometry callback. The view and fit values from
 * GhostScene are shared by all three stages, so everything lands in one projected space.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders a {@link GhostScene} into a picture-in-picture texture: the scene's layers first, then its extras under
 * entity-in-UI lighting, and finally fills and lines as flat quads pulled slightly toward the camera so they sit
 * on top of coplanar faces.
 */
public class GhostSceneRendererSince262 extends PictureInPictureRenderer<GhostScene.State> {

    @Override
    public Class<GhostScene.State> getRenderStateClass() {
        return GhostScene.State.class;
    }

    @Override
    protected String getTextureLabel() {
        return "telrario_ghost_scene";
    }

    @Override
    protected void renderToTexture(GhostScene.State state, PoseStack pose, SubmitNodeCollector collector) {
        GhostScene.Scene scene = state.scene();
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        // Bounds are in GUI units, and multiplying by the GUI scale gives window pixels: a
        // 100-unit-wide box at scale 3 is passed as 300.
        Matrix4f view = GhostScene.view(scene, (float) ((state.x1() - state.x0()) * gui), (float) ((state.y1() - state.y0()) * gui));
        // When GhostScene.view returns null, nothing is submitted at all, including fills and
        // lines.
        if (view == null) return;
        float fit = GhostScene.fit(view);
        for (GhostScene.Layer layer : scene.layers()) {
            // Layers without an offset reuse the shared view. An offset layer gets a copy, so its
            // translation does not leak into later layers or the extras.
            Matrix4f m = layer.offset() == null ? view : new Matrix4f(view).translate(layer.offset());
            GhostPreview.submit(layer.source(), collector, layer.alpha(), m, layer.blend());
        }
        if (!scene.extras().isEmpty()) {
            // Lighting is set up once for all extras, and only when at least one extra exists.
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            for (GhostScene.Extra extra : scene.extras()) {
                // Each extra gets a fresh pose whose top matrix is identity times view, so
                // transforms one extra leaves behind cannot reach the next.
                PoseStack extraPose = new PoseStack();
                extraPose.last().pose().mul(view);
                extra.submit(extraPose, collector);
            }
        }
        if (!scene.fills().isEmpty() || !scene.lines().isEmpty()) {
            // The pull is 4% of the fit value along view-space z: with fit 50, every fill and line
            // vertex moves by 2 units.
            float pull = fit * 0.04F;
            // The outer pose stays empty because vertices are already transformed by view inside
            // the callback.
            collector.submitCustomGeometry(new PoseStack(), RenderTypes.debugQuads(), (geometryPose, consumer) -> {
                // These four scratch vectors are reused for every fill and line in this callback.
                Vector3f p = new Vector3f(), q = new Vector3f(), u = new Vector3f(), w = new Vector3f();
                for (GhostScene.Fill f : scene.fills()) {
                    // Each fill becomes one quad with corners emitted in a, b, c, d order, so the
                    // caller's corner order sets the winding.
                    vertex(consumer, view.transformPosition(f.a(), p).add(0, 0, pull), f.argb());
                    vertex(consumer, view.transformPosition(f.b(), q).add(0, 0, pull), f.argb());
                    vertex(consumer, view.transformPosition(f.c(), u).add(0, 0, pull), f.argb());
                    vertex(consumer, view.transformPosition(f.d(), w).add(0, 0, pull), f.argb());
                }
                for (GhostScene.Line l : scene.lines()) {
                    // Line ends are projected and pulled like fill corners; only their x and y set
                    // the width direction.
                    view.transformPosition(l.a(), p).add(0, 0, pull);
                    view.transformPosition(l.b(), q).add(0, 0, pull);
                    float dx = q.x - p.x, dy = q.y - p.y;
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    // Ends that coincide on screen, such as a line seen end-on, are skipped, since
                    // the perpendicular would divide by a near-zero length.
                    if (len < 0.0001f) continue;
                    // Lines become screen-space quads of at least 1.5 units width.
                    float half = Math.max(0.75f, l.width() * fit / 2f);
                    // (nx, ny) is the unit perpendicular (-dy, dx)/len scaled by half. For (0,0)
                    // to (10,0) with half 1 it is (0,1), giving corners (0,1), (0,-1), (10,-1),
                    // (10,1).
                    float nx = -dy / len * half, ny = dx / len * half;
                    vertex(consumer, u.set(p.x + nx, p.y + ny, p.z), l.argb());
                    vertex(consumer, w.set(p.x - nx, p.y - ny, p.z), l.argb());
                    // These corners use new vectors because all four scratch vectors are already
                    // in use at this point.
                    vertex(consumer, new Vector3f(q.x - nx, q.y - ny, q.z), l.argb());
                    vertex(consumer, new Vector3f(q.x + nx, q.y + ny, q.z), l.argb());
                }
            });
        }
    }

    private static void vertex(VertexConsumer consumer, Vector3f p, int argb) {
        consumer.addVertex(p.x, p.y, p.z).setColor(argb);
    }
}
