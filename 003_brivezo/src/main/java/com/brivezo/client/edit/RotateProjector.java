package com.brivezo.client.edit;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;
import com.telrario.common.gizmo.Handle;
import com.telrario.common.gizmo.RotateDrag;

import net.minecraft.core.BlockPos;

/**
 * The editor's side of a rotate-gizmo drag: which ring was grabbed, and what
 * the ray's angle around it says about the build.
 *
 * <p>The grab remembers the angle under the ray and the build's rotation and
 * centre at that moment; every frame the swept angle is rounded to whole
 * quarter turns from there, and the build is set to that rotation around the
 * pivot. The ring math lives in {@link RotateDrag}.
 */
public final class RotateProjector {
    /** Where a grab began: the ring, the angle under the ray, the build then. */
    public record Grab(
            Handle handle,
            double startAngle,
            Placement.Rotation startRotation,
            int centreX2,
            int centreZ2,
            int pivotX2,
            int pivotZ2) {
        /**
         * The ring grab is rebuilt from the stored handle and start angle on each call.
         */
        RotateDrag.Grab ring() {
            return new RotateDrag.Grab(handle, startAngle);
        }
    }

    private RotateProjector() {
    }

    /**
     * The grab for a ring the ray has just pressed, or null when there is no
     * build or the ray misses the ring.
     */
    public static Grab begin(
            Handle handle,
            LoadedSchematic loaded,
            EditorRaycaster.Ray ray,
            BlockPos pivot) {
        // With no loaded build there is nothing to turn, so no grab starts.
        if (loaded == null) {
            return null;
        }
        RotateDrag.Grab ring = RotateDrag.begin(handle, ray.gizmo());
        if (ring == null) {
            return null;
        }
        // Bounds are read once at the grab, so every frame turns from the build as it stood then.
        var bounds = DiffScanner.worldBounds(loaded);
        // The point the turn holds: the pivot when there is one, else the
        // centre, so the build turns in place.
        return new Grab(
                handle,
                ring.startAngle(),
                loaded.placement().rotation,
                PlacementTransform.centreX2(bounds),
                PlacementTransform.centreZ2(bounds),
                pivot != null
                        ? pivot.getX() * 2
                        : PlacementTransform.centreX2(bounds),
                pivot != null
                        ? pivot.getZ() * 2
                        : PlacementTransform.centreZ2(bounds));
    }

    /**
     * Turns the build by the swept angle rounded to whole quarter turns,
     * set from the grab's starting rotation, around the grab's pivot.
     */
    public static void apply(Grab grab, LoadedSchematic loaded, EditorRaycaster.Ray ray) {
        if (grab == null || loaded == null) {
            return;
        }
        // A ray that has left the ring leaves the build where it stands.
        if (RotateDrag.angleAt(grab.handle(), ray.gizmo()) == null) {
            return;
        }
        // Math.round rounds halves upward. 44° gives 0 turns, 46° gives 1, and -135° gives -1.
        int q = (int) Math.round(sweptDegrees(grab, ray) / 90.0);
        // The new centre comes from the start centre, pivot and total quarter turns, so frames
        // never compound.
        int[] c = PlacementTransform.centreAfterTurn(
                grab.centreX2(), grab.centreZ2(), grab.pivotX2(), grab.pivotZ2(), q);
        // The turn count is applied to the starting rotation, not to the current one.
        PlacementTransform.rotateAround(loaded, grab.startRotation().turned(q), c[0], c[1]);
    }

    /** The swept angle, from where the grab began. */
    public static int sweptDegrees(Grab grab, EditorRaycaster.Ray ray) {
        // A null grab sweeps 0 degrees.
        return grab == null ? 0 : RotateDrag.sweptDegrees(grab.ring(), ray.gizmo());
    }
}
