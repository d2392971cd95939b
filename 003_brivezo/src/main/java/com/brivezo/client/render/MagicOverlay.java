package com.brivezo.client.render;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorTool;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.selection.MagicSelect;
import com.brivezo.schematic.selection.RegionSelection;
import com.telrario.common.gizmo.GizmoDraw;
import com.telrario.common.render.WorldRender;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Magic-wand overlays. A {@link Skin} rebuilds its faces off-thread when its
 * source changes and, in between, culls and draws by camera-facing alone.
 * The region fill and the hover pick each have a skin; the scroll wheel's
 * chosen side is drawn separately.
 */
final class MagicOverlay {
    private static final String PICKED = "buildprint:magic";
    private static final String HOVER = "buildprint:magic_hover";
    private static final String WHEEL_SIDE = "buildprint:wheel_side";
    /** Faces above which a pick is not outlined at all. */
    private static final int MAX_FACES = 60_000;
    /** Largest box selection the fill overlay will volume-scan. */
    private static final long MAX_BOX = 4_000_000L;
    /** Nudge off each block plane so faces don't z-fight the blocks. */
    private static final double LIFT = 0.01;

    /**
     * Per-intent overlay state. A source change rebuilds the whole face set on
     * a worker thread; camera movement re-culls the cached set synchronously
     * and re-uploads only when the camera enters another block. An empty
     * {@code faces} means nothing to show or too many to show.
     */
    private static final class Skin {
        final String owner;
        Object source;
        /**
         * Bumped on every rebuild and clear. A worker result is kept only if this still equals the
         * token it started with.
         */
        int run;
        int fill;
        List<MagicSelect.Face> faces;
        /**
         * The block the eye was in at the last upload. Null forces the next update to re-cull and
         * upload.
         */
        BlockPos drawnFrom;

        Skin(String owner) {
            this.owner = owner;
        }

        /** Hide whatever is drawn and drop the face set. */
        void clear() {
            // Hides only when something may be showing, so repeated clears send nothing. The run
            // bump also discards any rebuild still in flight.
            if (source != null) GizmoDraw.hide(owner);
            source = null;
            faces = null;
            run++;
        }

        void update(Object what, int argb) {
            // Boxes and cell sets compare by content, so an unchanged box or an equal hover set
            // skips the rebuild. A tint change alone still rebuilds.
            if (!what.equals(source) || argb != fill) {
                source = what;
                fill = argb;
                int token = ++run;
                CompletableFuture.supplyAsync(() -> {
                    // The source is either a Box, volume-scanned here off the client thread, or a
                    // hover cell set used as is.
                    Set<MagicSelect.Pos> cells = what instanceof Box box
                            ? inside(box) : (Set<MagicSelect.Pos>) what;
                    return cells.isEmpty() ? List.<MagicSelect.Face>of() : MagicSelect.faces(cells);
                }).thenAccept(found -> Minecraft.getInstance().execute(() -> {
                    // A stale run (the source or tint changed again) is dropped here.
                    if (token != run) return;
                    // Over the cap the list is emptied, which hides the pick rather than drawing
                    // part of it.
                    faces = found.size() > MAX_FACES ? List.of() : found;
                    drawnFrom = null;
                }));
            }
            // Nothing to draw until the first rebuild lands.
            if (faces == null) return;
            Vec3 eye = WorldRender.camera().position();
            BlockPos eyePos = BlockPos.containing(eye);
            // A face's facing only flips when the eye crosses a block plane, which puts it in
            // another block. Re-culling inside one block would change nothing.
            if (eyePos.equals(drawnFrom)) return;
            drawnFrom = eyePos;
            GizmoDraw draw = new GizmoDraw();
            for (MagicSelect.Face f : faces)
                if (facing(f, eye)) face(draw, f, fill);
            // An empty set, or every face turned away, hides the overlay.
            if (draw.isEmpty()) GizmoDraw.hide(owner);
            else draw.show(owner);
        }
    }

    private static final Skin PICKED_SKIN = new Skin(PICKED);
    private static final Skin HOVER_SKIN = new Skin(HOVER);
    private static boolean sideShown;

    private MagicOverlay() {
    }

    /**
     * The color supplies RGB and the fill ORs in alpha 0x50, so 0x00FF8800 becomes 0x50FF8800.
     * Alpha bits already in the color combine with it.
     */
    static void update(int color) {
        boolean active = EditorMode.isActive();
        RegionSelection region = active ? EditorMode.selection().active() : null;
        EditorTool tool = EditorController.tool();
        // Fill of the chosen region: only for tools that act on it,
        // and only up to a size the face scan can take.
        if (region != null && tool != null && tool.actsOnSelection()
                && region.volume() <= MAX_BOX) {
            // Keyed on EditorController.boxChanges() too, so edits inside
            // the region trigger a rebuild.
            PICKED_SKIN.update(new Box(region.min(), region.max(),
                    EditorController.boxChanges()), 0x50000000 | color);
        } else {
            // Clearing also discards a region rebuild still pending.
            PICKED_SKIN.clear();
        }
        // Live hover preview of an unapplied per-click pick.
        Set<MagicSelect.Pos> hover = active && EditorController.tool() == EditorTool.MAGIC
                ? EditorController.magicHover() : null;
        if (hover == null) HOVER_SKIN.clear();
        else HOVER_SKIN.update(hover, 0x38FFFFFF);
        // The chosen face, tinted.
        updateWheelSide(active ? EditorController.wheelSide() : null);
    }

    private static void updateWheelSide(MagicSelect.Face side) {
        if (side == null) {
            // sideShown keeps a hide from being sent every frame once the side is gone.
            if (sideShown) GizmoDraw.hide(WHEEL_SIDE);
            sideShown = false;
            return;
        }
        Vec3 a = at(side, side.u0(), side.v0());
        Vec3 b = at(side, side.u1(), side.v0());
        Vec3 c = at(side, side.u1(), side.v1());
        Vec3 d = at(side, side.u0(), side.v1());
        // The second quad repeats the first with its corners reversed, so the tint shows from
        // either side of the face.
        new GizmoDraw().quad(a, b, c, d, 0, 0f, 0x38FFFFFF, true)
                .quad(d, c, b, a, 0, 0f, 0x38FFFFFF, true)
                .show(WHEEL_SIDE);
        sideShown = true;
    }

    /** A box selection's cell key, including the editor's change count. */
    private record Box(BlockPos lo, BlockPos hi, long changes) {
    }

    /** Every non-air cell of a box selection. */
    private static Set<MagicSelect.Pos> inside(Box box) {
        ClientLevel level = Minecraft.getInstance().level;
        Set<MagicSelect.Pos> in = new HashSet<>();
        // With no level, the empty set yields no faces and hides the fill.
        if (level == null) return in;
        MagicSelect.Cells cells = EditorController.cells(level);
        // Bounds are inclusive at both ends. Cells that come back null count as empty.
        for (int x = box.lo().getX(); x <= box.hi().getX(); x++)
            for (int z = box.lo().getZ(); z <= box.hi().getZ(); z++)
                for (int y = box.lo().getY(); y <= box.hi().getY(); y++) {
                    BlockStateRef b = cells.at(x, y, z);
                    if (b != null && !b.isAir())
                        in.add(new MagicSelect.Pos(x, y, z));
                }
        return in;
    }

    /** Whether the camera looks at a face's outside. */
    private static boolean facing(MagicSelect.Face f, Vec3 eye) {
        // Axis 0, 1, 2 picks x, y, z. A back face points toward lower coordinates, so on axis 1
        // with plane 64, an eye at y 70 sees only the front face.
        double c = f.axis() == 0 ? eye.x : f.axis() == 1 ? eye.y : eye.z;
        return f.back() ? c < f.plane() : c > f.plane();
    }

    private static void face(GizmoDraw draw, MagicSelect.Face f, int fill) {
        Vec3 a = at(f, f.u0(), f.v0());
        Vec3 b = at(f, f.u1(), f.v0());
        Vec3 c = at(f, f.u1(), f.v1());
        Vec3 d = at(f, f.u0(), f.v1());
        draw.quad(a, b, c, d, 0, 0f, fill, false);
    }

    /** World point on a face's block plane at block coords (u, v). */
    private static Vec3 at(MagicSelect.Face f, int u, int v) {
        // LIFT moves the quad out on the face's own side. For example, a back face on plane 10
        // sits at 9.99.
        double plane = f.plane() + (f.back() ? -LIFT : LIFT);
        return switch (f.axis()) {
            case 0 -> new Vec3(plane, u, v);
            case 1 -> new Vec3(u, plane, v);
            default -> new Vec3(u, v, plane);
        };
    }

}
