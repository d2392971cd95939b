package com.brivezo.api.editor;

import com.telrario.common.gizmo.Handles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The editor's gizmo builder, applying the always-on-top setting to every draw.
 *
 * <p>Handle sizes are world units through {@link Handles#size}.
 */
public final class GizmoDraw {
    /** Colour for the red axis. */
    public static final int X_RED = 0xFF5151;

    /** Colour for the green axis. */
    public static final int Y_GREEN = 0x5BD15B;

    /** Colour for the blue axis. */
    public static final int Z_BLUE = 0x5B8DFF;

    /** Colour for a hovered handle. */
    public static final int HOVER = 0xFFE066;

    /**
     * Per-unit factor for distance-scaled points.
     */
    private static final double PIXEL = 0.0013;

    private final Vec3 camera;

    private final com.telrario.common.gizmo.GizmoDraw into;

    /**
     * Sticky: a change applies to every later draw from this builder until it is set again.
     */
    private boolean onTop = true;

    /**
     * A builder drawing into a new underlying builder.
     */
    public GizmoDraw(Vec3 camera) {
        this(camera, new com.telrario.common.gizmo.GizmoDraw());
    }

    public GizmoDraw(Vec3 camera, com.telrario.common.gizmo.GizmoDraw into) {
        this.camera = camera;
        this.into = into;
    }

    /**
     * Draw through geometry -- default on.
     */
    public GizmoDraw alwaysOnTop(boolean on) {
        this.onTop = on;
        return this;
    }

    public Vec3 camera() {
        return camera;
    }

    /**
     * World size of a handle at {@code at}.
     */
    public double handleSize(Vec3 at) {
        return Handles.size(at, camera);
    }

    public void line(Vec3 a, Vec3 b, int argb, float width) {
        into.line(List.of(a, b), argb, width, onTop);
    }

    /**
     * An arrow; the head clamps to the length on short arrows.
     */
    public void arrow(Vec3 from, Vec3 to, int argb, float width) {
        // The head is half a handle, capped at length / 2.8. A 0.28-long arrow gets a 0.1 head
        // even when half a handle is 0.2.
        double head = Math.min(handleSize(to) * 0.5, from.distanceTo(to) / 2.8);
        into.arrow(from, to, head, argb, width, onTop);
    }

    /**
     * A point drawn as a small filled box whose size grows with the distance to the camera.
     *
     * @param size scale: half-width = {@code at.distanceTo(camera) * PIXEL * size / 2}, at least 0.01
     */
    public void point(Vec3 at, int argb, float size) {
        // Example: 10 blocks away at size 11, the half-width is 10 * 0.0013 * 11 / 2 = 0.0715. At
        // 1 block it would be 0.00715, so it clamps to 0.01.
        double r = Math.max(0.01, at.distanceTo(camera) * PIXEL * size / 2.0);
        into.box(new AABB(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r),
                argb, 1.5f, argb, onTop);
    }

    public void box(AABB box, int strokeArgb, float width, int fillArgb) {
        into.box(box, strokeArgb, width, fillArgb, onTop);
    }

    public void block(BlockPos pos, int strokeArgb, float width, int fillArgb) {
        box(new AABB(pos), strokeArgb, width, fillArgb);
    }

    public void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int strokeArgb, float width, int fillArgb) {
        into.quad(a, b, c, d, strokeArgb, width, fillArgb, onTop);
    }

    /**
     * Billboard text at a world point.
     */
    public void text(String text, Vec3 at, int argb, float scale) {
        GizmoProperties g = Gizmos.billboardText(text, at,
                TextGizmo.Style.forColorAndCentered(argb).withScale(scale));
        // Text bypasses the underlying builder, so the on-top flag is applied to the returned
        // properties here.
        if (onTop) g.setAlwaysOnTop();
    }

    /**
     * A region: wire border plus a translucent fill on the active one, a thinner translucent wire alone on the rest.
     */
    public void region(BlockPos min, BlockPos max, int rgb, boolean active) {
        // Adds 1 to the max corner so the inclusive max block is enclosed: min x 0 with max x 2
        // draws 3 blocks wide.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(),
                max.getX() + 1.0, max.getY() + 1.0, max.getZ() + 1.0);
        // rgb must carry no alpha bits, since it is ORed into the alpha byte. The active stroke is
        // opaque with fill alpha 0x22. The inactive stroke uses alpha 0x88 and fill 0.
        if (active) box(box, 0xFF000000 | rgb, 2.5f, (0x22 << 24) | rgb);
        else box(box, 0x88000000 | rgb, 1.8f, 0);
    }

    /**
     * A handle point; hover recolours and grows it.
     */
    public void handle(Vec3 at, int rgb, boolean hovered) {
        // A hovered handle takes HOVER and size 15 instead of rgb and 11. Its alpha is always
        // opaque.
        point(at, 0xFF000000 | (hovered ? HOVER : rgb), hovered ? 15f : 11f);
    }
}
