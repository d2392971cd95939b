package com.brivezo.client.edit;

import com.brivezo.schematic.Placement;
import com.telrario.common.gizmo.Handle;
import com.telrario.common.gizmo.MoveDrag;

/**
 * The editor's side of a move-gizmo drag: project the look ray onto the
 * grabbed handle, turn that into whole blocks, and move the build.
 *
 * <p>The projection math is {@link MoveDrag}. This class holds only editor
 * state: where the grab started, and the setOrigin call.
 */
public final class MoveProjector {
    /** Where a drag started: the gizmo grab and the build's origin then. */
    public record Grab(MoveDrag.Grab drag, int ox, int oy, int oz) {
        public Handle handle() {
            return drag.handle();
        }
    }

    private MoveProjector() {
    }

    /**
     * The grab for a handle the ray has just pressed, or null when the ray
     * misses its handle.
     */
    public static Grab begin(Handle handle, Placement p, EditorRaycaster.Ray ray) {
        MoveDrag.Grab drag = MoveDrag.begin(handle, ray.gizmo());
        // The origin is captured once at the grab, so every later frame is measured from it.
        return drag == null ? null : new Grab(drag, p.originX, p.originY, p.originZ);
    }

    /** Moves the build to follow the ray, set relative to the grab's start. */
    public static void apply(Grab grab, Placement p, EditorRaycaster.Ray ray) {
        // A null grab, from a press that missed its handle, makes every frame a no-op.
        if (grab == null) {
            return;
        }
        int[] d = MoveDrag.blocks(grab.drag(), ray.gizmo());
        // The origin is set absolutely from the start, not added per frame. Offsets never
        // compound, and dragging back to the start restores the exact origin.
        p.setOrigin(grab.ox() + d[0], grab.oy() + d[1], grab.oz() + d[2]);
    }
}
