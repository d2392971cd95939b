package com.brivezo.client.render;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorTool;
import com.brivezo.client.edit.RegionColors;
import com.brivezo.client.edit.RotateProjector;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.telrario.common.gizmo.GizmoDraw;
import com.telrario.common.gizmo.Handle;
import com.telrario.common.gizmo.Handles;
import com.telrario.common.gizmo.RotateDrag;
import com.telrario.common.render.WorldRender;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Turns editor state into gizmos: region marks (active one heavier and with a faint fill),
 * and in Resize mode the corner handles of the active mark. Everything is hidden while the
 * editor is inactive or no world is loaded.
 */
public final class EditorGizmoRenderer {

    private EditorGizmoRenderer() {
    }

    private static final int Y_GREEN = 0x5BD15B;
    /** Hover yellow. */
    private static final int HOVER = 0xFFE066;

    private static final String OWNER = "buildprint:editor";

    /** The angle readout, in handle sizes. */
    private static final double TEXT_SCALE = 4.0;

    /**
     * Runs the editor's frame update, then draws the region marks, handles, hover box,
     * transform gizmo and pending corner, and shows them under {@link #OWNER}.
     */
    public static void render(LevelRenderer levelRenderer) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level, the editor's frame update is skipped as well.
        if (mc.player == null || mc.level == null) {
            GizmoDraw.hide(OWNER);
            return;
        }
        if (!EditorMode.isActive()) {
            // With the editor off, the overlay gets 0 instead of a region colour.
            MagicOverlay.update(0);
            GizmoDraw.hide(OWNER);
            return;
        }

        // Picks, drags and hovers settle before anything is drawn.
        EditorController.frameUpdate(mc);

        SelectionSet set = EditorMode.selection();
        Handle hovered = EditorController.hoveredHandle();
        int selectedCorner = EditorController.selectedCorner();
        Vec3 cam = WorldRender.camera().position();
        // The overlay takes the active region's colour.
        MagicOverlay.update(RegionColors.forIndex(Math.max(0, set.activeIndex())));

        GizmoDraw draw = new GizmoDraw();
        // Every mark in its own colour, by index.
        List<RegionSelection> regions = set.regions();
        for (int i = 0; i < regions.size(); i++) {
            RegionSelection r = regions.get(i);
            // A negative activeIndex() matches no region, so none is drawn active; the overlay
            // above then takes index 0's colour.
            boolean active = i == set.activeIndex();
            int color = RegionColors.forIndex(i);
            drawBox(draw, r, active, color);
            if (active && EditorController.tool() == EditorTool.RESIZE) {
                // Corner handles show only on the active region, and only with the Resize tool.
                for (Handle h : Handles.box(r.min(), r.max(), selectedCorner, cam)) {
                    draw.handle(h, h.equals(hovered), color);
                }
            }
        }

        // The magic hover box: box = {minX, maxX, minY, maxY, minZ, maxZ}.
        int[] box = EditorController.magicHoverBox();
        if (box != null) {
            // The hover box holds inclusive block coordinates, hence +1 on the maxima: minX 2 and
            // maxX 4 span x 2 to 5, three blocks. It is a white outline at alpha 0x90 with no
            // fill.
            draw.box(new AABB(box[0], box[2], box[4], box[1] + 1, box[3] + 1, box[5] + 1),
                    (0x90 << 24) | 0xFFFFFF, 1.5f, 0, true);
        }

        drawWheelAxes(draw, cam);
        String angle = drawTransformGizmo(draw, hovered, cam);

        // New mark in progress: a box at the corner you pinned.
        BlockPos pending = EditorController.pendingCorner();
        if (pending != null) {
            draw.box(new AABB(pending), 0xFFFFD24C, 2f, 0x33FFD24C, true);
        }

        // The angle text and the controller's own gizmos live in this frame's collection.
        try (Gizmos.TemporaryCollection scope = WorldRender.perFrameGizmos(levelRenderer)) {
            if (angle != null) {
                drawAngle(angle, hovered, cam);
            }
            EditorController.renderAddedGizmos(draw, cam);
        }
        draw.show(OWNER);
    }

    /**
     * The Move gizmo and the rotation sweep it produces. Returns the angle text to show, or
     * {@code null} when there is none.
     */
    private static String drawTransformGizmo(GizmoDraw draw, Handle hovered, Vec3 cam) {
        if (EditorController.tool() != EditorTool.MOVE) {
            return null;
        }
        LoadedSchematic target = EditorController.targetBlueprint();
        if (target == null) {
            return null;
        }
        Vec3 anchor = EditorController.transformAnchor(target);
        BlockPos pivot = EditorController.pivot();
        if (pivot != null) {
            draw.box(new AABB(pivot), 0xFFFFD24C, 2f, 0x33FFD24C, true);
        }
        // At rest every handle shows. While one is held, only the hovered handle and, during
        // a rotation, the arcs stay.
        boolean held = EditorController.gizmoHeld();
        RotateProjector.Grab turn = EditorController.rotateDrag();
        String angle = null;
        for (Handle h : Handles.transform(anchor, cam)) {
            boolean hov = h.same(hovered);
            // While a handle is held, a non-hovered handle is skipped unless a rotation is running
            // and it is an arc.
            if (held && !hov && (turn == null || h.kind() != Handle.Kind.ARC)) {
                continue;
            }
            draw.handle(h, hov, 0x62AAEC);
        }
        if (turn != null) {
            // The angle shown is the sweep snapped to quarter turns.
            int swept = EditorController.rotateSweep();
            // The radius and the centre's drop both scale with the handle size at the anchor, like
            // the handles themselves.
            double radius = Handles.size(anchor, cam) * 8.6;
            drawSweep(draw, anchor.subtract(0, Handles.size(anchor, cam) * 2.4, 0),
                    radius, turn.startAngle(), swept);
            // Rounded to the nearest quarter turn: 100 gives "+90°" and 44 gives "0°". −135 gives
            // −1.5, which Math.round takes up to −1, so "-90°".
            angle = withSign(Math.round(swept / 90f) * 90);
        } else if (hovered != null && hovered.kind() == Handle.Kind.ARC) {
            // Hovering an arc without dragging shows the current placement rotation, unsigned.
            angle = target.placement().rotation.degrees() + "°";
        }
        return angle;
    }

    /** Arrows along each wheel axis, from its middle out to both ends. */
    private static void drawWheelAxes(GizmoDraw draw, Vec3 cam) {
        for (EditorController.WheelAxis a : EditorController.wheelAxes()) {
            int argb = 0xA0000000 | GizmoDraw.axisColor(a.axis());
            Vec3 middle = a.from().add(a.to()).scale(0.5);
            draw.arrow(middle, a.from(), Handles.size(a.from(), cam) * 0.7, argb, 1.8f, true);
            draw.arrow(middle, a.to(), Handles.size(a.to(), cam) * 0.7, argb, 1.8f, true);
        }
    }

    /** The numeric angle readout — always on top. */
    private static void drawAngle(String angle, Handle hovered, Vec3 cam) {
        LoadedSchematic target = EditorController.targetBlueprint();
        if (target == null) {
            return;
        }
        Vec3 anchor = EditorController.gizmoAnchor(target);
        double s = Handles.size(anchor, cam);
        boolean live = EditorController.rotateDrag() != null;
        // Yellow while a rotation is dragged, green otherwise. The alpha byte is added here
        // because both constants are plain RGB.
        Gizmos.billboardText(angle, anchor.add(0, s * 4.5, 0),
                TextGizmo.Style.forColorAndCentered(0xFF000000 | (live ? HOVER : Y_GREEN))
                        .withScale((float) (s * TEXT_SCALE)))
                .setAlwaysOnTop();
    }

    /**
     * The swept part of a rotation: an annulus wedge from the start angle to the current
     * one, a faint spoke at the start and a bright spoke at the current angle.
     */
    private static void drawSweep(GizmoDraw draw, Vec3 c, double r, double startAngle, int sweptDegrees) {
        double a0 = startAngle;
        // Angles are in radians; the sweep comes in degrees and is converted before adding.
        double a1 = startAngle + Math.toRadians(sweptDegrees);
        // The inner radius of 18% makes a ring wedge rather than a pie slice.
        draw.sector(c, r * 0.18, r, a0, a1, 0x33FFE066);
        draw.line(List.of(c, RotateDrag.onRing(c, r, a0)), 0x88FFE066, 1.5f, true);
        draw.line(List.of(c, RotateDrag.onRing(c, r, a1)), 0xFFFFE066, 2.5f, true);
    }

    /** "+90°", "-90°", "0°". */
    private static String withSign(int degrees) {
        return (degrees > 0 ? "+" : "") + degrees + "°";
    }

    private static void drawBox(GizmoDraw draw, RegionSelection r, boolean active, int rgb) {
        BlockPos lo = r.min();
        BlockPos hi = r.max();
        // Region bounds are inclusive blocks, so the maxima get +1 to cover the last block.
        AABB box = new AABB(lo.getX(), lo.getY(), lo.getZ(), hi.getX() + 1, hi.getY() + 1, hi.getZ() + 1);
        if (active) {
            Vec3 a = new Vec3(box.minX, box.minY, box.minZ);
            Vec3 b = new Vec3(box.maxX, box.maxY, box.maxZ);
            // Active: opaque thick outline, faint fill unless the region has an only-filter.
            draw.box(new AABB(a.x, a.y, a.z, b.x, b.y, b.z), 0xFF000000 | rgb, 2.5f,
                    r.only() != null ? 0 : ((0x22 << 24) | rgb), true);
        } else {
            // Inactive: a thinner translucent outline at alpha 0x88, and never a fill.
            draw.box(box, (0x88 << 24) | rgb, 1.8f, 0, true);
        }
    }

}
