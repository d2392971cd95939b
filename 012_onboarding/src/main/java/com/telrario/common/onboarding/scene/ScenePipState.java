package com.telrario.common.onboarding.scene;

import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Picture-in-picture render state for one scene viewport.
 *
 * <p>Several viewports can be combined into one sheet state instead: see {@link #sheet}.
 */
public record ScenePipState(int x0, int y0, int x1, int y1,
                            List<SceneBlock> blocks, float[] frame,
                            float yaw, float pitch, float zoom, SceneShapes shapes,
                            // Null on an ordinary single-part state; only {@link #sheet} sets them.
                            List<ScenePipState> parts, ScreenRectangle clip) implements PictureInPictureRenderState {

    public ScenePipState(int x0, int y0, int x1, int y1, List<SceneBlock> blocks, float[] frame,
                         float yaw, float pitch, float zoom, SceneShapes shapes) {
        // Null parts and clip mark a single pane. scenes() then returns this state, and
        // scissorArea() uses the plain bounds.
        this(x0, y0, x1, y1, blocks, frame, yaw, pitch, zoom, shapes, null, null);
    }

    /** A viewport with no shapes. */
    public ScenePipState(int x0, int y0, int x1, int y1, List<SceneBlock> blocks, float[] frame,
                         float yaw, float pitch, float zoom) {
        this(x0, y0, x1, y1, blocks, frame, yaw, pitch, zoom, SceneShapes.NONE);
    }

    /**
     * Combines several scene panes into one state spanning all their bounds, clipped to
     * {@code clip}.
     */
    public static ScenePipState sheet(List<ScenePipState> parts, ScreenRectangle clip) {
        // Starting from the extremes lets the first pane set every edge. An empty list would leave
        // the bounds inverted, but Sheet.draw never calls this with no parts.
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        for (var p : parts) {
            x0 = Math.min(x0, p.x0());
            y0 = Math.min(y0, p.y0());
            x1 = Math.max(x1, p.x1());
            y1 = Math.max(y1, p.y1());
        }
        // The sheet state carries no blocks or frame of its own. List.copyOf detaches the parts,
        // so Sheet clearing its list after submitting leaves this state intact.
        return new ScenePipState(x0, y0, x1, y1, List.of(), null, 0, 0, 1, SceneShapes.NONE,
                List.copyOf(parts), clip);
    }

    @Override
    public float scale() {
        return 1;
    }

    @Override
    public ScreenRectangle bounds() {
        // The corners are exclusive edges. For example, x0 10 and x1 50 give a width of 40.
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }

    @Override
    public ScreenRectangle scissorArea() {
        if (clip == null) return bounds();
        ScreenRectangle cut = bounds().intersection(clip);
        // When there is no overlap, an empty rectangle is returned instead of null, so nothing is
        // drawn.
        return cut == null ? new ScreenRectangle(x0, y0, 0, 0) : cut;
    }

    /** The panes in this state: itself for an ordinary state, the parts for a {@link #sheet}. */
    public List<ScenePipState> scenes() {
        return parts == null ? List.of(this) : parts;
    }
}
