/*
 * Describes a GUI scene as records, fits it into a screen slot with a hand-built view matrix, and
 * creates the picture-in-picture renderer that draws it. A Scene holds ghost layers, flat fills,
 * lines, a yaw and pitch, bounds and extra submitters; State carries a Scene with its slot and
 * clip as picture-in-picture render state. The renderer places content with view and fit, and
 * renderer261 and renderer load a renderer class by name through reflection.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.compat.McVersion;

import java.lang.reflect.Constructor;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * GUI scene content rendered through picture in picture: ghost layers,
 * extra submits, and flat fills and lines, fitted into the slot by a
 * hand-built view.
 */
public final class GhostScene {
    private GhostScene() {}

    /**
     * A null offset means the layer is drawn under the scene view as is; otherwise the view is
     * translated by the offset in scene space.
     */
    public record Layer(GhostSource source, int alpha, boolean blend, Vector3f offset) {
        /** Layer without an offset. */
        public Layer(GhostSource source, int alpha, boolean blend) {
            this(source, alpha, blend, null);
        }
    }

    public record Fill(Vector3f a, Vector3f b, Vector3f c, Vector3f d, int argb) {}

    public record Line(Vector3f a, Vector3f b, int argb, float width) {}

    /**
     * bounds holds min x, y, z then max x, y, z, as read by view; null leaves the scene without a
     * view, so the renderer draws nothing.
     */
    public record Scene(List<Layer> layers, List<Fill> fills, List<Line> lines,
            float yaw, float pitch, float[] bounds, List<Extra> extras) {
        /** Scene without extras. */
        public Scene(List<Layer> layers, List<Fill> fills, List<Line> lines,
                float yaw, float pitch, float[] bounds) {
            this(layers, fills, lines, yaw, pitch, bounds, List.of());
        }
    }

    /** Additional content submitted under the scene's view pose. */
    @FunctionalInterface
    public interface Extra {
        void submit(PoseStack poseStack, SubmitNodeCollector collector);
    }

    /** Picture-in-picture render state for a scene. */
    public record State(int x0, int y0, int x1, int y1, ScreenRectangle clip, Scene scene) implements PictureInPictureRenderState {
        @Override public float scale() { return 1f; }
        /**
         * x1 and y1 are exclusive edges: a slot from 10 to 110 is 100 wide.
         */
        @Override public ScreenRectangle bounds() { return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0); }
        @Override public ScreenRectangle scissorArea() { return clip; }
    }

    public static boolean supported() {
        return McVersion.IS_26_2_PLUS;
    }

    /**
     * The view fitting the scene's bounds centred in a pixelW x pixelH box,
     * or null if there are no bounds.
     */
    public static Matrix4f view(Scene scene, float pixelW, float pixelH) {
        float[] b = scene.bounds();
        if (b == null) {
            return null;
        }
        // Example: bounds 0,0,0 to 2,1,4 at yaw and pitch 0 give centre (1, 0.5, 2), across 2,
        // deep 4 and tall 1; in a 100 by 50 box, fit is min(100 / 2.16, 50 / 1.12), about 44.6, so
        // the height limits the scale.
        float centreX = (b[0] + b[3]) / 2f;
        float centreY = (b[1] + b[4]) / 2f;
        float centreZ = (b[2] + b[5]) / 2f;
        float sx = b[3] - b[0];
        float sy = b[4] - b[1];
        float sz = b[5] - b[2];
        double yaw = Math.toRadians(scene.yaw());
        double pitch = Math.toRadians(scene.pitch());
        // projected extents of the rotated bounds
        float across = (float) (Math.abs(Math.cos(yaw)) * sx + Math.abs(Math.sin(yaw)) * sz);
        float deep = (float) (Math.abs(Math.sin(yaw)) * sx + Math.abs(Math.cos(yaw)) * sz);
        float tall = (float) (Math.abs(Math.cos(pitch)) * sy + Math.abs(Math.sin(pitch)) * deep);
        // The 1.08 and 1.12 factors fit the content slightly smaller than the box, and the 0.5
        // floor stops a flat or empty extent from dividing by zero.
        float fit = Math.min(pixelW / Math.max(0.5f, across * 1.08f), pixelH / Math.max(0.5f, tall * 1.12f));
        // y is flipped since screen y grows downward
        return new Matrix4f().translate(pixelW / 2f, pixelH / 2f, 0f)
                .scale(fit, -fit, fit)
                .rotateX((float) pitch)
                .rotateY((float) yaw)
                .translate(-centreX, -centreY, -centreZ);
    }

    /** The scale factor the view was fitted with. */
    static float fit(Matrix4f view) {
        // The view's upper 3x3 is a uniform scale times rotations, so its first column has length
        // fit; reading x ignores the sign flip on y.
        return view.getScale(new Vector3f()).x;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static PictureInPictureRenderer<State> renderer261(Object bufferSource) {
        try {
            // Takes the first public constructor with one parameter and passes bufferSource to it
            // unchecked; a missing constructor or any reflective failure becomes an
            // IllegalStateException.
            for (Constructor<?> constructor : Class.forName("com.telrario.common.ghost.GhostSceneRenderer261")
                    .getConstructors()) {
                if (constructor.getParameterCount() == 1) {
                    return (PictureInPictureRenderer) constructor.newInstance(bufferSource);
                }
            }
            throw new NoSuchMethodException("GhostSceneRenderer261(bufferSource)");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static PictureInPictureRenderer<State> renderer() {
        try {
            // Needs a no-argument constructor; failures surface as IllegalStateException, as in
            // renderer261.
            return (PictureInPictureRenderer) Class.forName("com.telrario.common.ghost.GhostSceneRendererSince262")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
