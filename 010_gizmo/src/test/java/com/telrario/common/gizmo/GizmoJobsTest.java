/*
 * Tests the gizmo pieces over a flat ground at height 64. They cover building a PointPath and
 * offering a split point, Spline's nearest-stretch search, and picking and dragging the translate
 * handles. They also check which rotation arcs face the eye, and how GizmoDraw.show turns shapes
 * into an owner's WorldBoxes batch, read through reflection.
 */
package com.telrario.common.gizmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GizmoJobsTest {
    /**
     * Every (x, z) maps to height 64, ignoring terrain.
     */
    static final PointPath.Ground FLAT = (x, z) -> new Vec3(x, 64, z);

    static void aim(PointPath path, Vec3 at) {
        // A ray from 10 blocks straight above the point, pointing down, so the aim lands on at.
        path.update(Ray.of(at.add(0, 10, 0), new Vec3(0, -1, 0)), at, FLAT);
    }

    /** TR-J52: aiming at a stretch of the path offers a new point inside it, found by Spline. */
    @Test
    void TR_J52_aimingBetweenPointsSplitsTheStretch() {
        PointPath path = new PointPath().configure(16, false, 1);
        for (Vec3 p : List.of(new Vec3(0, 64, 0), new Vec3(10, 64, 0), new Vec3(10, 64, 10))) {
            aim(path, p);
            path.press(p);
            path.release();
        }
        assertEquals(3, path.size());
        aim(path, new Vec3(10.4, 64, 5));
        assertNotNull(path.insert());
        // (10.4, 5) is 0.4 from the stretch (10, 0) to (10, 10) but about 5.02 from the first one,
        // so the new point goes after index 1.
        assertEquals(1, path.insert().after());
    }

    @Test
    void splineFindsTheNearestStretchWithinGrab() {
        List<Vec3> line = List.of(new Vec3(0, 0, 0), new Vec3(10, 0, 0), new Vec3(10, 0, 10));
        // (4, 0.5) projects to (4, 0), 0.5 away; (10.3, 6) is 0.3 from stretch 1; (5, 5) is 5 from
        // both stretches, beyond grab 1; a single point has no stretch.
        assertEquals(0, Spline.nearest(line, 4, 0.5, 1).stretch());
        assertEquals(0.5, Spline.nearest(line, 4, 0.5, 1).distance(), 1e-9);
        assertEquals(1, Spline.nearest(line, 10.3, 6, 1).stretch());
        assertNull(Spline.nearest(line, 5, 5, 1));
        assertNull(Spline.nearest(List.of(new Vec3(0, 0, 0)), 0, 0, 1));
    }

    /** TR-J49, TR-J50: a ray at the x arrow grabs that arrow, and dragging along x moves by whole blocks on x only. */
    @Test
    void TR_J49_J50_arrowIsPickedAndDraggedAlongItsAxis() {
        Vec3 base = new Vec3(0.5, 64, 0.5), eye = new Vec3(0.5, 80, -20);
        List<Handle> handles = Handles.translate(base, eye);
        // An aim point on the first handle, the x arrow, used both to pick it and to start the
        // drag.
        Vec3 onArrow = handles.get(0).arrowTip().add(base).scale(0.5);
        Handle grabbed = Handles.pick(handles, Ray.of(eye, onArrow.subtract(eye)));
        assertEquals(Handle.Kind.AXIS, grabbed.kind());
        assertEquals(0, grabbed.axis());
        // A ray straight up from the eye misses every handle.
        assertNull(Handles.pick(handles, Ray.of(eye, new Vec3(0, 1, 0))));

        MoveDrag.Grab grab = MoveDrag.begin(grabbed, Ray.of(eye, onArrow.subtract(eye)));
        // Shifting the aim point 3 blocks along x must give a move of exactly 3 on x and nothing
        // on y or z.
        int[] moved = MoveDrag.blocks(grab, Ray.of(eye, onArrow.add(3, 0, 0).subtract(eye)));
        assertEquals(List.of(3, 0, 0), List.of(moved[0], moved[1], moved[2]));
    }

    /** TR-J49: the transform arcs offered are the quarters facing the eye, also when it looks up from below. */
    @Test
    void transformArcsFaceTheEyeFromBelowToo() {
        // The eye sits below the base, 4 blocks lower, and off towards +x and +z.
        List<Integer> arcs = Handles.transform(new Vec3(0.5, 64, 0.5), new Vec3(20.5, 60, 10.5)).stream()
                .filter(h -> h.kind() == Handle.Kind.ARC).map(Handle::axis2).toList();
        assertEquals(List.of(0, 1), arcs);
    }

    @SuppressWarnings("unchecked")
    static java.util.Map<String, com.telrario.common.render.WorldBoxes.Batch> batches() throws Exception {
        // batches is private and takes a Map; reflection calls it with an empty map and reads back
        // the batches by owner.
        var m = com.telrario.common.render.WorldBoxes.class.getDeclaredMethod("batches", java.util.Map.class);
        m.setAccessible(true);
        return (java.util.Map<String, com.telrario.common.render.WorldBoxes.Batch>) m.invoke(null, new java.util.HashMap<>());
    }

    /** TR-J51: shown gizmos become the owner's overlay batch; equal content keeps its version, hiding drops it. */
    @Test
    void TR_J51_shownGizmosBecomeTheOwnersBatch() throws Exception {
        Vec3 c = new Vec3(0.5, 64.5, 0.5);
        // One cube and one arrow give one box and six lines; the first line carries X_RED with
        // full alpha added.
        new GizmoDraw().cube(c, 0.5, GizmoDraw.CENTER, 2f, 0x40).arrow(c, c.add(2, 0, 0), 0.3, GizmoDraw.X_RED, 2f).show("j51");
        var batch = batches().get("j51");
        assertEquals(1, batch.boxes().size());
        assertEquals(6, batch.lines().size());
        assertEquals(0xFF000000 | GizmoDraw.X_RED, batch.lines().getFirst().argb());
        new GizmoDraw().cube(c, 0.5, GizmoDraw.CENTER, 2f, 0x40).arrow(c, c.add(2, 0, 0), 0.3, GizmoDraw.X_RED, 2f).show("j51");
        // Showing identical content again keeps the batch's version.
        assertEquals(batch.version(), batches().get("j51").version());
        GizmoDraw.hide("j51");
        assertNull(batches().get("j51"));
    }
}
