package com.brivezo.client.render;

import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

/**
 * The shared redraw and view logic for the in-GUI 3D preview, used by both GUI renderers
 * ({@link SchematicPipRendererSince262} and {@link SchematicPipRenderer261}).
 */
public final class SchematicPipView {

    /** Above this block count the static preview is skipped. */
    public static final long MAX_PREVIEW_BLOCKS = 750_000L;
    /**
     * Last rendered inputs, compared against each request in readyToBlit.
     */
    private Schematic lastSchematic;
    private float lastYaw, lastPitch, lastZoom, lastPanX, lastPanY;
    private int lastX0, lastY0, lastX1, lastY1;
    private boolean rendered;
    // Timestamp of the last texture redraw: while the engine is still refining, keep redrawing it on a
    // steady cadence even though the camera is static (see readyToBlit).
    private long lastRenderNanos;
    /** Minimum gap between repeat redraws while the engine is still refining, in nanos (~6.7 fps). */
    private static final long STREAM_REFRESH_NANOS = 150_000_000L;

    /** True if a schematic of this block count is too large to preview. */
    public static boolean tooLargeToPreview(long blockCount) {
        return blockCount > MAX_PREVIEW_BLOCKS;
    }

    /**
     * Whether the cached texture can be blitted as-is, or a redraw is due.
     *
     * <p>Redraws when any of the schematic, camera or region changed. Otherwise the cached texture is
     * reused once the preview and its extras are complete; while still refining, it is redrawn at most
     * every {@link #STREAM_REFRESH_NANOS}.
     */
    boolean readyToBlit(SchematicPipState s) {
        // Exact float equality works here because the stored values are copied straight from an
        // earlier state.
        boolean viewUnchanged = rendered
                && s.schematic() == lastSchematic
                && s.yaw() == lastYaw && s.pitch() == lastPitch && s.zoom() == lastZoom
                && s.panX() == lastPanX && s.panY() == lastPanY
                && s.x0() == lastX0 && s.y0() == lastY0 && s.x1() == lastX1 && s.y1() == lastY1;
        if (!viewUnchanged) return false;
        if (SchematicGhostRenderer.previewComplete(s.schematic()) && extrasComplete(s)) {
            return true; // ghost and extras are complete
        }
        // Still refining: reuse the texture until the refresh interval has passed, then redraw.
        return System.nanoTime() - lastRenderNanos < STREAM_REFRESH_NANOS;
    }

    /** Whether the schematic's preview extras have resolved. */
    private static boolean extrasComplete(SchematicPipState s) {
        return PreviewExtras.complete(s.schematic());
    }

    /** Records the state that was just rendered; see {@link #readyToBlit}. */
    void rendered(SchematicPipState s) {
        this.lastSchematic = s.schematic();
        this.lastYaw = s.yaw();
        this.lastPitch = s.pitch();
        this.lastZoom = s.zoom();
        this.lastPanX = s.panX();
        this.lastPanY = s.panY();
        this.lastX0 = s.x0();
        this.lastY0 = s.y0();
        this.lastX1 = s.x1();
        this.lastY1 = s.y1();
        this.rendered = true;
        this.lastRenderNanos = System.nanoTime();
    }

    /** The frame matrix for the preview, or null when nothing should be drawn. */
    static Matrix4f view(SchematicPipState state) {
        Schematic schematic = state.schematic();
        if (schematic == null) return null;
        SchematicBlocks b = schematic.blocks();
        // Any zero dimension means there is nothing to frame.
        if (b.width == 0 || b.height == 0 || b.length == 0) return null;

        // No block draw at all above the preview limit.
        if (tooLargeToPreview(schematic.blockCount())) return null;

        // Fit the ghost mesh bounds into the widget area (in framebuffer pixels).
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // The widget spans GUI units, scaled to pixels. For example, x0 10 and x1 110 at scale 2
        // give 200 px.
        float w = (float) ((state.x1() - state.x0()) * guiScale);
        float h = (float) ((state.y1() - state.y0()) * guiScale);

        float[] bb = SchematicGhostRenderer.previewBounds(Minecraft.getInstance(), schematic);
        // Null when the ghost has no non-air content to bound.
        if (bb == null) return null;

        float ew = bb[3] - bb[0];
        float eh = bb[4] - bb[1];
        float el = bb[5] - bb[2];
        float cx = (bb[0] + bb[3]) / 2f;
        float cy = (bb[1] + bb[4]) / 2f;
        float cz = (bb[2] + bb[5]) / 2f;

        // The fit uses the horizontal diagonal, so any yaw stays inside the widget. The floor of 1
        // avoids division by zero for flat bounds. For example, with ew 3, el 4 and eh 2, the
        // bound is 5. In a 200 by 100 area that gives a fit of 100 / 5 * 0.9 = 18 px per block.
        float horizontal = (float) Math.sqrt((double) ew * ew + (double) el * el);
        float bound = Math.max(1f, Math.max(eh, horizontal));
        float fit = Math.min(w, h) / bound * 0.9f;
        float zoom = fit * state.zoom();

        // Y is inverted (-zoom): world up is +y, but GUI screen-down is +y.
        return new Matrix4f()
                .translate(w / 2f + state.panX(), h / 2f + state.panY(), 0f)
                .scale(zoom, -zoom, zoom)
                .rotateX((float) Math.toRadians(state.pitch()))
                .rotateY((float) Math.toRadians(state.yaw()))
                .translate(-cx, -cy, -cz);
    }
}
