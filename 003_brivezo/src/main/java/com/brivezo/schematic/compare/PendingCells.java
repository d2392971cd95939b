package com.brivezo.schematic.compare;

import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * The nearest pending cells (diff status {@link CellStatus#UNKNOWN} or {@link CellStatus#MISSING})
 * to a player, in world coordinates, through a placement {@link View}, each with the mask of its
 * visible faces.
 */
public final class PendingCells {

    // Face bits of Cell#faces, in the world X/Z frame.
    public static final int WEST = 1;   // -x
    public static final int EAST = 2;   // +x
    public static final int DOWN = 4;   // -y
    public static final int UP = 8;     // +y
    public static final int NORTH = 16; // -z
    public static final int SOUTH = 32; // +z

    /**
     * Always at least one (see the constructor), so peek() in scan() is never reached on an empty
     * heap once size() >= cap.
     */
    private final int cap;
    /** Max-heap on distance: peek() is the worst kept cell, replaced when a nearer one appears. */
    private final PriorityQueue<Ranked> nearest;

    /**
     * How the schematic is placed and drawn: origin, yaw and mirror, an optional slice along one axis
     * ({@code [sliceLo, sliceHi)}) and the material focus.
     */
    public record View(int originX, int originY, int originZ, Placement.Rotation rotation, boolean flipped,
                       boolean slice, SliceAxis sliceAxis, int sliceLo, int sliceHi, MaterialFocus focus) {

        /** The full, unsliced and unfocused view of a placement. */
        public static View of(Placement p) {
            // The slice axis and bounds here are never read while slice is false; every slice test
            // checks slice first.
            return new View(p.originX, p.originY, p.originZ, p.rotation, p.flipped,
                    false, SliceAxis.Y, 0, 0, MaterialFocus.ALL);
        }

        /**
         * lo is inclusive and hi exclusive. A Y slice compares the schematic y, and an X/Z slice
         * compares the rotated footprint coordinate before the origin is added, so the bounds are
         * relative to the origin.
         */
        public View sliced(SliceAxis axis, int lo, int hi) {
            return new View(originX, originY, originZ, rotation, flipped, true, axis, lo, hi, focus);
        }

        /** This view restricted to {@code focus}; {@code null} shows all materials. */
        public View focused(MaterialFocus focus) {
            return new View(originX, originY, originZ, rotation, flipped, slice, sliceAxis, sliceLo, sliceHi,
                    focus == null ? MaterialFocus.ALL : focus);
        }

        /** True when a slice or a material focus hides part of the schematic. */
        boolean partial() {
            // focus is never null here, because View.of and focused() both substitute
            // MaterialFocus.ALL.
            return slice || !focus.isAll();
        }
    }

    /**
     * A pending cell and its visible faces. {@code x},{@code y},{@code z} are world coordinates
     * through the placement view; {@code faces} is a mask of the visible sides
     * ({@link #WEST} … {@link #SOUTH}).
     */
    public record Cell(int x, int y, int z, int faces) {
    }

    private record Ranked(Cell cell, long distSq) {
    }

    /**
     * @param cap how many of the nearest cells to keep (at least one)
     */
    public PendingCells(int cap) {
        this.cap = Math.max(1, cap);
        // Comparing b to a reverses the order, so the head is the farthest kept cell.
        this.nearest = new PriorityQueue<>(this.cap, (a, b) -> Long.compare(b.distSq, a.distSq));
    }

    /** A section that survived the cull, with its squared distance from the player. */
    private record Candidate(int sx, int sy, int sz, long distSq) {}

    /**
     * Add the pending cells within {@code reach} of the player to the nearest set. Only non-empty
     * sections whose world box comes within reach are walked, nearest first, and the walk stops once
     * a section cannot beat the worst kept cell.
     */
    public void scan(Schematic schematic, SchematicDiff diff, View view, int px, int py, int pz, int reach) {
        SchematicBlocks blocks = schematic.blocks();
        int w = blocks.width, h = blocks.height, l = blocks.length;

        // Keep only the sections near enough to matter, then walk them nearest-first so the heap
        // settles early and the rest are rejected on their distance alone.
        List<Candidate> candidates = new ArrayList<>();
        blocks.forEachSection((sx, sy, sz, section) -> {
            if (section.isEmpty()) return; // skip the section before any world bounds/enclosure work
            int[] box = worldBox(view, w, h, l, sx, sy, sz);
            if (box == null) return;       // past the edge or outside a slice
            // This is a cube test on inclusive bounds, the same <= reach rule that is applied per
            // cell below.
            if (box[3] < px - reach || box[0] > px + reach
                    || box[4] < py - reach || box[1] > py + reach
                    || box[5] < pz - reach || box[2] > pz + reach) return;
            // An enclosed section has no exposed faces, so it can never yield a cell. A partial view
            // may uncover its faces, so there it is kept.
            if (!view.partial() && enclosed(blocks, sx, sy, sz)) return;
            // This is the gap from the player to the nearest face of the box, and 0 when the
            // player is inside it. For example, a box with x 10..25 gives dx=5 for px=5 or px=30,
            // and 0 for px=15. Using long keeps the squares from overflowing.
            long dx = Math.max(0, Math.max(box[0] - px, px - box[3]));
            long dy = Math.max(0, Math.max(box[1] - py, py - box[4]));
            long dz = Math.max(0, Math.max(box[2] - pz, pz - box[5]));
            candidates.add(new Candidate(sx, sy, sz, dx * dx + dy * dy + dz * dz));
        });
        // Ascending order is what makes the early break below valid.
        candidates.sort(Comparator.comparingLong(Candidate::distSq));
        int[] worldFace = worldFaces(view, w, l);
        for (Candidate c : candidates) {
            // No cell in a section is nearer than its box, so once a section is at least as far as
            // the worst kept cell, this section and every later one can only tie or lose.
            if (nearest.size() >= cap && c.distSq >= nearest.peek().distSq) break;
            forEachInSection(schematic, diff, view, c.sx, c.sy, c.sz, worldFace, (wx, wy, wz, faces) -> {
                // <= in every axis: inclusive of the reach bound, matching the section selection.
                if (Math.abs(wx - px) <= reach && Math.abs(wy - py) <= reach && Math.abs(wz - pz) <= reach) {
                    long dx = wx - px, dy = wy - py, dz = wz - pz;
                    long distSq = dx * dx + dy * dy + dz * dz;
                    // Ties keep the cell already held, so equal distances never churn the heap.
                    if (nearest.size() >= cap && nearest.peek().distSq <= distSq) return;
                    // Evict before adding so the heap never grows past cap.
                    if (nearest.size() >= cap) nearest.poll();
                    nearest.add(new Ranked(new Cell(wx, wy, wz, faces), distSq));
                }
            });
        }
    }

    /**
     * Visit one section's pending cells in world coordinates, hidden faces culled: for each, the
     * bitmask of its visible faces. A face shows when the neighbouring cell is out of the schematic,
     * air, flowing liquid, or not drawn in this view.
     */
    public static void section(Schematic schematic, SchematicDiff diff, View view, int sx, int sy, int sz, CellSink out) {
        SchematicBlocks blocks = schematic.blocks();
        int w = blocks.width, l = blocks.length;
        PalettedSection section = blocks.sectionAt(sx, sy, sz);
        if (section == null || section.isEmpty()) return;
        // An enclosed section yields nothing — see scan().
        if (!view.partial() && enclosed(blocks, sx, sy, sz)) return;
        forEachInSection(schematic, diff, view, sx, sy, sz, worldFaces(view, w, l), out);
    }

    /**
     * Visit a section's pending cells in world coordinates with their visible-face mask ({@code
     * CellSink#cell}), hidden faces culled. {@code worldFace} maps each section-local face to the
     * world face it points at under the view's yaw and mirror.
     */
    private static void forEachInSection(Schematic schematic, SchematicDiff diff, View view,
            int sx, int sy, int sz, int[] worldFace, CellSink out) {
        SchematicBlocks blocks = schematic.blocks();
        int w = blocks.width, h = blocks.height, l = blocks.length;
        PalettedSection section = blocks.sectionAt(sx, sy, sz);
        // Without a diff every non-air cell counts as pending.
        byte[] statuses = diff == null ? null : diff.statusSection(sx, sy, sz);
        // Sections are 16 cubed, so base = index × 16. Statuses are indexed y-major as (ly << 8) |
        // (lz << 4) | lx; for example lx=3, ly=2, lz=1 gives 531.
        int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
        // 4096 = 16³. Only a non-partial view may use this shortcut, because a slice or focus can
        // hide neighbours and expose interior faces.
        boolean full = !view.partial() && section.nonAirCount() == 4096 && !hasFlowing(section);
        // Only the section's non-air blocks are visited.
        section.forEachNonAir((lx, ly, lz, ref) -> {
            // With every local coordinate in 1..14, all six neighbours fall inside this same full
            // section.
            if (full && lx > 0 && lx < 15 && ly > 0 && ly < 15 && lz > 0 && lz < 15) {
                return; // interior of a full section — no face can be visible
            }
            int x = baseX + lx, y = baseY + ly, z = baseZ + lz;
            if (x >= w || y >= h || z >= l) {
                return; // a schematic edge the section grid over-covers
            }
            // Only cells the diff reports as unknown or missing.
            if (statuses != null && !pending(statuses[(ly << 8) | (lz << 4) | lx])) {
                return;
            }
            // Flowing liquid is never a target — see LiquidCells.
            if (LiquidCells.flowing(ref)) {
                return;
            }
            // Materials outside the focus are not shown.
            if (!view.focus.shows(ref.id())) {
                return;
            }
            // A face shows when the neighbour is not a drawn cell in the same view.
            int localFaces = localFaces(blocks, section, view, x, y, z, lx, ly, lz);
            if (localFaces == 0) {
                return;
            }
            // The footprint transform runs only after the cheaper rejections above.
            FootprintTransform.XZ f = FootprintTransform.apply(view.rotation, view.flipped, w, l, x, z);
            if (!inSlice(view, y, f)) {
                return;
            }
            // Translate each local face to the world face it points at under yaw/mirror.
            int faces = 0;
            // Bit i of localFaces is 1 << i in WEST, EAST, DOWN, UP, NORTH, SOUTH order, which is
            // the same order as the worldFace array.
            for (int i = 0; i < 6; i++) {
                if ((localFaces & (1 << i)) != 0) {
                    faces |= worldFace[i];
                }
            }
            out.cell(view.originX + f.x(), view.originY + y, view.originZ + f.z(), faces);
        });
    }

    /** Per-cell output of a section walk. */
    @FunctionalInterface
    public interface CellSink {
        void cell(int worldX, int worldY, int worldZ, int faces);
    }

    /**
     * True when the section and all six neighbouring sections lie wholly inside the schematic and are
     * full, so none of the section's blocks has an exposed face.
     */
    private static boolean enclosed(SchematicBlocks blocks, int sx, int sy, int sz) {
        // A neighbour that runs past the schematic never counts as full, so edge sections are
        // never enclosed.
        return full(blocks, sx, sy, sz)
            && full(blocks, sx - 1, sy, sz) && full(blocks, sx + 1, sy, sz)
            && full(blocks, sx, sy - 1, sz) && full(blocks, sx, sy + 1, sz)
            && full(blocks, sx, sy, sz - 1) && full(blocks, sx, sy, sz + 1);
    }

    private static boolean full(SchematicBlocks blocks, int sx, int sy, int sz) {
        // The section must fit wholly inside the schematic. For example, with width 40, sections 0
        // and 1 qualify (32 ≤ 40) but section 2 does not (48 > 40).
        if (sx < 0 || sy < 0 || sz < 0
                || (sx + 1) << 4 > blocks.width || (sy + 1) << 4 > blocks.height
                || (sz + 1) << 4 > blocks.length) {
            return false;
        }
        PalettedSection s = blocks.sectionAt(sx, sy, sz);
        return s != null && s.nonAirCount() == 4096 && !hasFlowing(s);
    }

    /** True when any cell of the section is flowing liquid, which is never a drawn neighbour. */
    private static boolean hasFlowing(PalettedSection s) {
        // The palette is scanned, not the 4096 cells.
        boolean[] flowing = {false};
        s.forEachState((ref, n) -> flowing[0] |= LiquidCells.flowing(ref));
        return flowing[0];
    }

    /** The nearest pending cells kept so far, at most {@link #cap}, in no particular order. */
    public List<Cell> cells() {
        // Heap iteration order is unspecified, so callers that need the cells by distance must
        // sort them.
        List<Cell> out = new ArrayList<>(nearest.size());
        for (Ranked r : nearest) out.add(r.cell);
        return out;
    }

    /** {@link CellStatus#UNKNOWN} or {@link CellStatus#MISSING}. */
    private static boolean pending(byte status) {
        // This compares against enum ordinals, so the bytes from statusSection must use CellStatus
        // ordinal order.
        return status == CellStatus.UNKNOWN.ordinal() || status == CellStatus.MISSING.ordinal();
    }

    /**
     * The faces of a cell with no drawn cell next door, as a {@link #WEST}…{@link #SOUTH} mask in
     * schematic-local axes. The section's own blocks are read from the section; across a section edge
     * {@link SchematicBlocks#get} is used.
     */
    private static int localFaces(SchematicBlocks blocks, PalettedSection section, View view,
                                  int x, int y, int z, int lx, int ly, int lz) {
        int faces = 0;
        if (!blockAt(blocks, section, view, x - 1, y, z, lx - 1, ly, lz)) faces |= WEST;
        if (!blockAt(blocks, section, view, x + 1, y, z, lx + 1, ly, lz)) faces |= EAST;
        if (!blockAt(blocks, section, view, x, y - 1, z, lx, ly - 1, lz)) faces |= DOWN;
        if (!blockAt(blocks, section, view, x, y + 1, z, lx, ly + 1, lz)) faces |= UP;
        if (!blockAt(blocks, section, view, x, y, z - 1, lx, ly, lz - 1)) faces |= NORTH;
        if (!blockAt(blocks, section, view, x, y, z + 1, lx, ly, lz + 1)) faces |= SOUTH;
        return faces;
    }

    /** Is there a drawn cell at ({@code x},{@code y},{@code z}) in this view: inside the schematic,
     *  not air, not flowing liquid, shown by the focus and inside the slice. */
    private static boolean blockAt(SchematicBlocks blocks, PalettedSection section, View view, int x, int y, int z,
                                   int lx, int ly, int lz) {
        if (x < 0 || y < 0 || z < 0 || x >= blocks.width || y >= blocks.height || z >= blocks.length) {
            return false;
        }
        // OR-ing the three values is negative when any one of them is negative, so a single test
        // checks all three lower bounds. Neighbour offsets only range over -1..16.
        boolean inSection = (lx | ly | lz) >= 0 && lx < 16 && ly < 16 && lz < 16;
        BlockStateRef ref = inSection ? section.get(lx, ly, lz) : blocks.get(x, y, z);
        if (ref.isAir() || LiquidCells.flowing(ref)) return false;
        if (!view.focus.shows(ref.id())) return false;
        if (!view.slice) return true;
        // Y slicing decides by the schematic y.
        if (view.sliceAxis == SliceAxis.Y) return y >= view.sliceLo && y < view.sliceHi;
        // X/Z slices decide by the transformed footprint cell.
        return inSlice(view, y, FootprintTransform.apply(view.rotation, view.flipped, blocks.width, blocks.length, x, z));
    }

    /** Per {@link #localFaces} bit, the world {@link #WEST}…{@link #SOUTH} face the local face points
     *  at once the view's yaw and mirror are applied (y is unchanged). */
    private static int[] worldFaces(View view, int w, int l) {
        // Only the difference between unit steps is used, so the origin and size offsets cancel
        // out. Under a quarter-turn each step is a single axis move.
        FootprintTransform.XZ o = FootprintTransform.apply(view.rotation, view.flipped, w, l, 0, 0);
        FootprintTransform.XZ px = FootprintTransform.apply(view.rotation, view.flipped, w, l, 1, 0);
        FootprintTransform.XZ pz = FootprintTransform.apply(view.rotation, view.flipped, w, l, 0, 1);
        int east = face(px.x() - o.x(), px.z() - o.z());   // +local-x → where +x points
        int south = face(pz.x() - o.x(), pz.z() - o.z());  // +local-z → where +z points
        // The entries are indexed by localFaces bit position; y is untouched by yaw and mirror.
        return new int[]{opposite(east), east, DOWN, UP, opposite(south), south};
    }

    private static int face(int dx, int dz) {
        if (dx > 0) return EAST;
        if (dx < 0) return WEST;
        // For a quarter-turn image of a unit step, dx == 0 implies dz is ±1.
        return dz > 0 ? SOUTH : NORTH;
    }

    private static int opposite(int face) {
        return switch (face) {
            case WEST -> EAST; case EAST -> WEST;
            // Only horizontal faces from face() reach here, so default stands for NORTH.
            case SOUTH -> NORTH; default -> SOUTH;
        };
    }

    /** Does the slice choose this voxel? Y slices test the schematic y, X/Z slices the footprint cell
     *  ({@code f}, already through the view's yaw+mirror). */
    static boolean inSlice(View view, int y, FootprintTransform.XZ f) {
        if (!view.slice) return true;
        int coord = switch (view.sliceAxis) {
            case Y -> y;
            case X -> f.x();
            case Z -> f.z();
        };
        // The slice is half-open, [sliceLo, sliceHi).
        return coord >= view.sliceLo && coord < view.sliceHi;
    }

    /**
     * World-space (x0, y0, z0, x1, y1, z1 — all inclusive) bounding box of section (sx, sy, sz) within
     * the schematic, or {@code null} when the section lies past the schematic's edge or a slice cuts it
     * out entirely. Placement yaw is a quarter-turn, so the footprint maps to an axis-aligned XZ box;
     * the two opposite corners in schematic space, transformed independently, give the min/max in world
     * XZ. Y maps 1:1 (offset only).
     */
    public static int[] worldBox(View view, int w, int h, int l, int sx, int sy, int sz) {
        int x0 = sx << 4, y0 = sy << 4, z0 = sz << 4;
        // This clamps to the schematic. For example, w=40 and sx=2 give x0=32 and x1=39.
        int x1 = Math.min(w, x0 + 16) - 1;
        int y1 = Math.min(h, y0 + 16) - 1;
        int z1 = Math.min(l, z0 + 16) - 1;
        // A section past the edge inverts the range. For example, w=32 and sx=2 give x0=32 and
        // x1=31.
        if (x1 < x0 || y1 < y0 || z1 < z0) {
            return null;
        }
        // Under a quarter-turn or mirror, opposite corners stay opposite, so their min/max spans
        // the whole box.
        FootprintTransform.XZ a = FootprintTransform.apply(view.rotation, view.flipped, w, l, x0, z0);
        FootprintTransform.XZ b = FootprintTransform.apply(view.rotation, view.flipped, w, l, x1, z1);
        int fx0 = Math.min(a.x(), b.x());
        int fx1 = Math.max(a.x(), b.x());
        int fz0 = Math.min(a.z(), b.z());
        int fz1 = Math.max(a.z(), b.z());
        if (view.slice) {
            int lo = switch (view.sliceAxis) { case Y -> y0; case X -> fx0; case Z -> fz0; };
            int hi = switch (view.sliceAxis) { case Y -> y1; case X -> fx1; case Z -> fz1; };
            // The box is inclusive and the slice half-open, so they overlap exactly when hi >=
            // sliceLo and lo < sliceHi.
            if (hi < view.sliceLo || lo >= view.sliceHi) {
                return null;
            }
        }
        return new int[] { view.originX + fx0, view.originY + y0, view.originZ + fz0,
                           view.originX + fx1, view.originY + y1, view.originZ + fz1 };
    }
}
