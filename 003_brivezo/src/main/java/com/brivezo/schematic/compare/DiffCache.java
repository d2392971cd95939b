package com.brivezo.schematic.compare;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache and persistence side of the diff engine.
 *
 * <p>The comparison rules live in {@link SchematicDiff}; this class keeps one
 * per loaded schematic, built lazily on first read and loaded from and saved to
 * {@link DiffStore}, along with cached material lists for slices.
 */
public final class DiffCache {

    private static final ConcurrentHashMap<Integer, SchematicDiff> CACHE = new ConcurrentHashMap<>();

    private DiffCache() {}

    /**
     * The diff for {@code loaded}, built lazily on first read. A diff over a
     * replaced schematic is rebuilt over the live one, and a diff from an older
     * placement version is reset to the current one.
     */
    public static SchematicDiff get(LoadedSchematic loaded) {
        int version = loaded.placement().version();
        // load also reads any saved state from DiffStore, so the first read of an id may touch
        // storage.
        SchematicDiff diff = CACHE.computeIfAbsent(loaded.id(), k -> load(loaded, version));
        // The schematic was swapped: the cached diff indexes the old one, so
        // rebuild over the live one.
        if (diff.schematic() != loaded.schematic()) {
            diff = rejudge(loaded, diff, version);
        }
        if (diff.placementVersion() != version) {
            // The placement changed: reset the diff to the new version.
            diff.reset(version);
        }
        return diff;
    }

    private static SchematicDiff load(LoadedSchematic loaded, int version) {
        SchematicDiff diff = new SchematicDiff(loaded.schematic(), version);
        DiffStore.load(loaded, diff);
        return diff;
    }

    /**
     * Rebuilds the diff over the current schematic, carrying judgements over when
     * the placement version still matches, and installs it only if {@code stale}
     * is still the cached entry; otherwise the newer cached entry wins.
     */
    private static SchematicDiff rejudge(LoadedSchematic loaded, SchematicDiff stale, int version) {
        SchematicDiff fresh = load(loaded, version);
        // Judgements are carried over only within the same placement version; otherwise the fresh
        // diff starts from what DiffStore loads.
        if (stale.placementVersion() == version) {
            fresh.carryFrom(stale);
        }
        // This is a compare-and-set against the stale diff. If another thread replaced it first,
        // that entry is returned. If the entry was removed meanwhile, fresh is returned but not
        // cached.
        if (!CACHE.replace(loaded.id(), stale, fresh)) {
            SchematicDiff now = CACHE.get(loaded.id());
            return now != null ? now : fresh;
        }
        // The slice key does not include the schematic, so a cached slice list would otherwise
        // survive the swap.
        SLICED.remove(loaded.id());
        return fresh;
    }

    /** The material list of the whole build from the local diff. */
    public static MaterialList materials(LoadedSchematic loaded) {
        return get(loaded).buildMaterialList();
    }

    /**
     * Supplies material lists from another source, such as a server; answers
     * null when it has none for the build. Used by {@link #displayMaterials}.
     */
    public static interface RemoteSource {
        MaterialList materialsFor(LoadedSchematic loaded);
    }

    private static volatile RemoteSource remoteSource = loaded -> null;

    /** Installs the remote source; null clears it. */
    public static void setRemoteSource(RemoteSource source) {
        // A null source is replaced by one that answers null, so displayMaterials needs no null
        // check on the field.
        remoteSource = source != null ? source : loaded -> null;
    }

    /**
     * The local list when it is fully scanned and the build is in view now;
     * otherwise the remote source's list, falling back to the local one.
     */
    public static MaterialList displayMaterials(LoadedSchematic loaded) {
        MaterialList local = materials(loaded);
        if (local.fullyScanned() && DiffService.seesNow(loaded)) return local;
        RemoteSource source = remoteSource;
        MaterialList remote = source.materialsFor(loaded);
        return remote != null ? remote : local;
    }

    /**
     * Slice material lists are cached per schematic, keyed on the diff state and
     * the slice bounds.
     */
    private record Key(int placementVersion, long generation, int axis, int lo, int hi) {
    }

    private record Sliced(Key key, MaterialList list, long builtAt) {
    }

    private static final ConcurrentHashMap<Integer, Sliced> SLICED = new ConcurrentHashMap<>();
    /** Minimum time between rebuilds of a changed slice (100 ms). */
    private static final long REBUILD_FLOOR_NANOS = 100_000_000L;

    /** The material list for the view: the whole build, or only the slice in view. */
    public static MaterialList viewMaterials(LoadedSchematic loaded) {
        SchematicDiff diff = get(loaded);
        if (!loaded.sliceEnabled()) return diff.buildMaterialList();
        int lo = loaded.sliceLevel();
        int hi = lo + loaded.sliceThickness();
        Key key = new Key(diff.placementVersion(), diff.generation(),
                loaded.sliceAxis().ordinal(), lo, hi);
        Sliced cached = SLICED.get(loaded.id());
        // An unchanged slice is reused at once; a changed one is rebuilt at most
        // once per REBUILD_FLOOR_NANOS, showing the previous list in between.
        if (cached != null && cached.key.equals(key)) return cached.list;
        long now = System.nanoTime();
        // A changed slice asked for 50 ms after the last build gets the old list. After 100 ms it
        // is rebuilt.
        if (cached != null && now - cached.builtAt < REBUILD_FLOOR_NANOS) return cached.list;
        Placement p = loaded.placement();
        MaterialList list = diff.buildMaterialList(loaded.sliceAxis(), p.rotation, p.flipped,
                lo, hi);
        // The write is unconditional: with concurrent callers, the last build wins.
        SLICED.put(loaded.id(), new Sliced(key, list, now));
        return list;
    }

    /**
     * The material list as the screen shows it: the slice or the displayed list,
     * narrowed to the material focus.
     */
    public static MaterialList onScreen(LoadedSchematic loaded) {
        MaterialList list = loaded.sliceEnabled() ? viewMaterials(loaded) : displayMaterials(loaded);
        return list.focused(loaded.materialFocus());
    }

    /** Persists the cached diff for {@code loaded} if it is dirty. */
    public static void save(LoadedSchematic loaded) {
        SchematicDiff diff = CACHE.get(loaded.id());
        if (diff == null || !diff.isDirty()) {
            return;               // nothing new to write
        }
        DiffStore.save(loaded, diff);
        diff.clearDirty();
    }

    /** Drops the cached diff and slice list for {@code loaded}. */
    public static void discard(LoadedSchematic loaded) {
        CACHE.remove(loaded.id());
        SLICED.remove(loaded.id());
    }

    /** The cached diff, or null if none was built; never builds one. */
    public static SchematicDiff peek(LoadedSchematic loaded) {
        return CACHE.get(loaded.id());
    }

    /**
     * After a schematic swap: carries {@code before} onto a fresh diff over the
     * new schematic when its placement version still matches; otherwise drops
     * the cached diff.
     */
    public static void replaceAfterSwap(LoadedSchematic loaded, SchematicDiff before) {
        int version = loaded.placement().version();
        if (before != null && before.placementVersion() == version) {
            SchematicDiff diff = new SchematicDiff(loaded.schematic(), version);
            diff.carryFrom(before);
            // The carried diff overwrites any cached entry without comparing it.
            CACHE.put(loaded.id(), diff);
            SLICED.remove(loaded.id());
            return;
        }
        discard(loaded);
    }

    /** Saves the diff if dirty, then drops it and its slice list from memory. */
    public static void evict(LoadedSchematic loaded) {
        // The diff is saved first because save() looks it up in CACHE.
        save(loaded);
        CACHE.remove(loaded.id());
        SLICED.remove(loaded.id());
    }

    /** Drops cached diffs and slice lists of schematics not in {@code liveIds}. */
    public static void retainOnly(Set<Integer> liveIds) {
        CACHE.keySet().removeIf(id -> !liveIds.contains(id));
        SLICED.keySet().removeIf(id -> !liveIds.contains(id));
    }

    /** Drops all cached diffs and slice lists. */
    public static void clear() {
        CACHE.clear();
        SLICED.clear();
    }
}
