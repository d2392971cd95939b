package com.brivezo.schematic;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.survival.SurvivalPlan;
import com.brivezo.schematic.swap.BlockSwaps;
import com.brivezo.schematic.swap.KeptCells;
import com.brivezo.schematic.swap.SchematicSwapper;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldSign;

import java.nio.file.Path;

/**
 * One loaded build: the displayed schematic derived from the original, plus per-load view, slice,
 * focus and world-match state. viewVersion counts view changes.
 */
public final class LoadedSchematic {
    private final int id;
    private volatile String displayName;
    // Mutable: replaceSchematic swaps in a new build. The original is kept so block swaps and kept
    // cells can be re-applied to it.
    private volatile Schematic originalSchematic;
    private volatile Schematic schematic;
    /**
     * Never null; setters map null to EMPTY.
     */
    private volatile BlockSwaps blockSwaps = BlockSwaps.EMPTY;
    private volatile KeptCells keptCells = KeptCells.EMPTY;
    private final Placement placement;
    /** Where this came from on disk (null when unknown). */
    private final Path sourcePath;

    public LoadedSchematic(int id, String displayName, Schematic schematic, Placement placement) {
        this(id, displayName, schematic, placement, null);
    }

    public LoadedSchematic(int id, String displayName, Schematic schematic, Placement placement,
                           Path sourcePath) {
        this.id = id;
        this.displayName = displayName;
        this.originalSchematic = schematic;
        this.schematic = schematic;
        this.placement = placement;
        this.sourcePath = sourcePath;
    }

    public int id() { return id; }
    public String displayName() { return displayName; }
    /** Rename the load. */
    public void setDisplayName(String name) { this.displayName = name; }
    public Schematic schematic() { return schematic; }
    /** The build as loaded (or replaced), before any block swaps are applied. */
    public Schematic originalSchematic() { return originalSchematic; }
    public Placement placement() { return placement; }
    public BlockSwaps blockSwaps() { return blockSwaps; }

    /**
     * Install the per-load block swaps and rebuild the displayed schematic from the original. Does
     * nothing when the swaps are unchanged.
     */
    public void setBlockSwaps(BlockSwaps swaps) {
        // The swaps replace those in place; kept cells stay and are applied together with them.
        BlockSwaps next = swaps == null ? BlockSwaps.EMPTY : swaps;
        if (next.equals(blockSwaps)) return;
        blockSwaps = next;
        // Always rebuilt from the original, never from the current schematic, so earlier swaps do
        // not pile up.
        schematic = SchematicSwapper.apply(originalSchematic, next, keptCells);
        // The survive-set hangs off the old blocks; cleared so it is solved again.
        survivalPlan = SurvivalPlan.EMPTY;
        survivalPlanVersion = -1;
        viewVersion++;
    }

    public KeptCells keptCells() { return keptCells; }

    /** Install kept cells and rebuild the displayed schematic. Ignored unless they change
     *  something, so a repeated click does not churn the build. */
    public void setKeptCells(KeptCells cells) {
        KeptCells next = cells == null ? KeptCells.EMPTY : cells;
        if (next.equals(keptCells)) return;
        keptCells = next;
        // Unlike setBlockSwaps, the old plan stays readable; only its version is invalidated.
        schematic = SchematicSwapper.apply(originalSchematic, blockSwaps, next);
        survivalPlanVersion = -1; // kept cells changed: the survive-set must be solved again
        viewVersion++;
    }
    /** Where the file was loaded from, or null when it did not come from disk. */
    public Path sourcePath() { return sourcePath; }

    /** What this build has cost in time and blocks. */
    private volatile BuildRecord record = new BuildRecord();

    /** Owner of this build, or null. Setting an owner fixes the placement's orientation. */
    private volatile String owner;

    /** The blueprint this load belongs to, or null. */
    private volatile String blueprint;

    /** Whether air in the build is ignored rather than shown. */
    private volatile boolean ignoreAir;

    public BuildRecord record() { return record; }

    /** Replace the progress record; null resets it to an empty one. */
    public void setRecord(BuildRecord r) { this.record = r == null ? new BuildRecord() : r; }
    public String owner() { return owner; }

    public void setOwner(String owner) {
        this.owner = owner;
        // Orientation stays fixed exactly while an owner is set; clearing the owner releases it.
        placement.setOrientationFixed(owner != null);
    }
    public String blueprint() { return blueprint; }
    public void setBlueprint(String key) { this.blueprint = key; }
    public boolean ignoresAir() { return ignoreAir; }
    public void setIgnoreAir(boolean ignoreAir) {
        // Unchanged values leave viewVersion alone.
        if (ignoreAir == this.ignoreAir) return;
        this.ignoreAir = ignoreAir;
        viewVersion++;
    }

    /** Swap the displayed build for a replacement while keeping the same placement, visibility,
     *  focus and fingerprint. Block swaps, kept cells, slice and survive-set are re-applied against
     *  the new build. */
    public void replaceSchematic(Schematic next) {
        // A null replacement leaves everything as it was.
        if (next == null) return;
        originalSchematic = next;
        schematic = SchematicSwapper.apply(next, blockSwaps, keptCells);
        survivalPlan = SurvivalPlan.EMPTY;
        survivalPlanVersion = -1;
        // Re-clamp the slice window against the new extent.
        setSliceThickness(sliceThickness);
        setSliceLevel(sliceLevel);
        viewVersion++;
    }

    // -------------------------------------------------------------------- survival plan

    /**
     * The cached survive-set plan, keyed by the rules version it was solved against; see
     * {@link SurvivalPlan}.
     */
    private volatile SurvivalPlan survivalPlan =
            SurvivalPlan.EMPTY;
    /**
     * -1 never equals a real rules version, so a reset always forces a new solve.
     */
    private volatile long survivalPlanVersion = -1;

    /** The cached plan, or {@code EMPTY} until the first solve lands. */
    public SurvivalPlan survivalPlan() { return survivalPlan; }

    /** The rules version the cached plan was solved against ({@code -1} = never solved). */
    public long survivalPlanVersion() { return survivalPlanVersion; }

    /** Install a finished plan solved against {@code rulesVersion}. */
    public void setSurvivalPlan(SurvivalPlan plan, long rulesVersion) {
        this.survivalPlan = plan == null
                ? SurvivalPlan.EMPTY : plan;
        this.survivalPlanVersion = rulesVersion;
    }

    /** Set when the mod hides this build, independent of the user's toggle. */
    private volatile boolean hiddenByMod;

    /** Global switch: hides every loaded build without touching its own visibility. */
    private static volatile boolean allHidden;

    /** Whether the build shows: the user's toggle, the global hide, and presence in this world. */
    public boolean isVisible() {
        // All three must hold; the global hide never touches the user's own toggle.
        return visible && !allHidden && isPresent();
    }

    /** False when the mod hides the build or it belongs to another world; every other state keeps
     *  the ghost present. */
    public boolean isPresent() {
        // NONE and UNKNOWN both count as present; only a confirmed other world, or the mod's hide,
        // removes the ghost.
        return !hiddenByMod && worldState != WorldFingerprint.State.OTHER_WORLD;
    }
    public static boolean allHidden() { return allHidden; }
    public static void setAllHidden(boolean hidden) { allHidden = hidden; }
    public boolean isHiddenByMod() { return hiddenByMod; }

    public void setHiddenByMod(boolean hidden) { this.hiddenByMod = hidden; }

    /** The user's own toggle, independent of the global hide. */
    public boolean isShownByUser() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    /** Turn the user's toggle back on so the build shows while placing. */
    public void showForPlacing() { this.visible = true; }
    private volatile boolean visible = true;
    // The dimension the build belongs to; null when unknown.
    private volatile String dimension;

    // ------------------------------------------------------------------ world fingerprint

    private volatile WorldFingerprint worldFingerprint;
    /**
     * NONE means no fingerprint, UNKNOWN means one is installed but not yet matched.
     */
    private volatile WorldFingerprint.State worldState = WorldFingerprint.State.NONE;
    private volatile boolean fingerprintFromSession;
    private volatile String fingerprintWantedIn;
    private volatile long fingerprintWantedAt;
    /**
     * The placement version at request time; -1 until a request is made.
     */
    private volatile int fingerprintVersion = -1;
    private volatile WorldSign worldSign;
    private volatile boolean worldSignConfirmed;
    /**
     * -1 until a world sign is set.
     */
    private volatile long worldSignJoin = -1;

    public WorldFingerprint worldFingerprint() { return worldFingerprint; }

    /** Install a fingerprint; the world state starts UNKNOWN (NONE without one) until matched. A
     *  fingerprint from the session settles any pending request. */
    public void setWorldFingerprint(WorldFingerprint fp, boolean fromSession) {
        worldFingerprint = fp;
        fingerprintFromSession = fromSession;
        // A fingerprint from the session satisfies the pending request, so it is cleared; other
        // sources leave it pending.
        if (fromSession) fingerprintWantedIn = null;
        // Any new fingerprint must be matched again, so an earlier OTHER_WORLD verdict is dropped.
        worldState = fp == null ? WorldFingerprint.State.NONE : WorldFingerprint.State.UNKNOWN;
        Changes.bump();
    }

    public boolean fingerprintFromSession() { return fingerprintFromSession; }

    public void setFingerprintFromSession(boolean fromSession) {
        fingerprintFromSession = fromSession;
        Changes.bump();
    }

    public WorldFingerprint.State worldState() { return worldState; }

    public void setWorldState(WorldFingerprint.State state) { worldState = state; }

    public boolean isInOtherWorld() { return worldState == WorldFingerprint.State.OTHER_WORLD; }

    /** Ask for a fingerprint in {@code worldKey}, remembering when and for which placement version. */
    public void requestFingerprint(String worldKey, long nowTick) {
        fingerprintWantedIn = worldKey;
        fingerprintWantedAt = nowTick;
        // Remembers the placement version so the request can be tied to the placement it was made
        // for.
        fingerprintVersion = placement.version();
        Changes.bump();
    }

    public void clearFingerprintRequest() { fingerprintWantedIn = null; }

    public String fingerprintWantedIn() { return fingerprintWantedIn; }

    public long fingerprintWantedAt() { return fingerprintWantedAt; }

    public int fingerprintVersion() { return fingerprintVersion; }

    public void setFingerprintVersion(int version) { fingerprintVersion = version; }

    public WorldSign worldSign() { return worldSign; }

    public boolean worldSignConfirmed() { return worldSignConfirmed; }

    public long worldSignJoin() { return worldSignJoin; }

    public void setWorldSign(WorldSign sign, boolean confirmed, long join) {
        worldSign = sign;
        worldSignConfirmed = confirmed;
        worldSignJoin = join;
        Changes.bump();
    }

    public String dimension() { return dimension; }

    public void setDimension(String dimension) {
        this.dimension = dimension;
        Changes.bump();
    }

    // The display mode, and the custom set used when CUSTOM. Default ALL shows every block.
    private volatile ShowFilter showFilter = ShowFilter.ALL;
    private volatile ShowKinds customKinds;

    // Display-only slice window: show only cells whose coordinate along `sliceAxis` falls in
    // [sliceLevel, sliceLevel + sliceThickness).

    // ------------------------------------------------------------------ advanced-mode materials

    /** Which build materials show. New builds default to ALL so a fresh placement is unchanged
     *  until you opt in. */
    private volatile MaterialFocus materialFocus = MaterialFocus.ALL;
    private volatile int viewVersion;

    public MaterialFocus materialFocus() { return materialFocus; }

    /** Set the focus, bumping the view version once if it actually changed. */
    public void setMaterialFocus(MaterialFocus focus) {
        MaterialFocus next = focus == null ? MaterialFocus.ALL : focus;
        if (next.equals(materialFocus)) return;
        materialFocus = next;
        viewVersion++;
    }

    /** Version of the view state (swaps, kept cells, air, focus, display mode, slice); bumped
     *  whenever it changes. */
    public int viewVersion() { return viewVersion; }

    /** True when the material with this block id shows per the focus. */
    public boolean materialShown(String blockId) {
        return materialFocus.shows(blockId);
    }

    // ------------------------------------------------------------------ custom mode

    /** The set the CUSTOM mode shows. Default is the last custom set saved in the config, shared
     *  across builds. */
    public ShowKinds customKinds() {
        ShowKinds own = customKinds;
        // Falls back to the config's last custom set, read on every call, and may still be null.
        return own != null ? own : computeLastCustom();
    }

    /** The build's own custom set, or {@code null} when it follows the last-custom fallback. */
    public ShowKinds ownCustomKinds() { return customKinds; }

    private static ShowKinds computeLastCustom() {
        int mask = ConfigManager.get().showCustomLast;
        // A mask of 0 means no saved custom set.
        return mask == 0 ? null : new ShowKinds(mask);
    }

    /** Adopt a saved custom set without persisting it as the last-custom; an empty set clears it. */
    public void restoreCustomKinds(ShowKinds kinds) {
        // An empty set is stored as null, so the build follows the last-custom fallback again.
        customKinds = kinds == null || kinds.isEmpty() ? null : kinds;
    }

    /** The kinds the current display mode shows. */
    public ShowKinds showKinds() { return showFilter.kinds(customKinds()); }

    public ShowFilter showFilter() { return showFilter; }

    /** Switch mode explicitly. Switching to CUSTOM with no set yet adopts the last-custom fallback. */
    public void setShowFilter(ShowFilter filter) {
        if (filter == null || filter == showFilter) return;
        // Adopts the fallback only when entering CUSTOM, so the build keeps that set even if the
        // config changes later.
        if (filter == ShowFilter.CUSTOM && customKinds == null) customKinds = computeLastCustom();
        showFilter = filter;
        viewVersion++;
    }

    /** Step to the next display mode, telling it whether a custom set exists. */
    public void cycleShowFilter() {
        // Counts the config fallback as an existing custom set.
        setShowFilter(showFilter.next(customKinds() != null));
    }

    /** Promote a set to the build's custom set and persist it as the last-custom. An empty set
     *  shows nothing, so it is rejected instead. */
    public void setCustomKinds(ShowKinds kinds) {
        // An empty or null set leaves the mode and the saved config untouched.
        if (kinds == null || kinds.isEmpty()) return;
        customKinds = kinds;
        // Writes the config on every accepted call.
        ConfigManager.get().showCustomLast = kinds.mask();
        ConfigManager.save();
        // Promoting a custom set should take effect now, so enter CUSTOM too.
        showFilter = ShowFilter.CUSTOM;
        viewVersion++;
    }

    // ------------------------------------------------------------------ slice

    private volatile boolean sliceEnabled = false;
    /**
     * Defaults: a slab of one layer at the bottom of the Y axis, turned off.
     */
    private volatile SliceAxis sliceAxis = SliceAxis.Y;
    private volatile int sliceLevel = 0;
    private volatile int sliceThickness = 1;

    public boolean sliceEnabled() { return sliceEnabled; }

    public SliceAxis sliceAxis() { return sliceAxis; }

    /**
     * Clamped when read, so a changed extent cannot push the slab outside the build.
     */
    public int sliceLevel() { return clampLevel(sliceLevel); }

    /** Slab thickness in layers, clamped to the extent and to >= 1. */
    public int sliceThickness() { return Math.max(1, Math.min(sliceExtent(), sliceThickness)); }

    public void setSliceEnabled(boolean on) {
        if (on == sliceEnabled) return;
        sliceEnabled = on;
        viewVersion++;
    }

    public void toggleSlice() { setSliceEnabled(!sliceEnabled); }

    public void setSliceAxis(SliceAxis axis) {
        if (axis == null || axis == sliceAxis) return;
        sliceAxis = axis;
        // Re-clamp to the new axis's extent so a level valid on another axis cannot leave the slice
        // empty.
        sliceThickness = Math.max(1, Math.min(sliceExtent(), sliceThickness));
        // Level is clamped after thickness, because its lower bound depends on the thickness.
        sliceLevel = clampLevel(sliceLevel);
        viewVersion++;
    }

    public void cycleSliceAxis() { setSliceAxis(sliceAxis.next()); }

    public void setSliceLevel(int level) {
        int lo = clampLevel(level);
        if (lo == sliceLevel) return;
        sliceLevel = lo;
        viewVersion++;
    }

    /** Move the slice by whole layers, clamped to the extent. Moving turns the slice on. */
    public void moveSliceLevel(int delta) {
        // Enabling first means the first move also shows the slice.
        setSliceEnabled(true);
        // Moves from the clamped level, not the raw stored one.
        setSliceLevel(sliceLevel() + delta);
    }

    public void setSliceThickness(int thickness) {
        // Example: extent 10 clamps 0 to 1 and 15 to 10.
        int t = Math.max(1, Math.min(sliceExtent(), thickness));
        if (t == sliceThickness) return;
        sliceThickness = t;
        sliceLevel = clampLevel(sliceLevel); // keep the slab inside the build
        viewVersion++;
    }

    /** Build extent along the slice axis: height for Y, placed width for X, placed length for Z
     *  (with rotation). */
    public int sliceExtent() {
        // Reads the current, swapped schematic, so the extent follows replacements.
        SchematicBlocks b = schematic.blocks();
        return switch (sliceAxis) {
            case Y -> b.height;
            case X -> FootprintTransform.placedWidth(
                    placement.rotation, b.width, b.length);
            case Z -> FootprintTransform.placedLength(
                    placement.rotation, b.width, b.length);
        };
    }

    /** True when the cell at WORLD coordinates falls inside the slab. Always true with the slice off.
     *  Placement-aware: converts to a build-local coordinate first. */
    public boolean layerShown(int worldX, int worldY, int worldZ) {
        if (!sliceEnabled) return true;
        // Offset from the placement origin along the slice axis, compared with the build-local
        // slab range.
        int axis = switch (sliceAxis) {
            case Y -> worldY - placement.originY;
            case X -> worldX - placement.originX;
            case Z -> worldZ - placement.originZ;
        };
        int lo = sliceLevel();
        // Half-open range: origin Y 64, level 2, thickness 3 shows world Y 66 to 68.
        return axis >= lo && axis < lo + sliceThickness();
    }

    /**
     * Lowest and highest cell coordinate along {@link #sliceAxis()} that the current slab shows,
     * clamped to the build.
     */
    public int visibleSliceLo() { return Math.max(0, sliceLevel()); }

    /**
     * Highest shown cell, clamped to extent - 1; 0 for an empty build.
     */
    public int visibleSliceHi() {
        int extent = sliceExtent();
        if (extent <= 0) return 0;
        return Math.max(0, Math.min(extent - 1, sliceLevel() + sliceThickness() - 1));
    }

    /** Keep at least one slab layer inside the build: level in [1 - thickness, extent - 1]. */
    private int clampLevel(int level) {
        // An empty build has no layers, so the level is pinned to 0.
        int extent = sliceExtent();
        if (extent <= 0) return 0;
        int t = Math.min(sliceThickness(), extent);
        // Level may go negative as long as the top layer of the slab is cell 0 or higher. Example:
        // extent 10, thickness 3 allows -2..9, and -2 shows only cell 0.
        int min = 1 - t;
        return Math.max(min, Math.min(extent - 1, level));
    }
}
