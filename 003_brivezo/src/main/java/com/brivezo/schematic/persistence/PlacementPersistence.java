package com.brivezo.schematic.persistence;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.WorldFingerprints;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.world.WorldSigns;
import com.telrario.common.rules.Arrivals;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Keeps each world's loaded builds: on disconnect or world change it writes the world's placements
 * out, and when the world is entered again it loads them back through the normal import path.
 * Saved per world key in a file kept by {@link PlacementStore}.
 *
 * <p>{@link #onClientTick} swaps the loaded set when the world changes.
 */
public final class PlacementPersistence {

    private static final long RESTORE_DELAY_MS = 1000L;   // let the new world finish loading first
    private static final long RESTORE_STAGGER_MS = 200L;  // between builds, so each can finish preparing

    private static volatile String activeWorldKey;
    private static volatile boolean restoring;
    private static final HeldPlacements HELD = new HeldPlacements();
    private static final MissingNotices TOLD = new MissingNotices();

    private PlacementPersistence() {}

    /** Called every client tick: saves/loads the set when the world key changes. */
    public static void onClientTick() {
        if (!ConfigManager.get().persistPlacements) return;
        String key = CurrentWorld.key();
        if (key == null) return;
        // Same key means no change. switchTo runs only on the first tick that sees a new key.
        if (key.equals(activeWorldKey)) return;
        switchTo(key);
    }

    /**
     * True while saved placements are being restored, or while the world key has changed and the
     * new world's placements have not been switched to yet.
     */
    public static boolean isRestoring() {
        if (!ConfigManager.get().persistPlacements) return false;
        String now = CurrentWorld.key();
        // Also true in the gap between a key change and the tick that switches to it, so callers
        // never see the old world's builds as this one's.
        return restoring || (now != null && !now.equals(activeWorldKey));
    }

    /** A saved entry's shown name: its recorded name, else from the file name. */
    public static String nameOf(PlacementEntry e) {
        if (e.name != null && !e.name.isBlank()) return e.name;
        java.nio.file.Path name = java.nio.file.Path.of(e.file)
                .getFileName();
        return SchematicLibrary.displayName(name == null ? e.file : name.toString());
    }

    /** Saved placements for the same server in OTHER dimensions. */
    public static Map<String, List<PlacementEntry>> savedInOtherDimensions() {
        Map<String, List<PlacementEntry>> out = new LinkedHashMap<>();
        Minecraft mc = Minecraft.getInstance();
        ServerData server = mc.getCurrentServer();
        if (!ConfigManager.get().persistPlacements
            || mc.hasSingleplayerServer()
            || mc.getConnection() == null
            || server == null || server.ip == null || server.ip.isBlank()) return out;
        String here = CurrentWorld.dimension();
        for (ResourceKey<Level> level : mc.getConnection().levels()) {
            String dim = level.identifier().toString();
            // The current dimension is skipped; its placements are the loaded set.
            if (dim.equals(here)) continue;
            String key = WorldKeys.server(server.ip, dim);
            List<PlacementEntry> saved = PlacementStore.load(key);
            // File-less entries cannot be restored, so they are not offered; this matches
            // peekBuilds' count.
            saved.removeIf(e -> e.file == null || e.file.isBlank());
            if (!saved.isEmpty()) out.put(key, saved);
        }
        return out;
    }

    /** Diagnostic lines: whether placements save/restore, whether this key is loaded, and
     *  when each saved file was last modified. */
    public static synchronized java.util.List<String> diagnosticLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        String current = CurrentWorld.key();
        int broken = 0;
        java.util.List<SavedWorlds.Saved> saved = new java.util.ArrayList<>();
        java.nio.file.Path dir = PlacementStore.storeDir();
        if (java.nio.file.Files.isDirectory(dir)) {
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
                for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    // Counted before the .json filter; "x.json.broken" does not end in ".json", so
                    // it is never listed as a saved world.
                    if (name.endsWith(".json.broken")) broken++;
                    if (!name.endsWith(".json")) continue;
                    long modified = 0L;
                    try {
                        modified = java.nio.file.Files.getLastModifiedTime(file).toMillis();
                    } catch (Exception ignored) {
                        // unreadable or just deleted; the time stays 0
                    }
                    // Strips the suffix: "abc.json" becomes the stem "abc". Its build count is -1
                    // when the file won't parse.
                    saved.add(new SavedWorlds.Saved(
                        name.substring(0, name.length() - ".json".length()),
                        PlacementStore.peekBuilds(file), modified));
                }
            } catch (Exception e) {
                lines.add("saved placements unreadable: " + e);
            }
        }
        lines.add("placements: saving " + (ConfigManager.get().persistPlacements ? "on" : "off")
            + " · restoring " + (restoring ? "yes" : "no")
            + " · loaded for this key " + (current != null && current.equals(activeWorldKey) ? "yes"
                : "no (loaded for another key)")
            + " · saved but not loaded " + HELD.size()
            + (broken > 0 ? " · unreadable files set aside: " + broken : ""));
        java.util.List<String> dimensions = new java.util.ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null && !mc.hasSingleplayerServer()) {
            for (ResourceKey<Level> level : mc.getConnection().levels()) {
                dimensions.add(level.identifier().toString());
            }
        }
        lines.addAll(SavedWorlds.lines(current, dimensions, saved));
        return lines;
    }

    /** Forget a saved entry: drop it from the store AND from the notice set, so it stops
     *  nagging. Works for keys other than the active one. */
    public static synchronized void forgetSaved(String key, PlacementEntry entry) {
        java.util.List<PlacementEntry> entries = PlacementStore.load(key);
        // Entries match on file and origin only. The file is rewritten only when something was
        // actually removed.
        if (entries.removeIf(e -> java.util.Objects.equals(e.file, entry.file)
                && e.originX == entry.originX && e.originY == entry.originY && e.originZ == entry.originZ)) {
            PlacementStore.save(key, entries);
        }
        TOLD.drop(key, entry);
    }

    /** Stored placements whose file is missing on disk (not loaded), in this world. */
    public static synchronized java.util.List<PlacementEntry> missingHere() {
        return HELD.missing();
    }

    /** Forget a missing placement: drop it from the store and from the notice set, so it stops
     *  nagging. */
    public static synchronized void forgetMissing(PlacementEntry entry) {
        // The notice is dropped even when HELD no longer holds the entry. The store is rewritten
        // only when HELD did.
        if (activeWorldKey != null) TOLD.drop(activeWorldKey, entry);
        if (HELD.forget(entry)) saveCurrent();
    }

    /** Is this placement for another world? Compares the stored world sign with the current
     *  dimension's sign. False when fingerprints are off, no dimension is known, or the entry
     *  belongs to another dimension. */
    public static boolean ofOtherWorld(PlacementEntry entry) {
        if (!WorldFingerprints.enabled()) return false;
        String dimension = CurrentWorld.dimension();
        if (dimension == null
            || (entry.dimension != null && !entry.dimension.equals(dimension))) return false;
        return WorldSigns.otherWorld(entry.worldSign, entry.worldSignConfirmed,
            Arrivals.sign(dimension));
    }

    /** Leaving a world: save it and clear it out. */
    public static synchronized void onDisconnect() {
        // saveCurrent is a no-op without a key, so it must run before activeWorldKey is cleared.
        saveCurrent();   // saves whatever is still loaded before we clear
        activeWorldKey = null;
        restoring = false;
        HELD.clear();
        TOLD.clear();
        SchematicManager.clear();
    }

    /** Save the current world's placements. Persists the held-not-loaded set too, so a failed
     *  reload doesn't eat a saved placement. No-op without a world key. */
    public static synchronized void saveCurrent() {
        if (!ConfigManager.get().persistPlacements) return;
        String key = activeWorldKey;
        if (key == null) return;
        List<PlacementEntry> fresh = new ArrayList<>();
        for (LoadedSchematic loaded : SchematicManager.snapshot()) {
            PlacementEntry entry = toEntry(loaded);
            if (entry != null) fresh.add(entry);   // builds without a source file are skipped
        }
        // Held-but-unrestored entries are merged in, so a build whose file is missing survives
        // every save.
        PlacementStore.save(key, HELD.withLoaded(fresh));
    }

    /**
     * Saving the old world runs first, while activeWorldKey still names it; the store, HELD and
     * the loaded builds are all wiped below, so any later save would lose that world's placements.
     */
    private static synchronized void switchTo(String newKey) {
        if (activeWorldKey != null) saveCurrent();   // the old world's file, under ITS key
        activeWorldKey = newKey;
        restoring = true;
        HELD.clear();
        SchematicManager.clear();
        DiffCache.clear();
        List<PlacementEntry> saved = PlacementStore.load(newKey);
        // The exact key wins; the legacy dimension-less key is tried next, then the bare world
        // name or server address. Each fallback moves its file to newKey, so it is adopted only
        // once.
        if (saved.isEmpty()) saved = adoptLegacyKey(newKey);
        if (saved.isEmpty()) saved = adoptMigrated(newKey);
        if (saved.isEmpty()) {
            restoring = false;
            return;
        }
        // HELD gets the whole saved list before the thread starts. addRestored only admits entries
        // HELD still holds, and a saveCurrent during the restore writes the not-yet-restored
        // entries back too.
        HELD.replace(saved);
        final List<PlacementEntry> toRestore = saved;
        // Daemon, so a pending restore never keeps the client from exiting.
        Thread t = new Thread(() -> restore(newKey, toRestore), "buildprint-placement-restore");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Old multiplayer keys were dimension-less: move placements saved under such a key to the
     * new key.
     */
    private static List<PlacementEntry> adoptLegacyKey(String newKey) {
        String legacy = WorldKey.legacyMultiplayerKey();
        if (legacy == null || legacy.equals(newKey)) return new ArrayList<>();
        List<PlacementEntry> saved = PlacementStore.load(legacy);
        if (saved.isEmpty()) return new ArrayList<>();
        PlacementStore.save(newKey, saved);
        PlacementStore.delete(legacy);
        Buildprint.LOGGER.info("Migrated {} placement(s) from pre-dimension key {} to {}",
            saved.size(), legacy, newKey);
        return saved;
    }

    /**
     * No placements are saved under the exact key: placements saved under the bare world name or
     * server address are adopted under the new key.
     */
    private static List<PlacementEntry> adoptMigrated(String newKey) {
        // A colon at index 3 or later means this single-player key already names a dimension, so
        // there is nothing bare to adopt.
        if (WorldKeys.isSinglePlayer(newKey) && newKey.indexOf(':', 3) >= 0) return new ArrayList<>();   // already per-dimension
        for (String key : computeBareCandidates()) {
            List<PlacementEntry> saved = PlacementStore.load(key);
            if (saved.isEmpty()) continue;

            PlacementStore.save(newKey, saved);
            PlacementStore.delete(key);
            return saved;
        }
        return new ArrayList<>();
    }

    private static java.util.List<String> computeBareCandidates() {
        Minecraft mc = Minecraft.getInstance();
        java.util.List<String> out = new java.util.ArrayList<>();
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            out.add(mc.getSingleplayerServer().getWorldData().getLevelName());
        }
        ServerData server  = mc.getCurrentServer();
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            out.add(server.ip);
        }
        return out;
    }

    /** Replays {@code entries} for {@code worldKey} off the main thread, clearing the restoring
     *  flag afterwards if that world is still the active one. */
    private static void restore(String worldKey, List<PlacementEntry> entries) {
        try {
            doRestore(worldKey, entries);
        } finally {
            // Cleared only if this world is still active. After another switch, the flag belongs
            // to the newer world's restore and must stay set.
            synchronized (PlacementPersistence.class) {
                if (worldKey.equals(activeWorldKey)) restoring = false;
            }
        }
    }

    private static void doRestore(String worldKey, List<PlacementEntry> entries) {
        try {
            Thread.sleep(RESTORE_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // Another switchTo may have run during the sleep; the entries then belong to a world that
        // is no longer loaded.
        if (!worldKey.equals(activeWorldKey)) return;   // slept through another switch
        int restored = 0;
        java.util.List<PlacementEntry> unavailable = new java.util.ArrayList<>();
        boolean first = true;
        for (PlacementEntry entry : entries) {
            if (!first) {
                try {
                    Thread.sleep(RESTORE_STAGGER_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Checked again after every stagger, so a world change stops the loop between
                // builds rather than after them.
                if (!worldKey.equals(activeWorldKey)) return;
            }
            first = false;
            try {
                // A file-less entry is skipped without being marked missing. The stagger still
                // applies to the next entry because first was already cleared.
                if (entry.file == null || entry.file.isBlank()) continue;
                java.nio.file.Path path = PlacementFiles.locate(java.nio.file.Path.of(entry.file), SchematicLibrary.rootDir());

                // Not found: keep the entry, and remember we did, so the player is
                // told once — with a Forget to close the loop.
                if (path == null) {
                    Buildprint.LOGGER.warn("Placement file missing, keeping it saved: {}", entry.file);
                    if (markMissing(worldKey, entry)) unavailable.add(entry);
                    continue;
                }
                com.brivezo.schematic.model.Schematic schematic =
                    com.brivezo.schematic.format.SchematicFormatRegistry.read(path);

                if (addRestored(worldKey, entry, nameOf(entry), schematic, path)) {
                    restored++;
                } else {
                    // false = the world changed or the entry is no longer held: this build is
                    // dropped, which isn't "file missing", so it must leave no warning behind
                    return;
                }
            } catch (Exception e) {
                // A read failure, or a setter throwing inside addRestored, lands here and is
                // treated like a missing file.
                Buildprint.LOGGER.warn("Failed to restore placement {}", entry.file, e);
                if (markMissing(worldKey, entry)) unavailable.add(entry);
            }
        }
        Buildprint.LOGGER.debug("Restored {} placement(s) for {}", restored, worldKey);
        if (!unavailable.isEmpty()) sayUnavailable(worldKey, unavailable);
    }

    /** The file's gone: mark the entry, but ONLY if it's still the active world's and the entry
     *  is still held. Synchronized with {@link #forgetMissing} and {@link #saveCurrent}, so a
     *  Forget racing a restore's tail can't have the entry re-marked. Returns true when the
     *  caller should tell the player. */
    private static synchronized boolean markMissing(String worldKey, PlacementEntry entry) {
        if (worldKey.equals(activeWorldKey) && HELD.holds(entry)) {
            HELD.markMissing(entry);
            return true;
        }
        return false;
    }

    /** Main thread: unless we've already said so for this set, warn that these couldn't be found,
     *  with a Forget to close the loop. */
    private static void sayUnavailable(String worldKey, java.util.List<PlacementEntry> entries) {
        Minecraft mc = Minecraft.getInstance();
        // The notice is built and shown on the main thread; the worker only posts it.
        mc.execute(() -> {
            java.util.List<MissingNotices.Notice> offer;
            synchronized (PlacementPersistence.class) {
                // Re-check on the main thread: a world change can land between posting and
                // running, and these entries belong to the world that was missing them.
                if (!worldKey.equals(activeWorldKey)) return;
                java.util.List<PlacementEntry> mine = new java.util.ArrayList<>();
                for (PlacementEntry entry : entries) {
                    if (!ofOtherWorld(entry)) mine.add(entry);
                }
                // TOLD.add returning false means this set was already reported, so no repeat
                // warning is shown.
                if (!TOLD.add(worldKey, mine)) return;
                // The offer is computed under the lock, but the UI is sent outside it, so the lock
                // is not held while messaging the player.
                offer = computeStillMissing();
            }
            if (offer.isEmpty()) return;
            java.util.List<String> names = new java.util.ArrayList<>();
            for (MissingNotices.Notice notice : offer) {
                names.add(SchematicLibrary.displayName(nameOf(notice.entry())));
            }
            BuildprintClient.VOICE.warn("buildprint.restore.unavailable", String.join(", ", names))
                .button("buildprint.restore.forget", "buildprint.restore.forget.tip", () -> {
                    // Acts on the offer as it stood when shown. forgetAll re-looks up this world's
                    // entries, because they may have been restored in the meantime.
                    forgetAll(offer);
                    BuildprintClient.VOICE.info("buildprint.restore.forgotten").send();
                })
                .send();
        });
    }

    /** Notices still worth mentioning: other worlds' as they are, and this world's only while the
     *  entry is still missing here and not another world's. Notices resolved in this world are
     *  dropped. */
    private static java.util.List<MissingNotices.Notice> computeStillMissing() {
        java.util.List<MissingNotices.Notice> offer = new java.util.ArrayList<>();
        java.util.List<PlacementEntry> missing = HELD.missing();
        for (MissingNotices.Notice notice : TOLD.all()) {
            // Notices for other world keys cannot be checked against HELD; they pass through
            // unchanged.
            if (!notice.key().equals(activeWorldKey)) {
                offer.add(notice);   // another world's: forgetSaved owns it
                continue;
            }
            PlacementEntry now = missing.stream()
                .filter(candidate -> MissingNotices.same(candidate, notice.entry()))
                .findFirst().orElse(null);
            // No longer missing here, so it was restored or forgotten; the notice is dropped
            // instead of offered.
            if (now == null) {
                TOLD.drop(notice.key(), notice.entry());   // resolved: no longer missing
            } else if (!ofOtherWorld(now)) {
                offer.add(new MissingNotices.Notice(notice.key(), now));
            }
        }
        return offer;
    }

    // Synchronized so a forget can't race TOLD.drop against sayUnavailable's add.
    private static synchronized void forgetAll(java.util.List<MissingNotices.Notice> offer) {
        for (MissingNotices.Notice notice : offer) {
            if (notice.key().equals(activeWorldKey)) {
                PlacementEntry held = HELD.missing().stream()
                    .filter(e -> MissingNotices.same(e, notice.entry()))
                    .findFirst().orElse(null);
                // forgetMissing takes the same monitor, which Java allows re-entrantly, and it
                // also drops the notice.
                if (held != null) forgetMissing(held);
                else TOLD.drop(notice.key(), notice.entry());
            } else {
                forgetSaved(notice.key(), notice.entry());
            }
        }
    }

    /**
     * Synchronized with {@link #onDisconnect} and the world change: a restore that finished its
     * file read on the old world must not put that world's build into the new one. The
     * {@code worldKey} check does it, under the same lock the world change takes.
     *
     * <p>False ⇒ the world changed or the entry is no longer held: nothing was added, and the
     * caller must not treat that as a readable file gone missing.
     */
    private static synchronized boolean addRestored(String worldKey, PlacementEntry entry,
            String name, com.brivezo.schematic.model.Schematic schematic, java.nio.file.Path path) {
        // Checked under the lock that switchTo and onDisconnect hold. A file read for a world that
        // has since been left can never add its build here.
        if (!worldKey.equals(activeWorldKey) || !HELD.holds(entry)) return false;
        LoadedSchematic loaded = SchematicManager.add(
            name, schematic, entry.toPlacement(), path, entry.blockSwapsOrEmpty(),
            entry.keptCellsOrEmpty());
        try {
            // The cleanup on a failure keeps a throwing apply from leaving a half-restored
            // build loaded.
            loaded.setVisible(entry.visible);
            loaded.setDimension(entry.dimension);
            loaded.setOwner(entry.owner);
            loaded.setBlueprint(entry.blueprint);
            loaded.setIgnoreAir(entry.ignoreAir);
            loaded.setRecord(entry.record);
            // A build restored with ignore-air must not carry a cached diff.
            if (entry.ignoreAir) DiffCache.discard(loaded);
            loaded.setWorldFingerprint(WorldFingerprint.sanitize(entry.worldFingerprint), false);
            loaded.setFingerprintVersion(loaded.placement().version());
            loaded.setWorldSign(entry.worldSign, entry.worldSignConfirmed, -1L);
            loaded.restoreCustomKinds(new ShowKinds(entry.showCustom));
            loaded.setShowFilter(entry.showFilterOrDefault());
            loaded.setSliceAxis(entry.sliceAxisOrDefault());
            loaded.setSliceThickness(entry.sliceThickness);
            loaded.setSliceLevel(entry.sliceLevel);
            loaded.setSliceEnabled(entry.sliceEnabled);
            loaded.setMaterialFocus(entry.materialFocusOrAll());
        } catch (RuntimeException e) {
            // The half-configured build is removed before rethrowing, so the entry stays held and
            // can still be saved.
            SchematicManager.remove(loaded.id());
            throw e;
        }
        // The entry is released only after every setter has succeeded. Until then saveCurrent
        // keeps writing it from HELD.
        HELD.release(entry);
        TOLD.drop(worldKey, entry);   // it's back: a future disappearance warrants a fresh notice
        return true;
    }

    private static PlacementEntry toEntry(LoadedSchematic loaded) {
        // Builds with no source path return null, and saveCurrent leaves them out.
        if (loaded.sourcePath() == null) return null;
        Placement p = loaded.placement();
        PlacementEntry entry = new PlacementEntry();
        entry.file = loaded.sourcePath().toAbsolutePath().toString();
        entry.name = loaded.displayName();
        entry.dimension = loaded.dimension();
        entry.originX = p.originX;
        entry.originY = p.originY;
        entry.originZ = p.originZ;
        entry.rotation = p.rotation.name();
        entry.mirror = p.flipped ? "LEFT_RIGHT" : "NONE";
        entry.visible = loaded.isShownByUser();
        entry.worldFingerprint = loaded.worldFingerprint();
        entry.worldSign = loaded.worldSign();
        entry.worldSignConfirmed = loaded.worldSignConfirmed();
        entry.owner = loaded.owner();
        entry.blueprint = loaded.blueprint();
        entry.ignoreAir = loaded.ignoresAir();
        // An empty record is stored as null, so the JSON field is omitted.
        entry.record = loaded.record().isEmpty() ? null : loaded.record();
        entry.showFilter = loaded.showFilter().name();
        entry.showCustom = loaded.ownCustomKinds() == null ? 0 : loaded.ownCustomKinds().mask();
        entry.sliceEnabled = loaded.sliceEnabled();
        entry.sliceAxis = loaded.sliceAxis().name();
        entry.sliceLevel = loaded.sliceLevel();
        entry.sliceThickness = loaded.sliceThickness();
        com.brivezo.schematic.MaterialFocus focus = loaded.materialFocus();
        entry.focusOnly = focus.only();
        // Copied through a TreeSet, so the saved id list is sorted and stable across saves.
        entry.focusIds = focus.isAll() ? null
            : new java.util.ArrayList<>(new java.util.TreeSet<>(focus.ids()));
        entry.blockSwaps = loaded.blockSwaps().isEmpty()
            ? null : new java.util.LinkedHashMap<>(loaded.blockSwaps().asMap());
        entry.keptCells = loaded.keptCells().isEmpty() ? null : loaded.keptCells().toSaved();
        return entry;
    }
}
