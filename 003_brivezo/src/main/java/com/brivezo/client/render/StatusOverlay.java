package com.brivezo.client.render;

import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.edit.EditorController;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.StatusDisplay;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.Overlaps;
import com.brivezo.schematic.compare.SchematicDiff;
import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldLines;
import com.telrario.common.render.WorldRender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StatusOverlay {

    /** Slack around a schematic's world bounds within which the player still counts as inside it. */
    private static final int INSIDE_MARGIN = 2;

    /** Box padding when marks are drawn through blocks. */
    private static final double EXPAND = 3.0E-3;

    /** Box padding when marks are drawn with depth testing, so they clear the block's own faces. */
    private static final double SURFACE_EXPAND = 0.06;

    /** Owner key under which the overlay registers with the world renderer. */
    private static final String OWNER = "buildprint_status";

    // -- the marks --

    /** The published marks, with a version that changes on every publish. */
    record Snapshot(List<Mark> marks, long version) {
        boolean isEmpty() { return marks.isEmpty(); }
    }

    /** Replaced as a whole, so readers always see marks and version together. */
    private static volatile Snapshot snapshot = new Snapshot(List.of(), 0);

    private static final ReachGovernor GOVERNOR = new ReachGovernor();

    /** Marks are drawn per tile, each tile batched on its own. */
    private static final TiledLines TILES = new TiledLines(
            OWNER, OverlayMute::marksMuted, TiledLines.Sides.EXACT, StatusOverlay::tileBatch, GOVERNOR::sample);

    static {
        TILES.refreshWith(StatusOverlay::refresh);
    }

    /** Ceilings for the scope radii and the mark count, whatever the config and governor ask for. */
    private static final int MAX_INSIDE = 2048, MAX_OUTSIDE = 1024, MAX_MARKS = 250_000;

    /** Bumped every time a {@code Snapshot} is published; {@link #refresh} re-feeds the tiles when it moves. */
    private static long versionCounter;

    private static long lastSignature = Long.MIN_VALUE;
    private static int tickCounter;
    /**
     * MIN_VALUE means no build yet, so the first build is never throttled.
     */
    private static int lastBuildTick = Integer.MIN_VALUE;

    private StatusOverlay() {}

    static Snapshot snapshot() {
        return snapshot;
    }

    public static void register() {
        WorldRender.mute(OWNER, OverlayMute::marksMuted);
        WorldBoxes.batch(OWNER, () -> {
            OverlayDrawCounters.overlay++;
            GOVERNOR.frame(System.nanoTime());
            refresh();
            return null;
        });
    }

    public enum Pattern {SOLID, DASHED, DOTTED}

    /** One cell worth drawing, already resolved to its world position and legend colour. */
    public record Mark(int x, int y, int z, int rgb, Pattern pattern) {}

    // -- build --

    public static void tick(Minecraft mc) {
        tickCounter++;
        if (ConfigManager.get().statusDisplay == StatusDisplay.OFF || mc.level == null || mc.player == null) {
            // A new empty snapshot is published only once, so the version stops moving while the
            // display stays off.
            if (!snapshot.isEmpty()) snapshot = new Snapshot(List.of(), ++versionCounter);
            // This forces a full rebuild on the first tick after the display comes back.
            lastSignature = Long.MIN_VALUE;
            GOVERNOR.reset();
            return;
        }
        GOVERNOR.tick(System.currentTimeMillis(), PerformanceGuardian.detailTier() > 0, mc.isWindowActive());

        String dim = mc.level.dimension().identifier().toString();
        BlockPos playerPos = mc.player.blockPosition();
        int tier = PerformanceGuardian.detailTier();
        // Hash of everything the built marks depend on; an unchanged hash skips the rebuild.
        long sig = 1469598103934665603L;
        // Each field is folded in with the FNV-1a prime. The shifts below spread small values
        // across different bits before mixing.
        sig = sig * 0x100000001b3L ^ dim.hashCode();
        sig = sig * 0x100000001b3L ^ tier;
        sig = sig * 0x100000001b3L ^ ((long) GOVERNOR.step() << 7);
        BuildprintConfig cfg = ConfigManager.get();
        sig = sig * 0x100000001b3L ^ cfg.statusColorWrongState;
        sig = sig * 0x100000001b3L ^ ((long) cfg.statusColorWrongBlock << 24);
        sig = sig * 0x100000001b3L ^ ((long) cfg.statusColorExtra << 40);
        // The configured mark cap and scan radii bound how many marks are kept and how far they reach.
        sig = sig * 0x100000001b3L ^ cfg.overlayMaxMarks;
        sig = sig * 0x100000001b3L ^ cfg.overlayInsideRadius;
        sig = sig * 0x100000001b3L ^ cfg.overlayOutsideRadius;
        // The player's position, in 8-block steps.
        sig = sig * 0x100000001b3L ^ playerPos.getX() >> 3;
        sig = sig * 0x100000001b3L ^ ((long) (playerPos.getY() >> 3)) << 21;
        sig = sig * 0x100000001b3L ^ ((long) (playerPos.getZ() >> 3)) << 42;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!shows(loaded, dim)) continue;
            SchematicDiff diff = DiffCache.get(loaded);
            // The id is spread by a multiplier, and the diff's marked generation joins the hash,
            // so a changed diff forces a rebuild.
            sig = sig * 0x100000001b3L ^ (loaded.id() * 0x9E3779B1L) + diff.markedGeneration();
            // Slice, material focus and shown kinds change which cells are marked.
            if (loaded.sliceEnabled()) sig = sig * 0x100000001b3L ^ (loaded.sliceAxis().ordinal() * 0x9E3779B1L
                    + ((long) loaded.sliceLevel() << 16) + loaded.sliceThickness());
            if (!loaded.materialFocus().isAll()) sig = sig * 0x100000001b3L ^ loaded.materialFocus().hashCode();
            sig = sig * 0x100000001b3L ^ loaded.showKinds().mask();
        }

        if (sig == lastSignature) return;
        // Rebuild at most every other tick.
        if (lastBuildTick != Integer.MIN_VALUE && tickCounter - lastBuildTick < 2) return;
        // Stored only when a build runs, so a signature change that arrives during the two-tick
        // throttle is still rebuilt on a later tick.
        lastSignature = sig;
        lastBuildTick = tickCounter;
        long t0 = System.nanoTime();
        snapshot = new Snapshot(build(dim, playerPos, tier), ++versionCounter);
        // The build time is fed back so the governor can shrink reach and mark count on later
        // builds.
        GOVERNOR.sample(System.nanoTime() - t0);
    }

    // One source of truth for "this schematic's cells are on the map": the build and the signature
    // must agree.

    private static boolean shows(LoadedSchematic loaded, String dim) {
        // Used by both the signature and the build, so a schematic being positioned neither draws
        // nor triggers rebuilds.
        return loaded.isVisible() && appliesTo(loaded, dim) && !EditorController.positioning(loaded);
    }

    /**
     * Collects the marks nearest the player across all shown schematics, ranked by distance and cut at
     * the configured total. Marked sections are visited nearest first, and the walk stops once no
     * remaining section can beat the farthest kept mark.
     */
    private static List<Mark> build(String dim, BlockPos playerPos, int tier) {
        BuildprintConfig cfg = ConfigManager.get();
        double scale = PerformanceGuardian.detailScale();
        // At least 1, because the heap below takes this as its initial capacity and PriorityQueue
        // rejects a capacity below 1. For example, 10000 configured marks at scale 0.5 and area
        // factor 0.8 give 4000.
        int totalCap = Math.max(1, Math.min(MAX_MARKS, (int) (cfg.overlayMaxMarks * scale
                * GOVERNOR.areaFactor())));
        int rIn = Math.min(MAX_INSIDE, (int) (cfg.overlayInsideRadius * GOVERNOR.factor()));
        int rOut = Math.min(MAX_OUTSIDE, (int) (cfg.overlayOutsideRadius * GOVERNOR.factor()));

        int px = playerPos.getX(), py = playerPos.getY(), pz = playerPos.getZ();
        // Per-schematic state the cell scan needs, with the scan radius around the player.
        final class Scope {
            final LoadedSchematic loaded; final SchematicDiff diff; final int w, h, l; final int r;
            final boolean slice; final SliceAxis sliceAxis; final int sliceLo, sliceHi;
            final boolean focused; final ShowKinds kinds;
            Scope(LoadedSchematic loaded, SchematicDiff diff, int r) {
                this.loaded = loaded; this.diff = diff;
                this.w = loaded.schematic().width(); this.h = loaded.schematic().height(); this.l = loaded.schematic().length();
                this.r = r;
                this.slice = loaded.sliceEnabled(); this.sliceAxis = loaded.sliceAxis();
                this.sliceLo = loaded.sliceLevel(); this.sliceHi = sliceLo + loaded.sliceThickness();
                this.focused = !loaded.materialFocus().isAll();
                this.kinds = loaded.showKinds();
            }
            /** Section bounds → world box {minX, minY, minZ, maxX, maxY, maxZ}, or null if empty or sliced away. */
            int[] worldBox(int sx, int sy, int sz) {
                // A section is 16 cells per side. The last section is clipped to the schematic
                // size: for w = 20 and sx = 1, x runs 16..19.
                int x0 = sx << 4, y0 = sy << 4, z0 = sz << 4;
                int x1 = Math.min(w, x0 + 16) - 1, y1 = Math.min(h, y0 + 16) - 1, z1 = Math.min(l, z0 + 16) - 1;
                // null for a section that lies wholly past the schematic's size.
                if (x1 < x0 || y1 < y0 || z1 < z0) return null;
                Placement p = loaded.placement();
                // Transform opposite corners and take their envelope.
                FootprintTransform.XZ a0 = FootprintTransform.apply(p.rotation, p.flipped, w, l, x0, z0);
                // The transform maps the section's axis-aligned XZ rectangle to another
                // axis-aligned rectangle, so two opposite corners bound it.
                FootprintTransform.XZ a1 = FootprintTransform.apply(p.rotation, p.flipped, w, l, x1, z1);
                int fx0 = Math.min(a0.x(), a1.x()), fx1 = Math.max(a0.x(), a1.x());
                int fz0 = Math.min(a0.z(), a1.z()), fz1 = Math.max(a0.z(), a1.z());
                if (slice) {
                    // Keep the section if any of its cells may fall inside [sliceLo, sliceHi).
                    int lo = switch (sliceAxis) { case Y -> y0; case X -> fx0; case Z -> fz0; };
                    int hi = switch (sliceAxis) { case Y -> y1; case X -> fx1; case Z -> fz1; };
                    // This is the same half-open [sliceLo, sliceHi) test as the per-cell check,
                    // applied to the section's range in footprint coordinates, before the origin
                    // is added.
                    if (hi < sliceLo || lo >= sliceHi) return null;
                }
                // Only X and Z are transformed; Y is offset by the origin alone.
                return new int[]{p.originX + fx0, p.originY + y0,                p.originZ + fz0,
                                 p.originX + fx1, p.originY + y1,                p.originZ + fz1};
            }
        }
        java.util.List<Scope> scopes = new ArrayList<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!shows(loaded, dim)) continue;
            // Radius depends on whether the player is inside this schematic's bounds (with
            // margin), then scaled by the detail scale.
            scopes.add(new Scope(loaded, DiffCache.get(loaded),
                    (int) ((insideBounds(DiffScanner.worldBounds(loaded), playerPos) ? rIn : rOut) * scale)));
        }

        // Marked sections within reach, with the squared distance from the player to their box.
        final class Candidate {
            final Scope scope; final int sx, sy, sz; final long minSq;
            Candidate(Scope scope, int sx, int sy, int sz, long minSq) {
                this.scope = scope; this.sx = sx; this.sy = sy; this.sz = sz; this.minSq = minSq;
            }
        }
        java.util.List<Candidate> all = new ArrayList<>();
        for (Scope sc : scopes) {
            sc.diff.forEachMarkedSection((sx, sy, sz, count) -> {
                int[] box = sc.worldBox(sx, sy, sz);
                if (box == null) return;
                // This is a per-axis cube test against r, the same test the per-cell check
                // applies, so no section holding an in-reach cell is dropped here.
                if (box[3] < px - sc.r || box[0] > px + sc.r || box[4] < py - sc.r || box[1] > py + sc.r
                        || box[5] < pz - sc.r || box[2] > pz + sc.r) return; // box doesn't reach the scan cube
                // The gap on each axis is zero when the player lies within the box on that axis.
                // It is computed in long so the squares below cannot overflow int.
                long dx = Math.max(0, Math.max(box[0] - px, px - box[3]));
                long dy = Math.max(0, Math.max(box[1] - py, py - box[4]));
                long dz = Math.max(0, Math.max(box[2] - pz, pz - box[5]));
                all.add(new Candidate(sc, sx, sy, sz, dx * dx + dy * dy + dz * dz));
            });
        }
        // Nearest first is what makes the early break in the walk below valid.
        all.sort(Comparator.comparingLong(c -> c.minSq));
        // Max-heap on distance: at capacity the top is the farthest kept mark.
        final class Ranked {
            final Mark mark; final long distSq;
            Ranked(Mark mark, long distSq) { this.mark = mark; this.distSq = distSq; }
        }
        // The reversed comparator makes the head the farthest kept mark.
        PriorityQueue<Ranked> nearest = new PriorityQueue<>(
                totalCap, (a, b) -> Long.compare(b.distSq, a.distSq));

        for (Candidate cand : all) {
            // No remaining section can come closer than the farthest kept mark.
            if (nearest.size() >= totalCap && cand.minSq >= nearest.peek().distSq) break;
            final Scope sc = cand.scope;
            final Placement p = sc.loaded.placement();
            sc.diff.forEachMarkedIn(cand.sx, cand.sy, cand.sz, (x, y, z, st) -> {
                if (!sc.kinds.marks(st)) return true;
                FootprintTransform.XZ f = FootprintTransform.apply(p.rotation, p.flipped, sc.w, sc.l, x, z);
                if (sc.slice) {
                    int coord = switch (sc.sliceAxis) {
                        case Y -> y;
                        case X -> f.x();
                        case Z -> f.z();
                    };
                    if (coord < sc.sliceLo || coord >= sc.sliceHi) return true;
                }
                // Material focus hides unfocused schematic blocks; extras have none and always show.
                if (sc.focused && st != CellStatus.EXTRA
                        && !sc.loaded.materialShown(sc.loaded.schematic().blocks().get(x, y, z).id())) return true;
                int wx = p.originX + f.x(), wy = p.originY + y, wz = p.originZ + f.z();
                if (Math.abs(wx - px) > sc.r || Math.abs(wy - py) > sc.r || Math.abs(wz - pz) > sc.r) return true;
                // An extra block that another schematic wants there isn't extra.
                if (st == CellStatus.EXTRA && Overlaps.wantedByOther(sc.loaded, wx, wy, wz, dim)) return true;
                int mrgb = colorFor(st);
                // A negative value means the status isn't drawn.
                if (mrgb < 0) return true;
                // long, so squared distances of far-apart coordinates don't overflow.
                long dx = wx - px, dy = wy - py, dz = wz - pz;
                long distSq = dx * dx + dy * dy + dz * dz;
                if (nearest.size() >= totalCap) {
                    // Equal distance never replaces a kept mark.
                    if (nearest.peek().distSq <= distSq) return true; // ties keep the earlier mark
                    nearest.poll();
                }
                nearest.add(new Ranked(new Mark(wx, wy, wz, mrgb, patternFor(st)), distSq));
                return true;
            });
        }
        List<Mark> out = new ArrayList<>(nearest.size());
        // The order is arbitrary; callers must not rely on marks being sorted by distance.
        for (Ranked rk : nearest) out.add(rk.mark); // heap order, not sorted
        // An immutable list, because the snapshot is read from other threads via the volatile
        // field.
        return List.copyOf(out);
    }

    // -- GPU rendering --

    private static long fedSnapshot = -1;
    private static Look builtLook;

    /** Feeds the tiles with the snapshot's marks when a new snapshot is published, then advances the tiles. */
    private static void refresh() {
        Snapshot snap = snapshot;
        Look look = look();
        // Resetting fedSnapshot makes the next non-empty snapshot refeed the tiles, whatever its
        // version.
        if (look == null || snap.isEmpty()) {
            if (!TILES.isEmpty()) TILES.clear();
            fedSnapshot = -1;
            return;
        }
        if (snap.version() != fedSnapshot) {
            // Four ints per mark: x, y, z, and rgb with the pattern ordinal in the top byte.
            int[] packed = new int[snap.marks().size() * 4];
            int i = 0;
            for (Mark m : snap.marks()) {
                packed[i++] = m.x;
                packed[i++] = m.y;
                packed[i++] = m.z;
                // rgb is masked to 24 bits so the pattern ordinal owns the top byte; tileBatch
                // unpacks it with >>> 24. For example, 0xFF0000 DOTTED (ordinal 2) packs to
                // 0x02FF0000.
                packed[i++] = (m.rgb() & 0xFFFFFF) | (m.pattern().ordinal() << 24);
            }
            TILES.putAll(OutlineTiles.bucket(List.of(packed)));
            fedSnapshot = snap.version();
        }
        // Set before the frame so tileBatch builds with the look current this frame.
        builtLook = look;
        TILES.lookChanged(look.hashCode());
        TILES.frame(net.minecraft.core.BlockPos.containing(WorldRender.camera().position()));
    }

    /** Builds one tile's batch from its packed marks, keeping only shapes centred in that tile. */
    private static WorldBoxes.Batch tileBatch(long tile, OutlineTiles.Bucket items, net.minecraft.core.BlockPos eye) {
        Look look = builtLook;
        if (look == null) return null;
        java.util.List<WorldBoxes.Box> boxes = new java.util.ArrayList<>();
        java.util.List<WorldLines.Line> lines = new java.util.ArrayList<>();
        Shapes sink = new Shapes() {
            public void box(net.minecraft.world.phys.AABB box, int outlineArgb, float width, int fillArgb,
                            boolean onTop, int faces) {
                net.minecraft.world.phys.Vec3 c = box.getCenter();
                // A shape belongs only to the tile that holds its centre, so a shape is drawn once
                // even if it reaches into other tiles.
                if (TiledLines.tileOf(c.x, c.y, c.z) == tile)
                    boxes.add(new WorldBoxes.Box(box, outlineArgb, width, fillArgb, onTop, faces));
            }
            public void line(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                             int argb, float width, boolean onTop, int faces) {
                net.minecraft.world.phys.Vec3 mid = new net.minecraft.world.phys.Vec3(
                        (a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
                if (TiledLines.tileOf(mid.x, mid.y, mid.z) == tile)
                    lines.add(new WorldLines.Line(java.util.List.of(a, b), false, argb, width, onTop));
            }
        };
        Pattern[] patterns = Pattern.values();
        int[] cells = items.cells;
        // Each mark takes four ints, and items.n counts ints, not marks.
        for (int i = 0; i < items.n; i += 4) {
            Mark m = new Mark(cells[i], cells[i + 1], cells[i + 2],
                    cells[i + 3] & 0xFFFFFF, patterns[cells[i + 3] >>> 24]);
            shapes(m, look, facesToward(m.x, m.y, m.z, eye.getX(), eye.getY(), eye.getZ()), sink);
        }
        return boxes.isEmpty() && lines.isEmpty() ? null : new WorldBoxes.Batch(0, boxes, lines);
    }
    // -- rendering geometry (consumer-agnostic) --

    /** Receives the boxes and lines a mark is drawn with. */
    public interface Shapes {
        void box(net.minecraft.world.phys.AABB box, int outlineArgb, float width, int fillArgb, boolean onTop,
                 int faces);

        void line(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, int argb, float width,
                  boolean onTop, int faces);
    }

    /** How marks are drawn: display mode, line width, alpha, and whether they show through blocks. */
    public record Look(StatusDisplay mode, float width, int alpha, boolean onTop) {
        /** This look with its alpha scaled by {@code factor}, clamped to [0, 1]. */
        public Look faded(float factor) {
            // The factor is clamped first, so the alpha stays within 0..alpha.
            return new Look(mode, width, Math.round(alpha * Math.max(0f, Math.min(1f, factor))), onTop);
        }
    }

    /** The current look, or null when the status display is off or fully transparent. */
    public static Look look() {
        StatusDisplay mode = ConfigManager.get().statusDisplay;
        int alpha = alphaFor(mode);
        // Also null at 0% opacity, where nothing would be visible.
        if (mode == StatusDisplay.OFF || alpha == 0) return null;
        return new Look(mode, ConfigManager.get().overlayBorderWidth, alpha,
                ConfigManager.get().statusThroughBlocks);
    }

    /** A cell's mark, or null if its status isn't drawn. */
    public static Mark mark(int x, int y, int z, CellStatus st) {
        int rgb = colorFor(st);
        return rgb < 0 ? null : new Mark(x, y, z, rgb, patternFor(st));
    }

    /** Emits one mark's shapes: a tinted box, a solid outline, or dashed/dotted edges on the given faces. */
    public static void shapes(Mark m, Look look, int faces, Shapes out) {
        // Pad the box off the block's faces so it doesn't z-fight with them.
        double grow = look.onTop ? EXPAND : SURFACE_EXPAND;
        // The unit cell at (x, y, z) is grown on every side.
        AABB box = new AABB(m.x - grow, m.y - grow, m.z - grow, m.x + 1 + grow, m.y + 1 + grow, m.z + 1 + grow);
        int argb = (look.alpha << 24) | m.rgb();
        if (look.mode == StatusDisplay.TINT) {
            // Fill at the tint alpha, with a 2px outline at the alpha the outline mode would use.
            int fillArgb = Math.round(alphaFor(StatusDisplay.OUTLINE) * look.alpha
                    / (float) Math.max(1, alphaFor(StatusDisplay.TINT)));
            // The outline alpha is the outline-mode alpha rescaled by the same fade as the fill.
            // At 100% opacity, 255 * 102 / 102 gives 255; a look faded to 51 gives 128.
            // Math.max(1, ...) avoids a zero divisor at 0% opacity.
            out.box(box, (Math.min(255, fillArgb) << 24) | m.rgb(), 2.0F, argb, look.onTop, faces);
        } else if (m.pattern() == Pattern.SOLID) {
            out.box(box, argb, look.width, 0, look.onTop, faces);
        } else {
            // Dashed and dotted: each visible edge split into the pattern's spans.
            for (int[] e : EDGES) {
                // Only edges bordering a face toward the eye are split into spans.
                int edgeMask = edgeFaces(e);
                if ((edgeMask & faces) == 0) continue;
                Vec3 a = corner(box, e[0]), c = corner(box, e[1]);
                for (double[] span : spansFor(m.pattern()))
                    out.line(lerp(a, c, span[0]), lerp(a, c, span[1]), argb, look.width, look.onTop, edgeMask);
            }
        }
    }

    // -- face bits: x 0x10/0x20, y 0x01/0x02, z 0x04/0x08 (min side / max side) --

    /** Faces of the unit cell at {@code (x,y,z)} that face the eye; 63 if the eye is inside the cell. */
    static int facesToward(int x, int y, int z, int ex, int ey, int ez) {
        // An eye level with the cell on an axis adds no face on that axis. Cell (0,0,0) with eye
        // (5,0,-3) gives 0x20 | 0x04 = 0x24.
        int f = 0;
        if (ex < x) f |= 0x10; else if (ex > x) f |= 0x20;
        if (ey < y) f |= 1;    else if (ey > y) f |= 2;
        if (ez < z) f |= 4;    else if (ez > z) f |= 8;
        // Eye in the cell: all six bits, so every edge is drawn.
        return f == 0 ? 63 : f;
    }

    /** The 12 cube edges as corner index pairs; corner bits 0/1/2 select max x/y/z. */
    private static final int[][] EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    /** The faces an edge borders. */
    private static int edgeFaces(int[] e) {
        int f = 0, a = e[0], b = e[1];
        // An edge lies on a face when both corners share that axis bit, and every edge shares two
        // bits. For example, {0, 1} differs only in x, so it borders the min-y and min-z faces:
        // 0x01 | 0x04 = 0x05.
        if ((a & 1) == (b & 1)) f |= (a & 1) == 0 ? 0x10 : 0x20;
        if ((a & 2) == (b & 2)) f |= (a & 2) == 0 ? 0x01 : 0x02;
        if ((a & 4) == (b & 4)) f |= (a & 4) == 0 ? 0x04 : 0x08;
        return f;
    }

    private static net.minecraft.world.phys.Vec3 lerp(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 c, double t) {
        return new net.minecraft.world.phys.Vec3(a.x + (c.x - a.x) * t, a.y + (c.y - a.y) * t, a.z + (c.z - a.z) * t);
    }

    private static net.minecraft.world.phys.Vec3 corner(AABB b, int i) {
        return new net.minecraft.world.phys.Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                (i & 4) == 0 ? b.minZ : b.maxZ);
    }

    /** The visible fractions of an edge for each pattern. */
    static double[][] spansFor(Pattern p) {
        return switch (p) {
            case SOLID -> SOLID_SPANS;
            case DASHED -> DASH_SPANS;
            case DOTTED -> DOT_SPANS;
        };
    }

    /**
     * Three dashes of 0.22 with gaps of 0.17; four dots of 0.12 with gaps of about 0.17. Each
     * pattern starts and ends at a corner.
     */
    private static final double[][] DASH_SPANS = {{0.0, 0.22}, {0.39, 0.61}, {0.78, 1.0}};
    private static final double[][] DOT_SPANS = {{0.0, 0.12}, {0.29, 0.41}, {0.59, 0.71}, {0.88, 1.0}};
    static final double[][] SOLID_SPANS = {{0.0, 1.0}};

    /** Base alpha of the tint mode (40%). */
    private static final int TINT_ALPHA = 0x66;

    /** The mode's base alpha scaled by the configured opacity percentage. */
    static int alphaFor(StatusDisplay mode) {
        int base = mode == StatusDisplay.TINT ? TINT_ALPHA : 0xFF;
        // Integer math, multiplied before dividing; the result is clamped to 0..255 even for
        // opacities outside 0..100. Tint at 50% gives 102 * 50 / 100 = 51.
        return Math.max(0, Math.min(255, base * ConfigManager.get().overlayOpacity / 100));
    }

    /** The configured colour for a status, or -1 for statuses that aren't drawn. */
    private static int colorFor(CellStatus st) {
        BuildprintConfig cfg = ConfigManager.get();
        return switch (st) {
            case WRONG_STATE -> cfg.statusColorWrongState;
            case WRONG_BLOCK -> cfg.statusColorWrongBlock;
            case EXTRA -> cfg.statusColorExtra;
            default -> -1;
        };
    }


    private static Pattern patternFor(CellStatus st) {
        return switch (st) {
            case WRONG_STATE         -> Pattern.DASHED;
            case EXTRA               -> Pattern.DOTTED;
            default                  -> Pattern.SOLID;
        };
    }

    /** A schematic without a dimension shows in every dimension. */
    private static boolean appliesTo(LoadedSchematic loaded, String dim) {
        String d = loaded.dimension();
        // A null dimension matches every dimension.
        return d == null || d.equals(dim);
    }

    /** Whether {@code p} lies within the world bounds widened by {@link #INSIDE_MARGIN} on every side. */
    private static boolean insideBounds(DiffScanner.WorldBounds wb, BlockPos p) {
        // Inclusive bounds widened by 2 on every side: a player at maxX + 2 is still inside.
        return p.getX() >= wb.minX() - INSIDE_MARGIN && p.getX() <= wb.maxX() + INSIDE_MARGIN &&
                p.getY() >= wb.minY() - INSIDE_MARGIN && p.getY() <= wb.maxY() + INSIDE_MARGIN &&
                p.getZ() >= wb.minZ() - INSIDE_MARGIN && p.getZ() <= wb.maxZ() + INSIDE_MARGIN;
    }

}
