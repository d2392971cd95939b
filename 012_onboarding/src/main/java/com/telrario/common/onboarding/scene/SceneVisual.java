/*
 * A walkthrough visual that paints a gradient backdrop, submits a 3D block scene as
 * picture-in-picture, then draws an optional GUI overlay and a grey outline. Chained setters
 * configure the camera's yaw, pitch, steady spin, sine swing and zoom, plus a highlighted point
 * and per-frame shapes. On each render, `state` turns elapsed time into a camera angle and asks
 * `Frames` and `Shapes` for content. `Sheet` collects several panes' states into one submission
 * while drawing their backdrops and outlines at once. Scene errors are logged through `warn` at
 * most once per visual.
 */
package com.telrario.common.onboarding.scene;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.onboarding.OnboardingVisual;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.PictureInPicture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * An onboarding visual that renders a block scene through picture-in-picture.
 */
public final class SceneVisual implements OnboardingVisual {

    /** Supplies the scene's blocks at a given time. */
    @FunctionalInterface
    public interface Frames {
        List<SceneBlock> at(long millis);
    }

    /** Overlay geometry for one scene, computed from the current facing each frame. */
    @FunctionalInterface
    public interface Shapes {
        /**
         * `facing` is `SceneMesh.facing` of the current angle and pitch, so the shapes can follow
         * the camera.
         */
        SceneShapes at(long millis, int facing);
    }

    /** Draws GUI graphics over the scene viewport. */
    @FunctionalInterface
    public interface Overlay {
        void draw(Gfx ctx, Font font, int x, int y, int w, int h, long millis);

        /**
         * Wraps the extractor in a `Gfx` and forwards to the main `draw`.
         */
        @Deprecated
        default void draw(GuiGraphicsExtractor ctx, Font font, int x, int y, int w, int h, long millis) {
            draw(ExtractorGfx.of(ctx), font, x, y, w, h, millis);
        }
    }

    /** Backdrop gradient, top to bottom. */
    private static final int BACKDROP_TOP = 0xFF7F9BBF;
    private static final int BACKDROP_BOTTOM = 0xFF4F607A;

    private final float[] frame;
    private final Frames frames;
    private float yaw = -35, pitch = 28, spin, swing, zoom = 1;
    /**
     * Kept at least 1 by `swinging`, because `state` takes `millis % swingPeriod` and divides by
     * it.
     */
    private long swingPeriod = 6_000;
    /**
     * With no point set, the visual reports -1 for every time.
     */
    private LongToIntFunction active = t -> -1;
    private Overlay overlay;
    private Shapes shapes;
    /**
     * Set after the first failure so a broken scene logs once rather than every frame.
     */
    private boolean warned;

    private SceneVisual(float[] frame, Frames frames) {
        this.frame = frame;
        this.frames = frames;
    }

    public static SceneVisual of(float[] frame, Frames frames) {
        return new SceneVisual(frame, frames);
    }

    /** Sets the camera yaw and pitch. */
    public SceneVisual camera(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        return this;
    }

    /** Turns the camera yaw over time. */
    public SceneVisual spinning(float degreesPerSecond) {
        this.spin = degreesPerSecond;
        return this;
    }

    public SceneVisual swinging(float degrees, long periodMillis) {
        this.swing = degrees;
        this.swingPeriod = Math.max(1, periodMillis);
        return this;
    }

    public SceneVisual zoom(float zoom) {
        this.zoom = zoom;
        return this;
    }

    public SceneVisual activePoint(LongToIntFunction which) {
        this.active = which;
        return this;
    }

    public SceneVisual shapes(Shapes shapes) {
        this.shapes = shapes;
        return this;
    }

    public SceneVisual overlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** The point to highlight at the given time; -1 unless set via {@link #activePoint(LongToIntFunction)}. */
    @Override
    public int activePoint(long millis) {
        return active.applyAsInt(millis);
    }

    @Override
    public void render(Gfx ctx, Font font, int x, int y, int w, int h, long millis) {
        backdrop(ctx, x, y, w, h);
        // A failure while building or submitting the scene is caught, so the overlay and outline
        // below are still drawn.
        try {
            PictureInPicture.submit(ctx, state(x, y, w, h, millis));
        } catch (Throwable t) {
            warn(t);
        }
        if (overlay != null) overlay.draw(ExtractorGfx.unwrap(ctx), font, x, y, w, h, millis);
        // The outline sits one pixel outside the viewport on every side.
        Draw.outline(ctx, x - 1, y - 1, w + 2, h + 2, 0xFF6E767E);
    }

    /** The gradient viewport, drawn as {@code bands} horizontal slices. */
    private static void backdrop(Gfx ctx, int x, int y, int w, int h) {
        final int bands = 6;
        for (int i = 0; i < bands; i++) {
            // Band edges come from `h * i / bands`, so the bands tile without gaps; for h = 100
            // the edges are 0, 16, 33, 50, 66, 83 and 100.
            int y0 = y + h * i / bands;
            int y1 = y + h * (i + 1) / bands;
            // The mix fraction runs 0, 0.2, … 1, so the first band is exactly the top colour and
            // the last exactly the bottom.
            ctx.fill(x, y0, x + w, y1, mix(BACKDROP_TOP, BACKDROP_BOTTOM, (float) i / (bands - 1)));
        }
    }

    private ScenePipState state(int x, int y, int w, int h, long millis) {
        // With yaw -35 and spin 10 at 4500 ms, the angle is -35 + 45 = 10.
        float angle = yaw + spin * millis / 1000f;
        if (swing != 0f) {
            // Adds up to ±swing over one period; with swing 20 and period 6000, 1500 ms gives
            // sin(π/2) = 1, so +20.
            angle += swing * (float) Math.sin(2 * Math.PI * (millis % swingPeriod) / swingPeriod);
        }
        return new ScenePipState(x, y, x + w, y + h, frames.at(millis), frame, angle, pitch, zoom,
                shapes == null ? SceneShapes.NONE : shapes.at(millis, SceneMesh.facing(angle, pitch)));
    }

    private void warn(Throwable t) {
        if (!warned) {
            warned = true;
            TelraRioCommon.LOGGER.warn("Walkthrough scene failed to draw", t);
        }
    }

    /** Several panes collected and submitted as one draw. */
    public static final class Sheet {
        private final List<ScenePipState> parts = new ArrayList<>();
        private final List<SceneVisual> visuals = new ArrayList<>();

        /**
         * Appends one pane: the backdrop and outline are drawn right away, and the scene state
         * is collected for {@link #draw}. A zero-size pane is skipped.
         */
        public void add(Gfx ctx, SceneVisual visual, int x, int y, int w, int h, long millis) {
            if (w <= 0 || h <= 0) return;
            backdrop(ctx, x, y, w, h);
            Draw.outline(ctx, x - 1, y - 1, w + 2, h + 2, 0xFF6E767E);
            try {
                // A pane whose state fails is logged through its own visual and left out, while
                // the other panes are still collected.
                parts.add(visual.state(x, y, w, h, millis));
                // Kept in step with `parts` so a failed sheet submit has a visual to log through.
                visuals.add(visual);
            } catch (Throwable t) {
                visual.warn(t);
            }
        }

        public boolean isEmpty() {
            return parts.isEmpty();
        }

        /** Submits the whole sheet, clipped to the view, and resets for the next pass. */
        public void draw(Gfx ctx, int clipLeft, int clipTop, int clipRight, int clipBottom) {
            if (parts.isEmpty()) return;
            try {
                PictureInPicture.submit(ctx, ScenePipState.sheet(parts,
                        new ScreenRectangle(clipLeft, clipTop,
                                Math.max(0, clipRight - clipLeft), Math.max(0, clipBottom - clipTop))));
            } catch (Throwable t) {
                // A failed sheet is logged once, through the first pane's visual.
                visuals.getFirst().warn(t);
            }
            // Cleared even after a failure, so the next pass starts empty.
            parts.clear();
            visuals.clear();
        }
    }

    private static int mix(int from, int to, float t) {
        // Interpolates each channel linearly; red from 0x7F to 0x4F at t = 0.2 gives 127 + (79 −
        // 127)·0.2 = 117.4, truncated to 117. Alpha is forced opaque.
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    @Deprecated
    public void render(GuiGraphicsExtractor ctx, Font font, int x, int y, int w, int h, long millis) {
        // Wraps the extractor in a `Gfx` and forwards to the main `render`.
        render(ExtractorGfx.of(ctx), font, x, y, w, h, millis);
    }
}
