package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPreprocessor;
import com.telrario.common.world.CurrentWorld;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mod-owned previews.
 *
 * <p>A preview is an ordinary placement added by a mod. This class keeps a
 * ledger of which mod created which preview; only the creator may update or
 * discard it.
 */
public final class BuildprintPreviews {

    private BuildprintPreviews() {}

    /** placement id → the mod that created it. Kept off the placement itself. */
    private static final Map<Integer, String> PREVIEWS = new ConcurrentHashMap<>();

    /** owner → placement ids it asked to hide. */
    private static final Map<String, Set<Integer>> HIDDEN = new ConcurrentHashMap<>();

    public static boolean isAvailable() {
        return BuildprintBlueprints.isAvailable();
    }

    /**
     * Show a preview. Returns its id, or -1 when the owner is invalid, the
     * client is not ready, the rotation is not a multiple of 90, or the data
     * does not read as a build.
     */
    public static int create(String owner, Map<String, Object> data,
                             int x, int y, int z,
                             int rotation, boolean flipped) {
        if (!BuildprintBlueprints.validOwner(owner)) return -1;
        if (!isAvailable()) return -1;
        // Negative or large multiples such as -90 or 450 also pass this check; ofDegrees receives
        // them as given.
        if (rotation % 90 != 0) return -1;
        Schematic s = parsePreview(owner, data);
        if (s == null) return -1;

        Placement p = new Placement(x, y, z);
        p.setRotation(Placement.Rotation.ofDegrees(rotation));
        p.setFlipped(flipped);

        LoadedSchematic loaded = SchematicManager.add(
                s.name.isBlank() ? owner : s.name, s, p);
        // The preview is bound to the dimension the player is in when it is created.
        loaded.setDimension(CurrentWorld.dimension());
        PREVIEWS.put(loaded.id(), owner);
        return loaded.id();
    }

    /**
     * Replace a preview's shape in place, keeping its id and placement.
     *
     * @return false when there is no such preview, it is not this owner's, or
     *         the data does not read as a build. Nothing is touched then.
     */
    public static boolean update(String owner, int id, Map<String, Object> data) {
        LoadedSchematic l = ownPreview(owner, id);
        if (l == null) return false;
        Schematic s = parsePreview(owner, data);
        if (s == null) return false;
        // The diff cached for the old shape is dropped before the shape changes, so no stale
        // comparison survives.
        DiffCache.discard(l);
        l.replaceSchematic(s);
        // A non-blank name in the new data renames the preview.
        if (!s.name.isBlank()) l.setDisplayName(s.name);
        // The new shape goes through the survival preprocessor again.
        SurvivalPreprocessor.submit(l);
        return true;
    }

    /** Remove a preview. Only its creator may. */
    public static boolean discard(String owner, int id) {
        LoadedSchematic l = ownPreview(owner, id);
        if (l == null) return false;
        PREVIEWS.remove(id);
        SchematicManager.remove(id);
        DiffCache.discard(l);
        return true;
    }

    /** The previews the caller still holds, ascending. */
    public static int[] ids(String owner) {
        if (owner == null) return new int[0];
        // Ledger entries whose placement was removed by other means are pruned here.
        PREVIEWS.keySet().removeIf(id -> SchematicManager.get(id) == null);
        return PREVIEWS.entrySet().stream()
                .filter(e -> owner.equals(e.getValue()))
                .mapToInt(Map.Entry::getKey)
                .sorted()
                .toArray();
    }

    /** Who owns this preview, or null. */
    public static String owner(int id) {
        // The manager is checked first, so a stale ledger entry answers null.
        return SchematicManager.get(id) == null ? null : PREVIEWS.get(id);
    }

    // ---- Hide / show -----------------------------------------------------

    /** Hide a loaded placement on behalf of this owner. False for an unknown id. */
    public static boolean hide(String owner, int id) {
        if (!BuildprintBlueprints.validOwner(owner) || !isAvailable()) return false;
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return false;
        // Each owner has its own set, so hiding the same id twice is harmless and other owners'
        // hides stay separate.
        HIDDEN.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(id);
        l.setHiddenByMod(true);
        return true;
    }

    /**
     * Lift THIS OWNER's hide of a placement. The placement shows again only
     * when no other owner still hides it.
     *
     * @return true only when this owner had hidden it.
     */
    public static boolean show(String owner, int id) {
        Set<Integer> mine = owner == null ? null : HIDDEN.get(owner);
        // A placement that this owner never hid is left as it is, even when other owners hide it.
        if (mine == null || !mine.remove(id)) return false;
        refreshHidden(id);
        return true;
    }

    /**
     * Forget a mod: discard every preview it still holds and lift every hide
     * it registered.
     */
    public static void release(String owner) {
        if (owner == null) return;
        // ids() returns a fresh array, so discard can change PREVIEWS while this loop runs.
        for (int id : ids(owner)) discard(owner, id);
        Set<Integer> mine = HIDDEN.remove(owner);
        // The owner's set is removed first, so the refresh only counts the hides that remain.
        if (mine != null) mine.forEach(BuildprintPreviews::refreshHidden);
    }

    /** Clears the preview ledger and all hides. */
    public static void onDisconnect() {
        // Only the ledgers are cleared here; no placement's hiddenByMod flag is changed.
        PREVIEWS.clear();
        HIDDEN.clear();
    }

    /** The placement, but only while {@code owner} still holds it. */
    private static LoadedSchematic ownPreview(String owner, int id) {
        if (owner == null || !owner.equals(PREVIEWS.get(id))) return null;
        LoadedSchematic l = SchematicManager.get(id);
        // A ledger entry whose placement no longer exists is dropped on first use.
        if (l == null) PREVIEWS.remove(id);
        return l;
    }

    /** A placement shows unless SOME mod still wants it hidden — two mods may
     *  hide the same placement, and one showing must not unhide it for the other. */
    private static void refreshHidden(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null) return;
        boolean stillHidden = HIDDEN.values().stream().anyMatch(s -> s.contains(id));
        l.setHiddenByMod(stillHidden);
    }

    private static Schematic parsePreview(String owner, Map<String, Object> data) {
        try {
            // Any RuntimeException during parsing counts as unreadable data; only its message is
            // logged.
            return BlueprintMaps.fromMap(data);
        } catch (RuntimeException t) {
            Buildprint.LOGGER.warn("BuildPrint: preview data from {} can't be read: {}",
                    owner, t.getMessage());
            return null;
        }
    }
}
