package com.brivezo.client.render;

import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.debug.Profiler;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.PendingCells;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldLines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Draws the outline of every schematic cell that isn't built yet. Cells are
// gathered per section near the player, grouped into tiles, and rebuilt
// incrementally under a per-tick time budget.
public final class MissingOutlines {
    private static final String OWNER = "buildprint_missing";
    // Pushes edges slightly outward off the cell faces so they don't sit exactly
    // on the faces of real blocks.
    private static final double EXPAND = 0.004;
    // Occluder boxes are shrunk by this much on every side.
    private static final double INSET = 0.01;
    // Base cell budget before detail and governor scaling.
    private static final int MAX_CELLS = 32768;
    /**
     * Upper bounds for the scaled reach in blocks and for the scaled cell budget. The update
     * clamps both to these.
     */
    private static final int MAX_REACH = 1024;
    private static final int MAX_TOTAL_CELLS = 262144;
    /**
     * Time budgets per update: section rebuilding stops after WORK_NS, and tile bucketing after
     * WORK_NS + BUCKET_NS, so about 6 ms in all.
     */
    private static final long WORK_NS = 4_000_000;
    private static final long BUCKET_NS = 2_000_000;
    /**
     * Tiles marked dirty but not yet rebucketed. This set carries over between ticks when an
     * update runs out of time.
     */
    private static final Set<Long> PENDING_TILES = new HashSet<>();
    /**
     * Set when an update ran out of time. It bypasses both the unchanged-signature skip and the
     * 4-tick throttle, so the backlog drains on every tick.
     */
    private static boolean catchingUp;
    private static final ReachGovernor GOVERNOR = new ReachGovernor();
    private static final TiledLines TILES = new TiledLines(OWNER, OverlayMute::muted,
            TiledLines.Sides.AXIS, MissingOutlines::tileBatch, GOVERNOR::sample);

    // Line look shared by every edge, written on update and read by tile builders.
    private static volatile int lookArgb;
    private static volatile float lookWidth;

    /**
     * The key compares with record equals, so a change in any component clears every cached
     * section of the build.
     */
    private record BuildKey(Schematic schematic, SchematicDiff diff, int placementVersion, PendingCells.View view) {}

    private static final class BuildCells {
        BuildKey key; // rebuild every section when the view of the build changes
        int id;
        // Cached cells per section, keyed by tile key.
        final Map<Long, SectionCells> sections = new HashMap<>();
    }

    // Flattened (x, y, z, faces) int quads.
    private record SectionCells(long generation, int[] cells) {}

    private record Candidate(BuildCells build, Schematic schematic, SchematicDiff diff,
                             PendingCells.View view, int sx, int sy, int sz, int[] box, long distSq) {}

    private record Shown(SectionCells cells, int[] box) {}

    /**
     * Build ids keep two schematics with the same section coordinates apart.
     */
    private record ShownKey(int build, long section) {}

    private static final Map<Integer, BuildCells> BUILDS = new HashMap<>();
    private static Map<ShownKey, Shown> shownSections = Map.of();

    private static long lastSignature = Long.MIN_VALUE;
    private static int tickCounter;
    private static int lastBuildTick = Integer.MIN_VALUE;

    private MissingOutlines() {}

    public static void register() {
        // Lets the governor see each frame.
        TILES.register(() -> GOVERNOR.frame(System.nanoTime()));
    }

    public static void tick(Minecraft mc) {
        tickCounter++;
        BuildprintConfig cfg = ConfigManager.get();
        // Turning the overlay off, leaving the world or unloading every schematic drops all
        // geometry and state. The signature reset makes the next enabled tick rebuild at once.
        if (!cfg.missingOutlines || mc.level == null || mc.player == null || SchematicManager.count() == 0) {
            if (!TILES.isEmpty() || !BUILDS.isEmpty()) {
                TILES.clear();
                BUILDS.clear();
                shownSections = Map.of();
            }
            lastSignature = Long.MIN_VALUE;
            catchingUp = false;
            PENDING_TILES.clear();
            GOVERNOR.reset();
            return;
        }
        GOVERNOR.tick(System.currentTimeMillis(), PerformanceGuardian.detailTier() > 0, mc.isWindowActive());

        String dim = mc.level.dimension().identifier().toString();
        BlockPos playerPos = mc.player.blockPosition();
        int tier = PerformanceGuardian.detailTier();
        int argb = computeArgb(cfg);
        // Every input that changes the drawn result is folded into one 64-bit signature by
        // multiply-then-xor. When it matches the last one, no update runs.
        long sig = 1469598103934665603L;
        sig = sig * 1099511628211L ^ dim.hashCode();
        sig = sig * 1099511628211L ^ tier;
        // Position counts in 8-block steps, so moving within one step changes nothing; x 0 to 7
        // all give 0. Y and Z are shifted into separate bit ranges so the axes don't cancel out.
        sig = sig * 1099511628211L ^ (playerPos.getX() >> 3);
        sig = sig * 1099511628211L ^ ((long) (playerPos.getY() >> 3) << 21);
        sig = sig * 1099511628211L ^ ((long) (playerPos.getZ() >> 3) << 42);
        sig = sig * 1099511628211L ^ cfg.missingOutlineDistance;
        sig = sig * 1099511628211L ^ GOVERNOR.step();
        sig = sig * 1099511628211L ^ argb;
        // Width changes every edge at once, so it must rebuild the layer like color.
        sig = sig * 1099511628211L ^ Float.floatToIntBits(cfg.missingOutlineWidth);
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!shows(loaded, dim)) continue;
            sig = sig * 1099511628211L ^ (loaded.id() * 2654435761L + DiffCache.get(loaded).ghostGeneration());
            sig = sig * 1099511628211L ^ ((long) loaded.placement().version() << 32 | loaded.viewVersion());
            if (loaded.sliceEnabled()) {
                sig = sig * 1099511628211L ^ (loaded.sliceAxis().ordinal() * 2654435761L
                        + ((long) loaded.sliceLevel() << 16) + loaded.sliceThickness());
            }
        }
        // Skip unchanged state unless catching up, and rebuild at most every 4 ticks.
        if (sig == lastSignature && !catchingUp) return;
        // While lastBuildTick holds its sentinel no build has run yet, so the first one is never
        // delayed.
        if (!catchingUp && lastBuildTick != Integer.MIN_VALUE && tickCounter - lastBuildTick < 4) return;
        lastSignature = sig;
        lastBuildTick = tickCounter;
        update(cfg, dim, playerPos, argb);
    }

    private static void update(BuildprintConfig cfg, String dim, BlockPos playerPos, int argb) {
        long t0 = System.nanoTime();
        double scale = PerformanceGuardian.detailScale();
        // Distance 64, scale 1 and governor factor 0.5 give a reach of 32. The result is kept
        // within 8..1024 blocks.
        int reach = Math.max(8, Math.min(MAX_REACH, (int) (cfg.missingOutlineDistance * scale * GOVERNOR.factor())));
        // Scale 0.5 and area factor 1 give 16384 cells. The budget stays within 1024..262144.
        int budget = Math.max(1024, Math.min(MAX_TOTAL_CELLS,
                (int) (MAX_CELLS * scale * GOVERNOR.areaFactor())));
        int px = playerPos.getX();
        int py = playerPos.getY();
        int pz = playerPos.getZ();

        // Collect sections in reach first, ordered by distance. Candidates whose
        // retained cells are stale are built nearest-first under the time budget.
        List<Candidate> candidates = new ArrayList<>();
        Set<Integer> shown = new HashSet<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!shows(loaded, dim)) continue;
            shown.add(loaded.id());

            SchematicDiff diff = DiffCache.get(loaded);
            PendingCells.View view = PendingCells.View.of(loaded.placement());
            if (loaded.sliceEnabled()) {
                int lo = loaded.sliceLevel();
                view = view.sliced(loaded.sliceAxis(), lo, lo + loaded.sliceThickness());
            }
            // Narrow the view to the focused material, if any.
            view = view.focused(loaded.materialFocus());

            Schematic schematic = loaded.schematic();
            BuildKey key = new BuildKey(schematic, diff, diff.placementVersion(), view);
            BuildCells build = BUILDS.computeIfAbsent(loaded.id(), k -> new BuildCells());
            build.id = loaded.id();
            if (!key.equals(build.key)) {
                build.key = key;
                build.sections.clear();
            }

            SchematicBlocks blocks = schematic.blocks();
            PendingCells.View v = view;
            blocks.forEachSection((sx, sy, sz, section) -> {
                if (section.isEmpty()) return;
                int[] box = PendingCells.worldBox(v, blocks.width, blocks.height,
                        blocks.length, sx, sy, sz);
                if (box == null) return;
                // The box holds min x, y, z and then max x, y, z. A section is skipped only when
                // it lies wholly outside the cube reaching out by reach around the player.
                if (box[3] < px - reach || box[0] > px + reach
                        || box[4] < py - reach || box[1] > py + reach
                        || box[5] < pz - reach || box[2] > pz + reach) return;
                // Distance to the NEAREST point of the section, so a section we
                // stand inside of sorts first.
                long dx = Math.max(0, Math.max(box[0] - px, px - box[3]));
                // For x, a box of 10..25 with the player at 30 gives 5. The value is 0 whenever
                // the player is between min and max.
                long dy = Math.max(0, Math.max(box[1] - py, py - box[4]));
                long dz = Math.max(0, Math.max(box[2] - pz, pz - box[5]));
                candidates.add(new Candidate(build, schematic, diff, v, sx, sy, sz, box,
                        dx * dx + dy * dy + dz * dz));
            });
        }
        // Builds of schematics that are no longer shown lose their cache here.
        BUILDS.keySet().retainAll(shown);
        candidates.sort(Comparator.comparingLong(Candidate::distSq));

        Map<ShownKey, Shown> nowShown = new HashMap<>();
        // Separately track everything inside reach so cached sections in reach are
        // kept even when the budget is exhausted.
        Map<BuildCells, Set<Long>> inReach = new HashMap<>();
        int total = 0;
        int worked = 0;
        boolean behind = false;

        for (Candidate c : candidates) {
            long k = OutlineEdges.tileKey(c.sx, c.sy, c.sz);
            // Recorded before the budget check, so the eviction below keeps sections that are in
            // reach but over budget.
            inReach.computeIfAbsent(c.build, b -> new HashSet<>()).add(k);
            if (total >= budget) continue;

            // A section whose ghost generation has moved on since its cells were cached is
            // rebuilt.
            long gen = c.diff.sectionGhostGeneration(c.sx, c.sy, c.sz);
            SectionCells sec = c.build.sections.get(k);
            if (sec == null || sec.generation() != gen) {
                // After the first section, stop rebuilding once the time budget is spent.
                if (worked > 0 && System.nanoTime() - t0 > WORK_NS) {
                    // Out of time: a stale cached section is still shown as it was, and the flag
                    // makes the rebuild resume on the next tick.
                    behind = true;
                    if (sec == null) continue; // nothing cached to show this section in yet
                } else {
                    sec = new SectionCells(gen, cellsOf(c));
                    c.build.sections.put(k, sec);
                    worked++;
                }
            }
            // Sections with no unbuilt cells count against neither the budget nor any tile.
            if (sec.cells().length == 0) continue;
            // The first section always fits; once another would overflow the
            // budget, stop adding sections.
            if (total > 0 && total + sec.cells().length / 4 > budget) {
                total = budget; // nothing more is added after this
                continue;
            }
            // Each cell takes four ints, so length / 4 is the cell count.
            total += sec.cells().length / 4;
            nowShown.put(new ShownKey(c.build.id, k), new Shown(sec, c.box));
        }

        for (BuildCells b : BUILDS.values()) {
            Set<Long> keep = inReach.getOrDefault(b, Set.of());
            // Cached sections now out of reach are evicted. In-reach ones stay even if they
            // weren't shown this pass.
            b.sections.keySet().retainAll(keep);
        }

        // Register shown sections by every tile their bounds reach. A tile's line
        // geometry itself is built later in tileBatch.
        Map<Long, List<int[]>> reaching = new HashMap<>();
        for (Shown sh : nowShown.values()) {
            // A section contributes to every tile its box touches, widened by one block.
            forEachTile(sh.box(), tile -> reaching
                    .computeIfAbsent(tile, k -> new ArrayList<>()).add(sh.cells().cells()));
        }

        // Update geometry drawing parameters and ask tracked tiles to rebuild.
        lookArgb = argb;
        lookWidth = cfg.missingOutlineWidth;
        TILES.lookChanged(argb * 31 + Float.floatToIntBits(cfg.missingOutlineWidth));

        Set<Long> dirty = new HashSet<>();
        for (Map.Entry<ShownKey, Shown> e : nowShown.entrySet()) {
            Shown was = shownSections.get(e.getKey());
            // Identity check: a rebuilt section is a new SectionCells object, so only unchanged
            // ones are skipped here.
            if (was != null && was.cells() == e.getValue().cells()) continue;
            forEachTile(e.getValue().box(), dirty::add);
            // The old box is dirtied too, so tiles the section no longer reaches lose its lines.
            if (was != null) forEachTile(was.box(), dirty::add);
        }
        for (Map.Entry<ShownKey, Shown> e : shownSections.entrySet()) {
            // Sections that are no longer shown dirty the tiles they covered.
            if (!nowShown.containsKey(e.getKey())) forEachTile(e.getValue().box(), dirty::add);
        }
        shownSections = nowShown;
        PENDING_TILES.addAll(dirty);

        List<Long> todo = new ArrayList<>(PENDING_TILES);
        // Player tile coordinates, using the same 16-block tiles as forEachTile.
        int ptx = px >> 4;
        int pty = py >> 4;
        int ptz = pz >> 4;
        todo.sort(Comparator.comparingLong(t -> {
            long dx = OutlineEdges.tileX(t) - ptx;
            long dy = OutlineEdges.tileY(t) - pty;
            long dz = OutlineEdges.tileZ(t) - ptz;
            return dx * dx + dy * dy + dz * dz;
        }));
        int bucketed = 0;
        for (long tile : todo) {
            // Nearest tiles first; after the first one, stop when the time budget
            // is spent and continue on a later tick.
            if (bucketed > 0 && System.nanoTime() - t0 > WORK_NS + BUCKET_NS) {
                behind = true;
                break;
            }
            List<int[]> from = reaching.get(tile);
            // A tile that no shown section reaches gets null.
            TILES.put(tile, from == null ? null : OutlineTiles.bucketFor(tile, from));
            PENDING_TILES.remove(tile);
            bucketed++;
        }

        long dt = System.nanoTime() - t0;
        // A backlog keeps the update running each tick; only complete passes feed
        // the governor.
        catchingUp = behind;
        if (!behind) GOVERNOR.sample(dt);
        Profiler.record("render.missing.update", dt);
        Profiler.gauge("missing.reach", reach);
        Profiler.gauge("missing.cells", total);
        Profiler.gauge("missing.sectionsWorked", worked);
        Profiler.gauge("missing.tiles", TILES.tiles());
    }

    private static void forEachTile(int[] box, LongConsumer out) {
        // Tiles are 16 blocks wide. The box is widened by one block so edges on a section boundary
        // also reach the neighbouring tiles; x 16..31 spans tiles 0 to 2.
        for (int tx = (box[0] - 1) >> 4; tx <= (box[3] + 1) >> 4; tx++)
        for (int ty = (box[1] - 1) >> 4; ty <= (box[4] + 1) >> 4; ty++)
        for (int tz = (box[2] - 1) >> 4; tz <= (box[5] + 1) >> 4; tz++)
            out.accept(OutlineEdges.tileKey(tx, ty, tz));
    }

    // The section's cells as (x, y, z, faces) int quads.
    private static int[] cellsOf(Candidate c) {
        // Single-element arrays let the callback grow the buffer and advance the count.
        int[][] out = {new int[64]};
        int[] n = {0};
        PendingCells.section(c.schematic, c.diff, c.view, c.sx, c.sy, c.sz,
                (x, y, z, faces) -> {
                    // The buffer doubles when the next quad won't fit. The first 64 ints hold 16
                    // cells.
                    if (n[0] + 4 > out[0].length) out[0] = Arrays.copyOf(out[0], out[0].length * 2);
                    int[] a = out[0];
                    a[n[0]++] = x;
                    a[n[0]++] = y;
                    a[n[0]++] = z;
                    a[n[0]++] = faces;
                });
        // Trimmed to the exact length. A section with no cells gives an empty array.
        return n[0] == 0 ? new int[0] : Arrays.copyOf(out[0], n[0]);
    }

    // Builds a tile's lines and occluders, keeping only faces visible from the eye.
    private static WorldBoxes.Batch tileBatch(long key, OutlineTiles.Bucket items, BlockPos eye) {
        OutlineTiles.Tile tile = OutlineTiles.build(key, items);
        int visible = TiledLines.visibleFaces(key, eye.getX(), eye.getY(), eye.getZ());
        // Read once so the whole tile uses one look.
        int argb = lookArgb;
        float width = lookWidth;

        List<OutlineEdges.Edge> edges = new ArrayList<>(tile.edges().size());
        // An edge is kept if any face it belongs to can face the eye.
        for (OutlineEdges.Edge e : tile.edges()) if ((e.faces() & visible) != 0) edges.add(e);
        List<WorldLines.Line> lines = new ArrayList<>(edges.size());
        edgeLines(edges, (a, b) -> lines.add(new WorldLines.Line(List.of(a, b), false, argb, width, false)));

        List<WorldBoxes.Occluder> occluders = new ArrayList<>(tile.cells().size());
        for (PendingCells.Cell cell : tile.cells()) {
            int f = cell.faces() & visible;
            // The occluder carries only the visible faces of its cell.
            if (f != 0) occluders.add(occluder(new PendingCells.Cell(cell.x(), cell.y(), cell.z(), f)));
        }

        // null when nothing in the tile faces the eye.
        if (lines.isEmpty() && occluders.isEmpty()) return null;
        return new WorldBoxes.Batch(0L, List.of(), lines, occluders);
    }

    // Opacity percent to alpha, over the configured RGB.
    private static int computeArgb(BuildprintConfig cfg) {
        // Opacity 50 gives 127, so alpha 0x7F over the RGB. Any alpha bits already in the color
        // are ORed in as well.
        return (cfg.missingOutlineOpacity * 255 / 100) << 24 | cfg.missingOutlineColor;
    }

    // Inset occluder box for one cell, with its faces mapped to Direction bits.
    private static WorldBoxes.Occluder occluder(PendingCells.Cell c) {
        // Cell face bits: down=4 up=8 north=16 south=32 west=1 east=2
        int f = c.faces();
        int faces = 0;
        // Cell bits follow the listed layout, while the output uses Direction ordinals.
        if ((f & 0x4) != 0) faces |= 1 << Direction.DOWN.ordinal();
        if ((f & 0x8) != 0) faces |= 1 << Direction.UP.ordinal();
        if ((f & 0x10) != 0) faces |= 1 << Direction.NORTH.ordinal();
        if ((f & 0x20) != 0) faces |= 1 << Direction.SOUTH.ordinal();
        if ((f & 0x1) != 0) faces |= 1 << Direction.WEST.ordinal();
        if ((f & 0x2) != 0) faces |= 1 << Direction.EAST.ordinal();
        // The inset box sits just inside the cell, while edges are pushed just outside it by
        // EXPAND.
        return new WorldBoxes.Occluder(new AABB(
                c.x() + INSET, c.y() + INSET, c.z() + INSET,
                c.x() + 1 - INSET, c.y() + 1 - INSET, c.z() + 1 - INSET), faces);
    }

    /** The settings an edge draws with. */
    public record Look(int argb, float width) {}

    /**
     * The configured outline look, or null when the overlay is off.
     */
    public static Look look() {
        BuildprintConfig cfg = ConfigManager.get();
        if (!cfg.missingOutlines) return null;
        // Same result as computeArgb, because multiply and divide bind tighter than the shift.
        return new Look(cfg.missingOutlineOpacity * 255 / 100 << 24 | cfg.missingOutlineColor,
                cfg.missingOutlineWidth);
    }

    /**
     * Edge segments for a set of cells, offset the same way the tiles draw them.
     */
    public static void lines(List<PendingCells.Cell> cells, BiConsumer<Vec3, Vec3> out) {
        edgeLines(OutlineEdges.build(cells), out);
    }

    private static void edgeLines(List<OutlineEdges.Edge> edges, BiConsumer<Vec3, Vec3> out) {
        for (OutlineEdges.Edge e : edges) {
            // Each face bit pushes the edge outward along that face's normal: east, up and south
            // add, west, down and north subtract. An edge at (3, 5, 7) on the east and up faces
            // starts at (3.004, 5.004, 7).
            double ox = (e.faces() & 2) != 0 ? EXPAND : 0;
            ox -= (e.faces() & 1) != 0 ? EXPAND : 0;
            double oy = (e.faces() & 8) != 0 ? EXPAND : 0;
            oy -= (e.faces() & 4) != 0 ? EXPAND : 0;
            double oz = (e.faces() & 32) != 0 ? EXPAND : 0;
            oz -= (e.faces() & 16) != 0 ? EXPAND : 0;

            Vec3 a = new Vec3(e.x() + ox, e.y() + oy, e.z() + oz);
            // The end point runs length blocks along the edge's axis, where 0 = x, 1 = y and 2 =
            // z.
            Vec3 b = new Vec3(a.x + (e.axis() == 0 ? e.length() : 0),
                    a.y + (e.axis() == 1 ? e.length() : 0),
                    a.z + (e.axis() == 2 ? e.length() : 0));
            out.accept(a, b);
        }
    }

    // Visible, showing unbuilt blocks, and in this dimension (or not bound to one).
    private static boolean shows(LoadedSchematic loaded, String dim) {
        // The signature loop and update both use this, so they agree on which schematics count.
        if (!loaded.isVisible() || !loaded.showKinds().has(ShowKinds.Kind.UNBUILT)) return false;
        String d = loaded.dimension();
        return d == null || d.equals(dim);
    }
}
