package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * A cursor over the cells still to be built (missing, wrong block or unknown) that a {@link Wanted} rule wants, across
 * a set of {@link Source sources}, handed back nearest-first: ordered in rings of half a block around the eye, and
 * within a ring by how directly the cell lies along the look direction, then by distance, then lowest first.
 *
 * <p>Sections are opened lazily, nearest first, and only as far as the work budget set by {@link #allow} reaches. With
 * a {@link Support} check, a section in which nothing could be placed is remembered by its source and skipped until
 * {@link Source#blockChanged}, {@link Source#chunkLoaded} or {@link Source#forgetSupport} forgets it.
 */
public final class OpenCells {
    /** Decides which blocks, and which cells holding them, the cursor should yield. */
    public interface Wanted {
        boolean block(BlockStateRef ref);
        default boolean cell(BlockStateRef ref, int x, int y, int z) { return true; }
    }

    /** Whether the given block could be placed at the given world position now. */
    public interface Support {
        boolean placeable(int wx, int wy, int wz, BlockStateRef ref);
    }

    /** One schematic, its diff and its view in the world, as far as this cursor needs of them. Also remembers the
     *  sections in which a support check found nothing placeable. */
    public static final class Source {
        private final Schematic schematic;
        private final SchematicDiff diff;
        private final PendingCells.View view;
        private final List<int[]> boxes = new ArrayList<>();
        private final Set<BlockStateRef> palette = new HashSet<>();
        private final Map<Long, int[]> unsupported = new HashMap<>();

        public Source(Schematic schematic, SchematicDiff diff, PendingCells.View view) {
            this.schematic = schematic;
            this.diff = diff;
            this.view = view;
            var blocks = schematic.blocks();
            blocks.forEachSection((sx, sy, sz, section) -> {
                if (section.isEmpty()) return;
                int[] box = PendingCells.worldBox(view, blocks.width, blocks.height, blocks.length, sx, sy, sz);
                if (box == null) return;
                // Layout is section indices sx, sy, sz, then the world box as min x, y, z at 3..5
                // and inclusive max x, y, z at 6..8. chunkLoaded and add read these fixed
                // positions.
                boxes.add(new int[]{sx, sy, sz, box[0], box[1], box[2], box[3], box[4], box[5]});
                section.forEachState((ref, cnt) -> { if (!ref.isAir()) palette.add(ref); });
            });
        }

        /** Whether this source holds any block that is shown by the focus, still has cells left to do, and is wanted. */
        boolean wants(Wanted wanted) {
            for (var ref : palette) {
                if (view.focus().shows(ref.id()) && diff.leftFor(ref.id()) > 0 && wanted.block(ref)) return true;
            }
            return false;
        }

        /**
         * A block in the world changed: forgets the unsupported sections holding it or one of its six neighbours, so
         * they are asked again. Returns whether any section was forgotten.
         */
        public boolean blockChanged(int wx, int wy, int wz) {
            // Nothing is remembered, so the six lookups are skipped.
            if (unsupported.isEmpty()) return false;
            boolean forgot = forget(wx, wy, wz);
            forgot |= forget(wx - 1, wy, wz);
            forgot |= forget(wx + 1, wy, wz);
            forgot |= forget(wx, wy - 1, wz);
            forgot |= forget(wx, wy + 1, wz);
            forgot |= forget(wx, wy, wz - 1);
            forgot |= forget(wx, wy, wz + 1);
            return forgot;
        }

        private boolean forget(int wx, int wy, int wz) {
            int sw = schematic.width(), sl = schematic.length();
            // Maps the world offset back to schematic-local x and z, undoing the view's rotation
            // and flip.
            var p = FootprintTransform.inverse(view.rotation(), view.flipped(), sw, sl,
                    wx - view.originX(), wz - view.originZ());
            int ly = wy - view.originY();
            if (p.x() < 0 || p.x() >= sw || p.z() < 0 || p.z() >= sl || ly < 0 || ly >= schematic.height()) return false;
            // Sections are 16 blocks on a side, so shifting by 4 turns a schematic-local cell into
            // the key of its section.
            return unsupported.remove(key(p.x() >> 4, ly >> 4, p.z() >> 4)) != null;
        }

        /** A chunk was loaded: forgets the unsupported sections whose world box reaches the chunk or the one-block
         *  border around it. Returns whether any section was forgotten. */
        public boolean chunkLoaded(int chunkX, int chunkZ) {
            final int minX = chunkX << 4, maxX = minX + 15, minZ = chunkZ << 4, maxZ = minZ + 15;
            // The border is one block wide because a block just across the chunk edge can make a
            // cell placeable. For chunk 2, x runs 32..47, so a box whose min x is 48 is still
            // forgotten.
            return unsupported.values().removeIf(b ->
                b[3] <= maxX + 1 && b[6] >= minX - 1 && b[5] <= maxZ + 1 && b[8] >= minZ - 1);
        }

        /** Forgets every section remembered as unsupported. */
        public void forgetSupport() { unsupported.clear(); }

        private static long key(int sx, int sy, int sz) {
            // Each section index gets 21 bits. sz is not masked, so it must stay non-negative and
            // below 2^21 to keep clear of sy's bits.
            return (long) sx << 42 | (long) sy << 21 | sz;
        }

        public boolean describes(Schematic s, SchematicDiff d, PendingCells.View v) {
            // The schematic and diff must be the same instances. The view only has to be equal.
            return schematic == s && diff == d && view.equals(v);
        }
    }

    /** A cell the cursor found -- where it stands, what it is, and the status it was found with. */
    public record Cell(int worldX, int worldY, int worldZ, int x, int y, int z, BlockStateRef ref, CellStatus status,
            Object tag) { }

    private static final CellStatus[] STATUSES = CellStatus.values();

    /** One source added to this cursor, with the rules judging its cells and the tag its cells carry. */
    private record Added(Source source, Wanted wanted, Support support, Object tag) { }

    private record Unopened(Added from, int[] box, double distSq) { }

    private record Ranked(Cell cell, int ring, double facing, double distSq) { }

    private final double eyeX, eyeY, eyeZ, lookX, lookY, lookZ;
    private final PriorityQueue<Ranked> ready = new PriorityQueue<>((a, b) -> {
        // Rings ascend, higher facing first, then nearer, then lower worldY.
        if (a.ring != b.ring) return Integer.compare(a.ring, b.ring);
        if (a.facing != b.facing) return Double.compare(b.facing, a.facing);
        if (a.distSq != b.distSq) return Double.compare(a.distSq, b.distSq);
        return Integer.compare(a.cell.worldY(), b.cell.worldY());
    });
    /**
     * Sections of added sources wait here until the next call to next() ranks them.
     */
    private final List<Unopened> toQueue = new ArrayList<>(); // until the next ranking -- see next()
    private PriorityQueue<Unopened> unopened;
    /**
     * Unlimited until allow is first called.
     */
    private long allowed = Long.MAX_VALUE, work;

    public OpenCells(double eyeX, double eyeY, double eyeZ, double lookX, double lookY, double lookZ) {
        this.eyeX = eyeX;
        this.eyeY = eyeY;
        this.eyeZ = eyeZ;
        this.lookX = lookX;
        this.lookY = lookY;
        this.lookZ = lookZ;
    }

    /** Offers every cell of {@code source} the given wanting wants, each carrying {@code tag} back to whoever placed it. */
    public void add(Source source, Wanted wanted, Object tag) {
        add(source, wanted, null, tag);
    }

    /** As {@link #add(Source, Wanted, Object)}, but a cell is only yielded if {@code support}, when given, says it can
     *  be placed. A section in which nothing is placeable is remembered by the source and skipped afterwards. */
    public void add(Source source, Wanted wanted, Support support, Object tag) {
        if (!source.wants(wanted)) return;
        Added added = new Added(source, wanted, support, tag);
        for (var b : source.boxes) {
            // The max is inclusive, so +1 reaches the far face of the last cell.
            double dx = gap(eyeX, b[3], b[6] + 1), dy = gap(eyeY, b[4], b[7] + 1), dz = gap(eyeZ, b[5], b[8] + 1);
            // Ranked by the distance from the eye to the section's box; the section itself is only read in open().
            toQueue.add(new Unopened(added, b, dx * dx + dy * dy + dz * dz));
        }
    }

    /** Allows this many more units of work from now on. */
    public void allow(long more) { allowed = work + more; }

    public long work() { return work; }

    /** Whether there is anything left to yield, should the budget ever arrive. */
    public boolean exhausted() {
        return ready.isEmpty() && toQueue.isEmpty() && (unopened == null || unopened.isEmpty());
    }

    /** The nearest remaining cell, opening as many sections as the budget allows in order to decide it, or null when
     *  the budget is spent or nothing is left. */
    public Cell next() {
        // The queue is made on the first call; sections added since the last call are ranked on each call.
        if (unopened == null) {
            // PriorityQueue rejects an initial capacity below 1, which an empty toQueue would
            // give.
            unopened = new PriorityQueue<>(Math.max(1, toQueue.size()), (a, b) -> Double.compare(a.distSq, b.distSq));
        }
        unopened.addAll(toQueue);
        toQueue.clear();
        // A returned cell, an opened section and each non-air cell visited all cost one unit. A
        // section is always read whole, so work can pass allowed.
        while (work < allowed) {
            Unopened u = unopened.peek();
            Ranked best = ready.peek();
            // Every cell of an unopened section is at least that section's box distance away, so
            // its ring cannot be below ring(u.distSq). A ready cell is only safe to return when
            // its ring is strictly lower. In an equal ring, an unopened cell could still face more
            // directly.
            if (best != null && (u == null || best.ring < ring(u.distSq))) { work++; return ready.poll().cell; }
            if (u == null) return null;
            unopened.poll();
            work++;
            open(u);
        }
        return null;
    }

    private void open(Unopened u) {
        Source source = u.from.source;
        Wanted wanted = u.from.wanted;
        Support support = u.from.support;
        var blocks = source.schematic.blocks();
        int sx = u.box[0], sy = u.box[1], sz = u.box[2];
        PalettedSection section = blocks.sectionAt(sx, sy, sz);
        if (section == null || section.nonAirCount() <= source.diff.doneIn(sx, sy, sz)) return; // nothing left to do here
        long skey = Source.key(sx, sy, sz);
        // Without a support check, a section remembered as unsupported is still opened.
        if (support != null && source.unsupported.containsKey(skey)) return; // remembered below, not asked again
        boolean want[] = {false};
        // The palette is scanned once, so a section with no wanted block skips the per-cell loop.
        section.forEachState((ref, cnt) -> { if (!ref.isAir() && source.view.focus().shows(ref.id()) && wanted.block(ref)) want[0] = true; });
        if (!want[0]) return; // no wanted block in this section
        byte[] statuses = source.diff.statusSection(sx, sy, sz);
        int w = blocks.width, h = blocks.height, l = blocks.length, bx = sx << 4, by = sy << 4, bz = sz << 4;
        boolean[] placeable = {false};
        section.forEachNonAir((lx, ly, lz, ref) -> {
            work++;
            int x = bx + lx, y = by + ly, z = bz + lz;
            if (x >= w || y >= h || z >= l) return; // padding of a partial section
            // Statuses are stored y-major, then z, then x. For lx 3, ly 1, lz 2 the index is 256 +
            // 32 + 3 = 291. A section without statuses counts every cell as UNKNOWN.
            CellStatus st = statuses == null ? CellStatus.UNKNOWN : STATUSES[statuses[ly << 8 | lz << 4 | lx]];
            if (st != CellStatus.MISSING && st != CellStatus.WRONG_BLOCK && st != CellStatus.UNKNOWN) return;
            PendingCells.View view = source.view;
            if (!view.focus().shows(ref.id())) return;
            FootprintTransform.XZ p = FootprintTransform.apply(view.rotation(), view.flipped(), w, l, x, z);
            if (!PendingCells.inSlice(view, y, p)) return;
            boolean sought = wanted.block(ref) && wanted.cell(ref, x, y, z);
            if (!sought) {
                // An unwanted cell is only checked for placeability, and only until one placeable cell is found.
                if (support == null || placeable[0]) {
                    return;
                }
            }
            int wx = view.originX() + p.x(), wy = view.originY() + y, wz = view.originZ() + p.z();
            if (support != null) {
                if (!support.placeable(wx, wy, wz, ref)) return;
                placeable[0] = true;
                // The cell still counted toward placeable[0], so the section is not remembered as
                // unsupported.
                if (!sought) return; // placeable, but not wanted
            }
            double dx = wx + 0.5 - eyeX, dy = wy + 0.5 - eyeY, dz = wz + 0.5 - eyeZ;
            double distSq = dx * dx + dy * dy + dz * dz;
            // A cell whose centre is within 0.001 of the eye gets the best facing, which avoids
            // dividing by zero.
            double facing = distSq <= 1e-6 ? 1 : (dx * lookX + dy * lookY + dz * lookZ) / Math.sqrt(distSq);
            ready.add(new Ranked(new Cell(wx, wy, wz, x, y, z, ref, st, u.from.tag), ring(distSq), facing, distSq));
        });
        // Remembered only when no cell, wanted or not, was placeable.
        if (support != null && !placeable[0]) source.unsupported.put(skey, u.box);
    }

    // Rings of half a block, so that facing cannot push a cell of a farther ring ahead of one of a nearer ring.
    private static int ring(double distSq) { return (int) Math.round(Math.sqrt(distSq) * 2); }

    private static double gap(double eye, double min, double max) {
        // Zero when the eye lies within the interval, otherwise the distance to the nearer end.
        return eye < min ? min - eye : eye > max ? eye - max : 0;
    }
}
