package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildEvents;
import com.brivezo.client.materials.GatherList;
import com.brivezo.client.materials.Gathering;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.world.CurrentWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Read-only query of the loaded placements, and live placement events. Pure
 * reads of the manager and the diff cache — nothing here changes a
 * placement, saves a file, or touches the world.
 */
public final class BuildprintPlacements {

    private BuildprintPlacements() {}

    public static boolean isAvailable() {
        return BuildprintBlueprints.isAvailable();
    }

    /** Every loaded placement id, ascending. */
    public static int[] ids() {
        // Sorted by id here because the manager's snapshot order is not relied on.
        return SchematicManager.snapshot().stream()
                .sorted(Comparator.comparingInt(LoadedSchematic::id))
                .mapToInt(LoadedSchematic::id)
                .toArray();
    }

    public static boolean exists(int id) {
        return SchematicManager.get(id) != null;
    }

    /** The placement's display name, or null for an unknown id. */
    public static String name(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l == null ? null : l.displayName();
    }

    public static String owner(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l == null ? null : l.owner();
    }

    public static String dimension(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l == null ? null : l.dimension();
    }

    public static boolean visible(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l != null && l.isVisible();
    }

    /** {x, y, z}, or null for an unknown id. */
    public static int[] origin(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return null;
        Placement p = l.placement();
        return new int[] { p.originX, p.originY, p.originZ };
    }

    public static int rotation(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        // An unknown id answers 0, the same as an unrotated placement; check exists() to tell them
        // apart.
        return l == null ? 0 : l.placement().rotation.degrees();
    }

    public static boolean flipped(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l != null && l.placement().flipped;
    }

    /** Whether the placement's orientation is fixed; false for an unknown id. */
    public static boolean orientationFixed(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l != null && l.placement().isOrientationFixed();
    }

    /** The schematic's own size, rotation NOT applied: {w, h, l}. */
    public static int[] size(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return null;
        Schematic s = l.schematic();
        return new int[] { s.width(), s.height(), s.length() };
    }

    /**
     * The world box the build occupies, as the scanner computes it:
     * {minX, minY, minZ, maxX, maxY, maxZ}. Null for an unknown id.
     */
    public static int[] bounds(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return null;
        DiffScanner.WorldBounds b = DiffScanner.worldBounds(l);
        return new int[] { b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() };
    }

    /** The placement's version, or -1 for an unknown id. */
    public static int version(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l == null ? -1 : l.placement().version();
    }

    /** The placement's original schematic in map form, or null for an unknown id. */
    public static Map<String, Object> snapshot(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        // Built from originalSchematic(), not schematic(), which size() and the cell lookups read.
        return l == null ? null : BlueprintMaps.toMap(l.originalSchematic(), null);
    }

    /**
     * The id of the placement owning world (x, y, z), resolved as in
     * {@link #locate}, or -1 outside every visible placement.
     */
    public static int placementAt(String dimension, int x, int y, int z) {
        // Resolved through locate, so a placement with a non-air block here beats one whose cell
        // is air.
        Cell c = locate(dimension, x, y, z);
        return c == null ? -1 : c.loaded.id();
    }

    /** "Name{prop=value,…}" — the expected state here with the placement's
     *  rotation and mirror applied. Null outside every placement.
     */
    public static String expectedAt(String dimension, int x, int y, int z) {
        Cell c = locate(dimension, x, y, z);
        if (c == null) return null;
        Placement p = c.loaded.placement();
        // The stored state is in the schematic's own frame; rotating and mirroring it gives the
        // state expected in the world.
        var ref = PlacementTransform.expectedState(c.ref,
                PlacementTransform.vanillaRotation(p.rotation),
                PlacementTransform.vanillaMirror(p.flipped));
        return BlueprintMerge.spec(ref);
    }

    /** The ids of every visible placement covering (x, y, z), ascending —
     *  every match, where {@link #placementAt} returns one. Empty outside
     *  all of them.
     */
    public static int[] placementsAt(String dimension, int x, int y, int z) {
        // Unlike locate, this keeps every match, air or not; the ids are sorted after mapping, so
        // order no longer depends on the manager.
        return SchematicManager.snapshot().stream()
                .filter(l -> l.isVisible()
                        && inDimension(l, dimension)
                        && cellOf(l, x, y, z) != null)
                .mapToInt(LoadedSchematic::id)
                .sorted()
                .toArray();
    }

    /**
     * What this placement expects at (x, y, z) — "Name{props}", rotation and
     * mirror applied — or null when the id is unknown or the cell lies
     * outside it. Unlike {@link #expectedAt}, air cells are answered as well.
     */
    public static String expectedIn(int id, int x, int y, int z) {
        LoadedSchematic l = SchematicManager.get(id);
        // Looked up by id through cellOf alone: visibility and dimension are not checked here, and
        // air cells are returned.
        Cell c = l == null ? null : cellOf(l, x, y, z);
        if (c == null) return null;
        Placement p = l.placement();
        return BlueprintMerge.spec(PlacementTransform.expectedState(c.ref,
                PlacementTransform.vanillaRotation(p.rotation),
                PlacementTransform.vanillaMirror(p.flipped)));
    }

    /**
     * The live verdict of ONE placement at (x, y, z), by id, compared against
     * the world's current block. Null for an unknown, other-world or
     * off-dimension placement, or a cell outside it; UNKNOWN while the block
     * is not loaded.
     */
    public static String statusIn(int id, int x, int y, int z) {
        LoadedSchematic l = SchematicManager.get(id);
        Minecraft mc = Minecraft.getInstance();
        if (l == null || mc.level == null || l.isInOtherWorld()) return null;
        // The dimension is the player's current one, not a caller argument as in the other
        // lookups.
        if (!inDimension(l, CurrentWorld.dimension())) return null;
        Cell c = cellOf(l, x, y, z);
        if (c == null) return null;
        BlockPos pos = new BlockPos(x, y, z);
        // An unloaded block is never read; the answer is UNKNOWN instead of a verdict against
        // whatever getBlockState returns.
        if (!mc.level.isLoaded(pos)) return CellStatus.UNKNOWN.name();
        Placement p = l.placement();
        // The verdict takes the local cell coordinates, while whileInUse takes the world position.
        return DiffScanner.whileInUse(DiffScanner.verdict(l, c.ref,
                mc.level.getBlockState(pos),
                PlacementTransform.vanillaRotation(p.rotation),
                PlacementTransform.vanillaMirror(p.flipped),
                c.lx, c.ly, c.lz), pos).name();
    }

    /**
     * The cached status name of the cell's owner (resolved as in
     * {@link #placementAt}), read from the diff cache. Null off every
     * visible placement.
     */
    public static String statusAt(String dimension, int x, int y, int z) {
        Cell c = locate(dimension, x, y, z);
        if (c == null) return null;
        // Read from the diff cache, not the world, and indexed by local coordinates, so it can lag
        // behind the live block that statusIn compares against.
        CellStatus s = DiffCache.get(c.loaded).status(c.lx, c.ly, c.lz);
        return s.name();
    }

    /** Required / placed / missing / wrong-block / wrong-state / extra /
     *  unknown totals, in that order. Null for an unknown id. */
    public static long[] counts(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return null;
        MaterialList m = DiffCache.displayMaterials(l);
        // The array order is fixed by the contract above; callers index into it.
        return new long[] {
                m.requiredTotal(), m.placedTotal(), m.missing(),
                m.wrongBlock(), m.wrongState(), m.extra(), m.unknown()
        };
    }

    /** The material list's completion; 0.0 for an unknown id. */
    public static double completion(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l == null ? 0.0 : DiffCache.displayMaterials(l).completion();
    }

    /** True once the material list reports the placement fully scanned. */
    public static boolean fullyChecked(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        return l != null && DiffCache.displayMaterials(l).fullyScanned();
    }

    /**
     * The material requirement, block id → {required, placed, owed}, with
     * entries of the same block id summed.
     */
    public static Map<String, int[]> materials(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return null;
        Map<String, int[]> out = new LinkedHashMap<>();
        for (MaterialList.Entry e : DiffCache.displayMaterials(l).allEntries()) {
            // Several entries can share a block id; they are summed. For example, required 3 and 5
            // become 8. The LinkedHashMap keeps the order in which each id is first seen.
            out.merge(e.blockId(), new int[] { e.required(), e.placed(), e.owed() },
                    (a, b) -> new int[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] });
        }
        return out;
    }

    /** Visible slice state: {on, axis, from, to}. Null for an unknown id. */
    public static Map<String, Object> layers(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("on", l.sliceEnabled());
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so an "I" never
        // becomes a dotless i.
        m.put("axis", l.sliceAxis().name().toLowerCase(Locale.ROOT));
        m.put("from", l.visibleSliceLo());
        m.put("to", l.visibleSliceHi());
        return m;
    }

    /**
     * The current material gathering, or null when none is running. The
     * rows are the gather list's own.
     */
    public static Map<String, Object> gathering() {
        LoadedSchematic build = Gathering.build();
        GatherList.Update u = Gathering.current();
        if (build == null || u == null) return null;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (GatherList.Row r : u.rows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("item", r.id());
            m.put("need", r.need());
            m.put("carried", r.have());
            m.put("inChests", r.fromChests());
            m.put("left", r.left());
            rows.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // -1 when the gathered build is no longer the loaded placement under its id.
        out.put("build", SchematicManager.get(build.id()) == build ? build.id() : -1);
        out.put("allCarried", u.allCarried());
        out.put("rows", rows);
        return out;
    }

    // ---- Placement events ------------------------------------------------

    /** A placement was added. */
    public static final String ADDED = "added";
    /** A placement was removed. */
    public static final String REMOVED = "removed";
    /** A placement's version changed. */
    public static final String MOVED = "moved";

    /**
     * owner mod id → listener. Fired on the client tick when the placement
     * set or any placement version changes, found by comparing versions
     * with the last tick's. A listener that throws is logged and skipped.
     */
    private static final Map<String, BiConsumer<String, Integer>> LISTENERS = new ConcurrentHashMap<>();

    /** id → placement version, the diff baseline. */
    private static final Map<Integer, Integer> SEEN = new HashMap<>();

    public static void listen(String owner, BiConsumer<String, Integer> listener) {
        if (owner == null || owner.isBlank() || listener == null) return;
        LISTENERS.put(owner, listener);
    }

    public static void unlisten(String owner) {
        if (owner != null) LISTENERS.remove(owner);
    }

    /** Called from the client tick. Cheap while nobody listens. */
    public static void onClientTick() {
        BuildEvents.tick();
        // With no listeners no events are sent, but the baseline is still refreshed.
        if (LISTENERS.isEmpty()) {
            // Track anyway: a listener added later must not see the whole
            // existing layout as "added".
            SEEN.clear();
            for (LoadedSchematic l : SchematicManager.all()) SEEN.put(l.id(), l.placement().version());
            return;
        }
        List<LoadedSchematic> now = SchematicManager.snapshot();
        Map<Integer, Integer> current = new HashMap<>();
        for (LoadedSchematic l : now) current.put(l.id(), l.placement().version());

        for (Map.Entry<Integer, Integer> e : current.entrySet()) {
            Integer before = SEEN.get(e.getKey());
            // Versions are compared with equals: boxed Integers outside the small cached range are
            // distinct objects, and != would report a move on every tick.
            if (before == null) sendPlacementEvent(ADDED, e.getKey());
            else if (!before.equals(e.getValue())) sendPlacementEvent(MOVED, e.getKey());
        }
        // Removals are sent after all additions and moves of the same tick.
        for (Integer id : SEEN.keySet()) {
            if (!current.containsKey(id)) sendPlacementEvent(REMOVED, id);
        }
        // SEEN is a plain HashMap. It is read and written only here on the client tick, and it is
        // replaced only after every event is sent.
        SEEN.clear();
        SEEN.putAll(current);
    }

    private static void sendPlacementEvent(String event, int id) {
        // A ConcurrentHashMap iterator tolerates a listener that calls listen or unlisten from
        // inside its callback.
        for (Map.Entry<String, BiConsumer<String, Integer>> e : LISTENERS.entrySet()) {
            try {
                e.getValue().accept(event, id);
            } catch (RuntimeException t) {
                Buildprint.LOGGER.warn("BuildPrint: placement listener of {} failed", e.getKey(), t);
            }
        }
    }

    // ---- internals -------------------------------------------------------

    /** A world cell resolved against one placement. */
    private record Cell(LoadedSchematic loaded, int lx, int ly, int lz,
                        BlockStateRef ref) {
    }

    /**
     * The cell (x, y, z) resolves to: the first visible placement in the
     * dimension whose schematic has a non-air block there wins; failing
     * that, the first placement with an air cell there.
     */
    private static Cell locate(String dimension, int x, int y, int z) {
        // An air cell is kept as a fallback, so a later placement with a real block there still
        // wins.
        Cell firstAir = null;
        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) continue;
            if (!inDimension(l, dimension)) continue;
            Cell c = cellOf(l, x, y, z);
            if (c == null) continue;
            // Among placements with non-air blocks, the order of SchematicManager.all() decides
            // which one wins.
            if (!c.ref.isAir()) return c;
            if (firstAir == null) firstAir = c;
        }
        return firstAir;
    }

    private static boolean inDimension(LoadedSchematic l, String dimension) {
        String d = l.dimension();
        // A null on either side matches: a placement without a dimension is found from every
        // dimension, and a null query finds every placement.
        return d == null || dimension == null || d.equals(dimension);
    }

    private static Cell cellOf(LoadedSchematic l, int x, int y, int z) {
        Placement p = l.placement();
        Schematic s = l.schematic();
        // Rotation and flip act only in the horizontal plane, so y is just offset by the origin.
        int ly = y - p.originY;
        if (ly < 0 || ly >= s.height()) return null;
        // The inverse maps a world offset back into the schematic's own x/z. The result can fall
        // outside the schematic, so it is range-checked below.
        FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped,
                s.width(), s.length(), x - p.originX, z - p.originZ);
        int lx = local.x();
        int lz = local.z();
        if (lx < 0 || lx >= s.width() || lz < 0 || lz >= s.length()) return null;
        return new Cell(l, lx, ly, lz, s.blocks().get(lx, ly, lz));
    }
}
