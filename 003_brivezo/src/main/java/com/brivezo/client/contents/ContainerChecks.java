package com.brivezo.client.contents;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.compare.ContainerContents;
import com.brivezo.schematic.compare.DiffService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldKeys;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * "Have I checked this container against the schematic?" Remembers, per container, whether its
 * contents were checked and whether they matched, so a verified container doesn't read like one
 * nobody has ever looked at once its screen is closed.
 *
 * File-backed, one JSON file per world, loaded when the world changes and saved before it does.
 *
 * <p>The stored signature validates each entry: a verdict recorded against different wanted
 * contents stops applying on its own.
 */
public final class ContainerChecks {

    private ContainerChecks() {}

    /** What's remembered about a container, for the glance view: matched, differs, or not seen yet. */
    public enum State { UNCHECKED, DIFFERS, MATCHED }

    /**
     * How the verdict was reached. {@code OPENED} and {@code LIVE} were read off the actual
     * slots (open UI, or at first visibility). {@code SORTED} is a guess from contents movement.
     */
    public enum Source { OPENED, LIVE, SORTED }

    /** A sorted guess doesn't replace a verdict recorded less than this long before it. */
    private static final long SORTED_SLACK_MS = 5_000L;

    /**
     * {@code mask} is the wrong-slot bitmask (bit i = slot i breaks the instance wanted) at
     * {@code ORDERED} verdicts, 0 otherwise - remembered so the card can say *which* slots are
     * wrong without a set ever being open.
     *
     * <p>{@code second} is the other half of a double chest, or null, so both halves can be
     * flagged and re-judged.
     */
    private record Entry(int signature, boolean matches, long mask, Source source, long seen, Long second) {}

    private static final Gson GSON = new Gson();

    /** dimension id -> blockpos packed long -> entry. Swapped wholesale on world change. */
    private static Map<String, Map<Long, Entry>> entries = new HashMap<>();
    private static String loadedKey;
    private static boolean dirty;

    /** dimension id -> positions of containers that don't match, second halves included.
     * Derived from {@code entries} and rebuilt lazily instead of re-derived per query. */
    private static final Map<String, LongOpenHashSet> flagged = new HashMap<>();
    private static boolean flaggedStale = true;
    private static Level flaggedLevel;
    private static LongOpenHashSet flaggedHere;

    private static int ticks;

    /** Whether this container should show as matched, differs, or unknown. */
    public static State stateOf(String dim, ContainerTargets.Target target) {
        Entry cur = entry(dim, target);
        if (cur == null) return State.UNCHECKED;
        return cur.matches() ? State.MATCHED : State.DIFFERS;
    }

    /** Bit i set = slot i breaks an ORDERED check; 0 for MULTISET checks, unchecked, or a
     * verdict recorded under a different wanted signature (stored positions no longer apply). */
    public static long wrongMask(String dim, ContainerTargets.Target target) {
        Entry cur = entry(dim, target);
        return cur == null ? 0 : cur.mask();
    }

    private static Entry entry(String dim, ContainerTargets.Target target) {
        Map<Long, Entry> byPos = entries.get(dim);
        Entry res = byPos == null ? null : byPos.get(target.first().asLong());
        // A verdict stored under a different wanted signature counts as absent. stateOf then
        // reports UNCHECKED, wrongMask 0 and sourceOf null, until a new verdict is recorded.
        return res == null || res.signature() != target.wanted().signature() ? null : res;
    }

    /** How the current verdict for this container was reached, only while it still applies;
     * entries without a stored source count as OPENED. */
    public static Source sourceOf(String dim, ContainerTargets.Target target) {
        Entry cur = entry(dim, target);
        if (cur == null) return null;
        return cur.source() == null ? Source.OPENED : cur.source();
    }

    /**
     * Records a verdict read off the actual slots. For ordered wanted contents the wrong-slot
     * bitmask is stored too. {@code source} is OPENED (the open container UI) or LIVE
     * (first visibility).
     */
    public static void record(String dim, ContainerTargets.Target target,
                              ContainerContents.Check check, Source source) {
        // MULTISET checks store mask 0, so the card has no slot positions to show for them.
        long mask = target.wanted().ordered() ? check.mask() : 0;
        put(dim, target, check.matches(), mask, source, System.currentTimeMillis());
    }

    /**
     * Records a verdict guessed from contents movement rather than read off the slots,
     * kept with {@code seen} as its time. Skipped while the current verdict was recorded
     * less than {@link #SORTED_SLACK_MS} before {@code seen}.
     */
    public static void recordSorted(String dim, ContainerTargets.Target target,
                                    boolean matches, long seen) {
        Entry cur = entry(dim, target);
        // Example: a verdict kept at seen 10,000 blocks sorted guesses with seen up to and
        // including 15,000, and one at 15,001 replaces it. A stale-signature verdict never blocks,
        // because entry() already returns null for it.
        if (cur != null && cur.seen() + SORTED_SLACK_MS >= seen) return;
        put(dim, target, matches, 0, Source.SORTED, seen);
    }

    private static void put(String dim, ContainerTargets.Target target, boolean matches,
                            long mask, Source source, long seen) {
        Map<Long, Entry> byPos = entries.computeIfAbsent(dim, d -> new HashMap<>());
        Entry prev = byPos.get(target.first().asLong());
        // Source is part of sameness, so a verdict reached a different way counts as a change even
        // when matches and mask are unchanged.
        boolean same = prev != null && prev.signature() == target.wanted().signature()
                && prev.matches() == matches && prev.mask() == mask && prev.source() == source;
        Long second = target.second() == null ? null : target.second().asLong();
        // Always stored, so seen moves forward even when nothing else changed. An unchanged
        // verdict returns below without marking the file dirty or poking the positions again.
        byPos.put(target.first().asLong(), new Entry(target.wanted().signature(), matches, mask, source, seen, second));
        if (same) return;
        dirty = true;
        flaggedStale = true;
        rejudge(dim, target.first().asLong(), second);
    }

    /** Drops a remembered verdict. */
    public static void forget(String dim, BlockPos pos) {
        Map<Long, Entry> byPos = entries.get(dim);
        Entry gone = byPos == null ? null : byPos.remove(pos.asLong());
        if (gone == null) return;
        dirty = true;
        flaggedStale = true;
        rejudge(dim, pos.asLong(), gone.second());
    }

    /**
     * Cheap per-frame check for the verdict-derived overlays: is this container known to
     * differ? A set lookup first; the target is only resolved for flagged positions, which
     * include both halves of a double chest.
     */
    public static boolean differsAt(Level level, BlockPos pos, BlockState state) {
        // Runs every frame, so an empty world or a disabled setting costs two field reads.
        if (entries.isEmpty() || !ConfigManager.get().containerContents) {
            return false;
        }
        // flaggedHere is cached per level and is null when that dimension has no mismatches.
        if (flaggedStale || level != flaggedLevel) {
            if (flaggedStale) rebuildFlagged();
            flaggedLevel = level;
            flaggedHere = flagged.get(level.dimension().identifier().toString());
        }
        if (flaggedHere != null && flaggedHere.contains(pos.asLong())) {
            String dim = level.dimension().identifier().toString();
            ContainerTargets.Target target = ContainerTargets.at(dim, pos, state, level.registryAccess());
            // The flagged set ignores signatures. Resolving the target and calling stateOf filters
            // out verdicts recorded against other wanted contents, and resolves a second half to
            // the entry of its first.
            return target != null && stateOf(dim, target) == State.DIFFERS;
        }
        return false;
    }

    private static void rebuildFlagged() {
        flaggedStale = false;
        // differsAt re-reads flaggedHere whenever flaggedLevel differs from the queried level, so
        // nulling it forces that.
        flaggedLevel = null;  // the cached per-level set must re-derive too
        flagged.clear();
        entries.forEach((dim, byPos) -> {
            LongOpenHashSet set = new LongOpenHashSet();
            byPos.forEach((pos, e) -> {
                if (e.matches()) return;
                // Map keys are boxed Longs. The cast unboxes before adding to the primitive set.
                set.add((long) pos);
                if (e.second() != null) set.add(e.second());
            });
            if (!set.isEmpty()) flagged.put(dim, set);
        });
    }

    /**
     * Re-judges every remembered verdict in the current dimension after the settings changed.
     */
    public static void onSettingsChanged() {
        flaggedStale = true;  // rebuilt on the next query
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        String dim = mc.level.dimension().identifier().toString();
        Map<Long, Entry> here = entries.get(dim);
        if (here == null) return;
        // Snapshot first: the pokes may change this map.
        new HashMap<>(here).forEach((pos, entry) -> rejudge(dim, pos, entry.second()));
    }

    /** Pokes one remembered position (both halves of a double chest, when known) to re-read live. */
    private static void rejudge(String dim, long first, Long second) {
        Minecraft mc = Minecraft.getInstance();
        // Only positions in the dimension the player is in are poked. Others wait for tick() or a
        // settings change after the player arrives there.
        if (mc.level == null || !mc.level.dimension().identifier().toString().equals(dim)) return;
        DiffService.onBlockChanged(mc.level, BlockPos.of(first));
        if (second != null) DiffService.onBlockChanged(mc.level, BlockPos.of(second));
    }

    public static void tick() {
        // Checked once every 20 ticks.
        if (ticks++ % 20 != 0) return;
        String key = CurrentWorld.key();
        // Null means no world. Objects.equals also treats two nulls as unchanged, so nothing
        // reloads while out of a world.
        if (Objects.equals(key, loadedKey)) return;
        // World changed: persist the old world and load the new one.
        save();
        loadedKey = key;
        // With no world key, nothing is loaded, and save() skips writing while loadedKey is null.
        entries = key == null ? new HashMap<>() : load(fileFor(key));
        flaggedStale = true;
        flaggedLevel = null;
        // Re-judge the remembered mismatches in the current dimension, both halves of a double chest.
        Minecraft mc = Minecraft.getInstance();
        Map<Long, Entry> here = mc.level == null ? null : entries.get(mc.level.dimension().identifier().toString());
        if (here == null) return;
        String dim = mc.level.dimension().identifier().toString();
        new HashMap<>(here).forEach((p, e) -> {
            // Unlike onSettingsChanged, only mismatches are re-judged on load. Matched verdicts
            // stand until something else touches them.
            if (!e.matches()) rejudge(dim, p, e.second());
        });
    }

    private static Path fileFor(String worldKey) {
        return BuildprintPaths.containers().resolve(WorldKeys.fileStem(worldKey) + ".json");
    }

    private static Map<String, Map<Long, Entry>> load(Path file) {
        // A missing file, an empty file or a failed parse all start the world empty. The bad file
        // stays on disk until a change marks the map dirty.
        if (!Files.isRegularFile(file)) return new HashMap<>();
        try (Reader in = Files.newBufferedReader(file)) {
            Map<String, Map<Long, Entry>> res = GSON.fromJson(in,
                    new TypeToken<Map<String, Map<Long, Entry>>>() {}.getType());
            return res == null ? new HashMap<>() : res;
        } catch (IOException | RuntimeException e) {
            Buildprint.LOGGER.warn("[buildprint] couldn't read container checks from {}", file, e);
            return new HashMap<>();
        }
    }

    public static void save() {
        if (!dirty || loadedKey == null) return;
        // Cleared before writing: a failed write is logged and not retried until another change
        // sets dirty.
        dirty = false;
        Path file = fileFor(loadedKey);
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                GSON.toJson(entries, out);
            }
        } catch (IOException | RuntimeException e) {
            Buildprint.LOGGER.warn("[buildprint] couldn't save container checks to {}", file, e);
        }
    }

    public static void onDisconnect() {
        // Saved before clearing, while loadedKey still names the world. Resetting ticks makes the
        // next tick check the world key at once.
        save();
        entries = new HashMap<>();
        flaggedStale = true;
        flaggedLevel = null;
        loadedKey = null;
        ticks = 0;
    }
}
