package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.Changes;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.world.WorldSigns;
import com.brivezo.sync.SyncManager;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.rules.Arrivals;
import com.telrario.common.world.BedrockReader;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldKeys;
import com.telrario.common.world.WorldSign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class WorldFingerprints {
    private static final int CAPTURE_WAIT_TICKS = 100;
    private static final int SIGN_WATCH_TICKS = 200;
    private static final int SIGN_EVERY = 20;
    /**
     * Passed to WorldFingerprint.judge as the count of differing samples it needs.
     */
    static final int NEED_DIFFERING = 2;
    /**
     * Below this many distinct chunks, sampleChunks adds the ring around the rectangle.
     */
    static final int MIN_SPREAD = 4;

    private record Seen(Level level, WorldFingerprint fp, WorldFingerprint.State state, WorldSign here) {}
    private record Wanted(int version, List<long[]> chunks, Set<Long> keys) {}
    private record Tried(int version, Set<Long> chunks) {}

    private static long tick;
    private static Level lastLevel;
    private static long arrivedAt;
    private static boolean wasEnabled;
    /**
     * Starts below any real count, so the first enabled tick always looks at every build.
     */
    private static long seenChanges = Long.MIN_VALUE;
    private static WorldSign lastHere;
    private static final Map<LoadedSchematic, Seen> SEEN = new WeakHashMap<>();
    private static final Set<LoadedSchematic> JUDGE_NEXT = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<LoadedSchematic, Set<Long>> RETAKE = new WeakHashMap<>();
    private static final Map<LoadedSchematic, Set<Long>> EXTEND = new WeakHashMap<>();
    private static final Map<LoadedSchematic, Long> PENDING = new WeakHashMap<>();
    private static final Set<LoadedSchematic> TRY_CAPTURE = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<LoadedSchematic, Wanted> WANTED = new WeakHashMap<>();
    private static final Map<LoadedSchematic, Tried> TRIED = new WeakHashMap<>();
    private static final Set<LoadedSchematic> SECOND_LOOK = Collections.newSetFromMap(new WeakHashMap<>());

    /** Number of logins this game; a build's sign remembers the join it was taken in. */
    private static long joins;

    /**
     * Only logins count, so a change of dimension within a server keeps the same join.
     */
    public static void onArrival(ClientHooks.LevelArrival arrival) { if (arrival.login()) joins++; }
    public static void onLeave() {}

    /** Reads this client's sign for a dimension. */
    private static WorldSign signIn(String dim) {
        return Arrivals.sign(dim);
    }

    /** The sign to judge a build against: absent when the build was placed in another dimension. */
    private static WorldSign signFor(LoadedSchematic build, String dim) {
        // A build with no dimension is judged in every dimension.
        if (build.dimension() != null && !build.dimension().equals(dim)) return null;
        return signIn(dim);
    }

    private WorldFingerprints() {}

    public static boolean enabled() { return ConfigManager.get().worldFingerprinting; }

    /**
     * Runs every client tick: follows level changes, watches the world sign for a while after arrival,
     * and looks at, captures and judges the builds' fingerprints as needed.
     */
    public static void tick(Minecraft mc) {
        tick++;

        if (!enabled()) {
            if (wasEnabled) {
                wasEnabled = false;
                for (LoadedSchematic s : SchematicManager.all()) {
                    // Done once, on the tick the check turns off. Clearing lastLevel makes turning
                    // it back on count as a fresh arrival.
                    if (s.worldState() != WorldFingerprint.State.NONE) s.setWorldState(WorldFingerprint.State.NONE);
                }
                lastLevel = null;
                forgetLevel();
                PENDING.clear();
                TRY_CAPTURE.clear();
            }
            return;
        }

        Level level = mc.level;
        // A null level clears lastLevel, so the next level counts as a new arrival even when it is
        // the same object.
        if (level == null) { lastLevel = null; return; }

        // Set when anything the builds are looked at against may have changed: the check just
        // turned on, a new level, news in the sign, or a count change in Changes.
        boolean people = !wasEnabled;
        wasEnabled = true;

        if (level != lastLevel) {
            lastLevel = level;
            arrivedAt = tick;
            lastHere = null;
            // Nothing read from the last level counts for anything now.
            forgetLevel();
            people = true;
        }
        String dim = level.dimension().identifier().toString();

        long now = tick - arrivedAt;
        // Reads the sign at ticks 0, 20, 40 and so on up to 200 after arrival, eleven reads in
        // all, since its clues can arrive late.
        if (now <= SIGN_WATCH_TICKS && now % SIGN_EVERY == 0) {
            WorldSign here = signIn(dim);
            if (WorldSigns.newsSince(lastHere, here)) { lastHere = here; people = true; }
        }

        long changes = Changes.count();
        if (changes != seenChanges) { seenChanges = changes; people = true; }

        // Retakes and extensions run before look and judge, so a fingerprint changed this tick is
        // seen as a new object by look.
        if (!RETAKE.isEmpty()) retake(level, dim);
        if (!EXTEND.isEmpty()) extend(level, dim);

        if (people) {
            String key = CurrentWorld.key();
            for (LoadedSchematic s : SchematicManager.all()) look(s, level, key, dim);
        }
        if (!PENDING.isEmpty()) capturePending(level, dim);
        if (!JUDGE_NEXT.isEmpty()) {
            // Judging from a copy. Anything added to JUDGE_NEXT during judging is dropped by the
            // clear below.
            List<LoadedSchematic> snap = new ArrayList<>(JUDGE_NEXT);
            for (LoadedSchematic s : snap) judge(s, level, dim);
            JUDGE_NEXT.clear();
        }
    }

    /** Resets what was read from the last level. */
    private static void forgetLevel() {
        SEEN.clear();
        JUDGE_NEXT.clear();
        RETAKE.clear();
        EXTEND.clear();
    }

    /** One build against this world, nothing more. */
    private static void look(LoadedSchematic s, Level level, String key, String dim) {
        // The placement changed since its fingerprint was taken: ask for a new one.
        if (key != null && !s.fingerprintFromSession() && s.fingerprintVersion() >= 0
                && s.placement().version() != s.fingerprintVersion()
                && s.fingerprintWantedIn() == null) {
            s.requestFingerprint(key, tick);
        }
        // A fingerprint is wanted: capture it once its chunks load or the wait is over.
        if (s.fingerprintWantedIn() != null && !PENDING.containsKey(s)) {
            // The deadline counts from when the fingerprint was asked for, not from when this
            // build was first looked at.
            PENDING.put(s, s.fingerprintWantedAt() + CAPTURE_WAIT_TICKS);
            TRY_CAPTURE.add(s);
        }

        WorldSign here = signFor(s, dim);
        // Confirmed only when the sign agrees here in a later join than the one it was taken in.
        // Agreement within one join proves nothing new.
        if (here != null && !s.worldSignConfirmed() && s.worldSignJoin() != joins
                && WorldSigns.confirms(s.worldSign(), here)) {
            s.setWorldSign(s.worldSign(), true, s.worldSignJoin());
            PlacementPersistence.saveCurrent();
        }
        // A sign taken in this join takes on the server id seen here.
        if (!s.fingerprintFromSession() && s.worldSignJoin() == joins
                && WorldSigns.adoptsId(s.worldSign(), here, true)) {
            s.setWorldSign(s.worldSign() == null ? here : s.worldSign().withServerId(here.serverId()),
                    s.worldSignConfirmed(), joins);
            PlacementPersistence.saveCurrent();
        }

        WorldFingerprint wf = s.worldFingerprint();
        if (wf == null) {
            WorldSign.Agreement agree = WorldSigns.agreement(s.worldSign(), s.worldSignConfirmed(), here);
            WorldFingerprint.State state = WorldSigns.judge(WorldSigns.byId(s.worldSign(), here),
                    WorldFingerprint.State.NONE, agree);
            // Without bedrock, the sign alone never counts as a match.
            if (state == WorldFingerprint.State.MATCH) state = WorldFingerprint.State.NONE;
            if (s.worldState() != state) setState(s, state);
            // One more fingerprint request per build when this looks like its own world.
            if (key != null && !s.fingerprintFromSession() && s.fingerprintWantedIn() == null
                    && state != WorldFingerprint.State.OTHER_WORLD
                    && ownWorld(s, here, key) && SECOND_LOOK.add(s)) {
                s.requestFingerprint(key, tick);
            }
            return;
        }
        if (s.worldState() == WorldFingerprint.State.NONE) setState(s, WorldFingerprint.State.UNKNOWN);

        Seen prev = SEEN.get(s);
        if (prev != null && prev.level() == level) {
            if (WorldSigns.newsSince(prev.here(), here)) {
                s.setWorldState(WorldFingerprint.State.UNKNOWN);
                JUDGE_NEXT.add(s);
            } else if (prev.fp() != wf || prev.state() != s.worldState()) {
                JUDGE_NEXT.add(s);
            }
        } else {
            // Fresh into this world: unknown until the bedrock speaks.
            setState(s, WorldFingerprint.State.UNKNOWN);
            JUDGE_NEXT.add(s);
        }
        SEEN.put(s, new Seen(level, wf, s.worldState(), here));
    }

    /**
     * Whether this looks like the build's own world: the same dimension, and either single player or
     * a seeded sign that agrees with the one here.
     */
    private static boolean ownWorld(LoadedSchematic s, WorldSign here, String key) {
        // Uses lastLevel's dimension, the level tick last followed.
        if (s.dimension() != null && lastLevel != null
                && !s.dimension().equals(lastLevel.dimension().identifier().toString())) return false;
        if (WorldKeys.isSinglePlayer(key)) return true;
        return s.worldSign() != null && here != null && s.worldSign().hasSeed()
                && WorldSign.compare(s.worldSign(), here) == WorldSign.Agreement.SAME;
    }

    /** Judges a build by the bedrock under it together with the world sign. */
    private static void judge(LoadedSchematic s, Level level, String dim) {
        WorldFingerprint wf = s.worldFingerprint();
        // MATCH is never undone here. Only look, on sign news or a fresh level, puts the build
        // back to UNKNOWN.
        if (wf == null || s.worldState() == WorldFingerprint.State.MATCH) return;
        WorldSign here = signFor(s, dim);
        List<WorldFingerprint.Reading> readings = readAll(wf, level, dim);
        WorldFingerprint.State bedrock = wf.judge(readings, NEED_DIFFERING);
        WorldSign.Agreement agree = WorldSigns.agreement(s.worldSign(), s.worldSignConfirmed(), here);
        WorldFingerprint.State state = WorldSigns.judge(WorldSigns.byId(s.worldSign(), here),
                bedrock, agree);
        // Builds from a shared session keep the sign they came with.
        if (!s.fingerprintFromSession()) learnSign(s, bedrock, here);

        // From UNKNOWN any result is taken. From any other state, only a move up to MATCH is, so
        // OTHER_WORLD holds until look resets it.
        if (s.worldState() == WorldFingerprint.State.UNKNOWN) {
            if (state == WorldFingerprint.State.OTHER_WORLD) {
                Buildprint.LOGGER.info("BuildPrint: \"{}\" read as another world's: {}",
                        s.displayName(), describe(wf, readings));
            }
            setState(s, state);
        } else if (state == WorldFingerprint.State.MATCH) {
            setState(s, WorldFingerprint.State.MATCH);
        }
        SEEN.put(s, new Seen(level, wf, s.worldState(), here));
    }

    /** On a bedrock match, learns or corrects the build's world sign from the sign here. */
    private static void learnSign(LoadedSchematic s, WorldFingerprint.State bedrock, WorldSign here) {
        // The sign is only learned when the bedrock itself matches, never from the sign's own
        // agreement.
        if (bedrock != WorldFingerprint.State.MATCH || here == null) return;
        if (WorldSigns.seedMadeUp(bedrock, s.worldSign(), here)) {
            // The seed can't be trusted: drop it and go by the bedrock.
            s.setWorldSign(s.worldSign().withoutSeed(), false, s.worldSignJoin());
            Buildprint.LOGGER.info("BuildPrint: this server's seed changes between joins; \"{}\" goes by its bedrock",
                    s.displayName());
        } else if (s.worldSign() == null) {
            s.setWorldSign(here, false, joins);
        } else if (WorldSigns.adoptsId(s.worldSign(), here, true)) {
            s.setWorldSign(s.worldSign().withServerId(here.serverId()), s.worldSignConfirmed(),
                    s.worldSignJoin());
        } else {
            return;
        }
        PlacementPersistence.saveCurrent();
    }

    /**
     * A chunk came into sight: builds sampling it are judged again, a pending capture may take it, and
     * a matched build may add it to its fingerprint.
     */
    public static void onChunkLoaded(Level level, int chunkX, int chunkZ) {
        if (!enabled()) return;
        markSampling(level, chunkX, chunkZ);
        String dim = level.dimension().identifier().toString();
        long key = chunkKey(chunkX, chunkZ);
        for (LoadedSchematic s : SchematicManager.all()) {
            if (s.dimension() != null && !s.dimension().equals(dim)) continue;
            if (PENDING.containsKey(s)) {
                // The chunk coming into sight may take part in it.
                if (ensureWanted(s).keys().contains(key)) TRY_CAPTURE.add(s);
            } else if (canExtend(s) && ensureWanted(s).keys().contains(key)) {
                // A wanted chunk not sampled and not tried yet: sample it while it is here.
                WorldFingerprint fp = s.worldFingerprint();
                if (indexOf(fp, dim, chunkX, chunkZ) < 0
                        && !ensureTried(s).chunks().contains(key)) {
                    // Queued, not sampled here. extend samples on the next tick and rechecks that
                    // the chunk is still loaded.
                    EXTEND.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(key);
                }
            }
        }
    }

    /** A block changed in the bedrock rows: the sampled bedrock of that chunk may have changed. */
    public static void onBlockChanged(Level level, BlockPos pos) {
        // Only the bottom five rows count, and the top five below the roof where there is a ceiling.
        int y = pos.getY();
        // Example: with a min Y of 0 and a logical height of 128 the roof is 127. The counted rows
        // are then 0 to 4 and 123 to 127.
        int floor = level.getMinY();
        boolean under = y >= floor && y <= floor + 4;
        boolean over = false;
        if (!under) {
            if (!level.dimensionType().hasCeiling()) return;
            int roof = floor + level.dimensionType().logicalHeight() - 1;
            over = y <= roof && y >= roof - 4;
        }
        if (!under && !over) return;
        // The row test runs first, so most block changes return without reading the config.
        if (!enabled()) return;
        // An arithmetic shift floors, so block X -1 falls in chunk -1, not 0.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        markSampling(level, chunkX, chunkZ);
        markRetake(level, chunkX, chunkZ);
    }

    /** A change may have touched a chunk a build that is not matched samples: mark it to be judged afresh. */
    private static void markSampling(Level level, int chunkX, int chunkZ) {
        String dim = level.dimension().identifier().toString();
        for (LoadedSchematic s : SchematicManager.all()) {
            WorldFingerprint fp = s.worldFingerprint();
            if (fp == null || s.worldState() == WorldFingerprint.State.MATCH) continue;
            if (indexOf(fp, dim, chunkX, chunkZ) >= 0) JUDGE_NEXT.add(s);
        }
    }

    /** A change under a chunk a matched build sampled itself: mark that sample to be taken again. */
    private static void markRetake(Level level, int chunkX, int chunkZ) {
        String dim = level.dimension().identifier().toString();
        for (LoadedSchematic s : SchematicManager.all()) {
            WorldFingerprint fp = s.worldFingerprint();
            if (fp == null || s.worldState() != WorldFingerprint.State.MATCH) continue;
            if (s.fingerprintFromSession()) continue;
            if (indexOf(fp, dim, chunkX, chunkZ) >= 0) {
                RETAKE.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(chunkKey(chunkX, chunkZ));
            }
        }
    }

    /** Takes the marked samples again and keeps the changed fingerprints. */
    private static void retake(Level level, String dim) {
        for (Map.Entry<LoadedSchematic, Set<Long>> e : new ArrayList<>(RETAKE.entrySet())) {
            LoadedSchematic s = e.getKey();
            WorldFingerprint wf = s.worldFingerprint();
            if (wf == null || s.worldState() != WorldFingerprint.State.MATCH) continue;
            if (s.fingerprintFromSession()) continue;
            WorldFingerprint copy = wf;
            for (long ck : e.getValue()) {
                int cx = (int) (ck >> 32);
                int cz = (int) ck;
                // An unloaded chunk is skipped and dropped by the clear below, so its sample stays
                // as it was.
                if (!BedrockReader.loaded(level, cx, cz)) continue;
                copy = retaken(copy, dim, cx, cz, take(level, dim, cx, cz));
            }
            if (copy.equals(wf)) continue;
            Buildprint.LOGGER.info("BuildPrint: the bedrock under \"{}\" changed; its fingerprint follows",
                s.displayName());
            // Retaking can drop every sample, and an empty fingerprint is stored as none.
            keep(s, copy.isEmpty() ? null : copy);
        }
        RETAKE.clear();
    }

    /** Whether a matched build with its own fingerprint may still gain samples. */
    private static boolean canExtend(LoadedSchematic s) {
        if (s.worldFingerprint() == null) return false;
        if (s.worldState() != WorldFingerprint.State.MATCH) return false;
        if (s.fingerprintFromSession()) return false;
        if (s.fingerprintWantedIn() != null) return false; // a full capture is pending
        // Nine is the same cap that extended and the chunk spread use.
        return s.worldFingerprint().samples.size() < 9;
    }

    /** Samples the queued chunks and adds them to the builds' fingerprints. */
    private static void extend(Level level, String dim) {
        for (Map.Entry<LoadedSchematic, Set<Long>> e : new ArrayList<>(EXTEND.entrySet())) {
            LoadedSchematic s = e.getKey();
            if (!canExtend(s)) continue;
            WorldFingerprint original = s.worldFingerprint();
            Set<Long> tried = ensureTried(s).chunks();

            List<WorldFingerprint.Sample> gained = new ArrayList<>();
            for (long ck : e.getValue()) {
                int cx = (int) (ck >> 32);
                int cz = (int) ck;
                // Left out of tried, so it can be queued again the next time it loads.
                if (!BedrockReader.loaded(level, cx, cz)) continue; // unloaded meanwhile: not tried
                if (indexOf(original, dim, cx, cz) >= 0) continue;
                tried.add(ck);
                WorldFingerprint.Sample sample = take(level, dim, cx, cz);
                if (sample != null) gained.add(sample);
            }
            WorldFingerprint grown = extended(original, gained, ensureWanted(s).chunks());
            if (grown.equals(original)) continue;
            Buildprint.LOGGER.debug("BuildPrint: \"{}\" now has {} bedrock sample(s)",
                s.displayName(), grown.samples.size());
            keep(s, grown);
        }
        EXTEND.clear();
    }

    /** Stores a fingerprint taken here; one taken in this world matches it. */
    private static void keep(LoadedSchematic s, WorldFingerprint fp) {
        s.setWorldFingerprint(fp, false);
        // Only a fingerprint taken in this world is stored here, so it matches by construction. A
        // null one leaves the state as it was.
        if (fp != null) s.setWorldState(WorldFingerprint.State.MATCH);
        PlacementPersistence.saveCurrent();
        SyncManager.onFingerprintChanged(s);
    }

    /** Replaces a chunk's sample with a fresh one, or drops it when none was taken; the sample keeps its place. */
    static WorldFingerprint retaken(WorldFingerprint fp, String dim, int cx, int cz,
                                    WorldFingerprint.Sample fresh) {
        int i = indexOf(fp, dim, cx, cz);
        if (i < 0) return fp;
        WorldFingerprint out = fp.copy();
        // Removing shifts the later samples down by one. Callers look indices up afresh through
        // indexOf and never keep them.
        if (fresh == null) out.samples.remove(i);
        else out.samples.set(i, fresh);
        return out;
    }

    /**
     * Merges fresh samples into a fingerprint, ordered by the wanted chunks, up to nine samples.
     * A chunk that already has a sample keeps it.
     */
    static WorldFingerprint extended(WorldFingerprint fp, List<WorldFingerprint.Sample> gained,
                                     List<long[]> wantedInOrder) {
        if (gained.isEmpty()) return fp;
        Map<Long, WorldFingerprint.Sample> pool = new LinkedHashMap<>();
        // A chunk already sampled keeps its old sample, because putIfAbsent below never replaces
        // it.
        for (WorldFingerprint.Sample s : fp.copy().samples) pool.put(chunkKey(s.cx, s.cz), s);
        for (WorldFingerprint.Sample g : gained) pool.putIfAbsent(chunkKey(g.cx, g.cz), g);

        WorldFingerprint out = new WorldFingerprint();
        out.version = fp.version;
        for (long[] c : wantedInOrder) {
            WorldFingerprint.Sample s = pool.remove(chunkKey((int) c[0], (int) c[1]));
            if (s != null) out.samples.add(s);
        }
        // Samples outside the wanted chunks go last.
        out.samples.addAll(pool.values());
        // Trims from the end, so samples outside the wanted chunks are the first to go, then the
        // last wanted ones.
        while (out.samples.size() > 9) {
            out.samples.remove(out.samples.size() - 1);
        }
        return out;
    }

    private static int indexOf(WorldFingerprint fp, String dim, int cx, int cz) {
        for (int i = 0; i < fp.samples.size(); i++) {
            WorldFingerprint.Sample s = fp.samples.get(i);
            if (s.cx == cx && s.cz == cz && dim.equals(s.dim)) return i;
        }
        return -1;
    }

    private static long chunkKey(int cx, int cz) {
        // Packs cx into the high 32 bits and cz into the low 32; the mask stops a negative cz from
        // filling the high half with ones. For example, cx = 1, cz = -1 gives 0x00000001_FFFFFFFF,
        // and (int) (key >> 32) and (int) key give back 1 and -1.
        return ((long) cx << 32) | (cz & 0xFFFF_FFFFL);
    }

    /** A new placement asks for a fingerprint in the current world. */
    public static void onPlaced(LoadedSchematic s) {
        if (s == null || !enabled()) return;
        s.requestFingerprint(CurrentWorld.key(), tick);
    }

    /**
     * The player says this build belongs in this world. A build from a shared session is simply shown
     * here; any other gets its sign and fingerprint taken afresh.
     */
    public static void claimHere(LoadedSchematic s) {
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null) return;
        String dim = mc.level.dimension().identifier().toString();
        Buildprint.LOGGER.info("BuildPrint: \"{}\" is shown in this world, as asked", s.displayName());
        if (s.fingerprintFromSession()) {
            setState(s, WorldFingerprint.State.MATCH);
            // Recording the state in SEEN keeps look from resetting this build to UNKNOWN on the
            // next pass over the same level.
            SEEN.put(s, new Seen(mc.level, s.worldFingerprint(), WorldFingerprint.State.MATCH, signFor(s, dim)));
            return;
        }
        // Dropping the pending entry lets look set a fresh deadline from the new request.
        TRIED.remove(s);
        PENDING.remove(s);
        WorldSign here = signFor(s, dim);
        s.setWorldSign(here, false, joins);
        s.setWorldFingerprint(null, false);
        if (s.dimension() == null || !s.dimension().equals(dim)) s.setDimension(dim);
        s.requestFingerprint(CurrentWorld.key(), tick);
        PlacementPersistence.saveCurrent();
    }

    /** Judges a fingerprint by the bedrock of the current level alone. */
    public static WorldFingerprint.State judgeNow(WorldFingerprint fp) {
        Minecraft mc = Minecraft.getInstance();
        // An empty fingerprint or the check being off gives NONE. No level to read gives UNKNOWN.
        if (fp == null || fp.isEmpty() || !enabled()) return WorldFingerprint.State.NONE;
        if (mc.level == null) return WorldFingerprint.State.UNKNOWN;
        String dim = mc.level.dimension().identifier().toString();
        return fp.judge(readAll(fp, mc.level, dim), NEED_DIFFERING);
    }

    /** Judges a shared build by its fingerprint together with its sign. */
    public static WorldFingerprint.State judgeShared(WorldFingerprint fp, WorldSign build,
                                                     String buildDim) {
        Minecraft mc = Minecraft.getInstance();
        if (!enabled()) return WorldFingerprint.State.NONE;
        if (mc.level == null) return WorldFingerprint.State.UNKNOWN;
        String dim = mc.level.dimension().identifier().toString();
        // The sign here is left out when the shared build belongs to another dimension.
        return WorldSigns.shared(build, judgeNow(fp), buildDim != null && !buildDim.equals(dim)
            ? null : signIn(dim));
    }

    private static List<WorldFingerprint.Reading> readAll(WorldFingerprint fp, Level level, String dim) {
        List<WorldFingerprint.Reading> out = new ArrayList<>(fp.samples.size());
        for (WorldFingerprint.Sample s : fp.samples) out.add(read(level, dim, s));
        return out;
    }

    /** Describes each sample's reading, for the log. */
    private static String describe(WorldFingerprint fp, List<WorldFingerprint.Reading> readings) {
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter list, so a reading list out of step with the samples still logs.
        for (int i = 0; i < fp.samples.size() && i < readings.size(); i++) {
            WorldFingerprint.Sample s = fp.samples.get(i);
            if (!sb.isEmpty()) sb.append("; ");
            sb.append("chunk ").append(s.cx).append(',').append(s.cz).append(' ')
                .append(switch (readings.get(i)) {
                    case WorldFingerprint.Reading.NotLoaded n -> "not loaded";
                    case WorldFingerprint.Reading.NoBedrock n -> "no natural bedrock";
                    case WorldFingerprint.Reading.Hash h -> h.value().equals(s.hash) ? "matches" : "differs";
                });
        }
        return sb.toString();
    }

    /** Sets a build's state, logging moves into and out of another world. */
    private static void setState(LoadedSchematic s, WorldFingerprint.State state) {
        WorldFingerprint.State previous = s.worldState();
        if (previous == state) return;
        s.setWorldState(state);
        if (state == WorldFingerprint.State.OTHER_WORLD) {
            DiffCache.discard(s);
            Buildprint.LOGGER.info("BuildPrint: \"{}\" belongs to another world with this name; hiding it here",
                s.displayName());
        } else if (previous == WorldFingerprint.State.OTHER_WORLD) {
            Buildprint.LOGGER.info("BuildPrint: \"{}\" is back in its own world", s.displayName());
        }
        // Entering MATCH at once queues the wanted chunks already loaded, since no load event will
        // come for them.
        if (state == WorldFingerprint.State.MATCH && lastLevel != null) queueLoaded(s, lastLevel);
    }

    /** Queues the wanted chunks that are already loaded and not yet sampled or tried for a matched build. */
    private static void queueLoaded(LoadedSchematic s, Level level) {
        if (!canExtend(s)) return;
        String dim = level.dimension().identifier().toString();
        if (s.dimension() != null && !s.dimension().equals(dim)) return;
        WorldFingerprint fp = s.worldFingerprint();
        Set<Long> tried = ensureTried(s).chunks();
        for (long[] c : ensureWanted(s).chunks()) {
            int cx = (int) c[0];
            int cz = (int) c[1];
            long key = chunkKey(cx, cz);
            if (indexOf(fp, dim, cx, cz) >= 0) continue;
            if (tried.contains(key)) continue;
            if (BedrockReader.loaded(level, cx, cz)) EXTEND.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(key);
        }
    }

    /** Tries the pending captures that are due or have had a wanted chunk loaded. */
    private static void capturePending(Level level, String dim) {
        String key = null;
        for (Map.Entry<LoadedSchematic, Long> e : new ArrayList<>(PENDING.entrySet())) {
            LoadedSchematic s = e.getKey();
            if (s.fingerprintWantedIn() == null) {
                PENDING.remove(s);
                TRY_CAPTURE.remove(s);
                continue;
            }
            boolean due = tick >= e.getValue();
            // A tick may try the capture only when a wanted chunk just loaded or the deadline has
            // passed. The world key is fetched at most once per tick, on the first build that is
            // tried.
            if (!TRY_CAPTURE.remove(s) && !due) continue;
            if (key == null) key = CurrentWorld.key();
            capture(s, level, key, dim);
            if (s.fingerprintWantedIn() == null) PENDING.remove(s);
            else if (due) PENDING.put(s, Long.MAX_VALUE);
        }
    }

    /**
     * Takes a build's fingerprint once all its wanted chunks are loaded, or some are and the wait is over.
     * A request for another world is dropped.
     */
    private static void capture(LoadedSchematic s, Level level, String key, String dim) {
        if (s.fingerprintFromSession()) { s.clearFingerprintRequest(); return; }
        if (key == null || !key.equals(s.fingerprintWantedIn())) { s.clearFingerprintRequest(); return; }
        // A build placed in another dimension keeps its request, so the capture can happen when
        // the player returns there.
        if (s.dimension() != null && !s.dimension().equals(dim)) return;

        List<long[]> wanted = ensureWanted(s).chunks();
        int loaded = 0;
        for (long[] c : wanted) if (BedrockReader.loaded(level, (int) c[0], (int) c[1])) loaded++;
        boolean patienceGone = tick - s.fingerprintWantedAt() >= CAPTURE_WAIT_TICKS;
        // With no wanted chunk loaded, it waits even after the patience runs out. With some
        // loaded, it takes a partial fingerprint only once CAPTURE_WAIT_TICKS have passed since
        // the request.
        if (loaded == 0 || (loaded < wanted.size() && !patienceGone)) return;

        WorldSign here = signIn(dim);
        boolean signChanged = here != null && !here.equals(s.worldSign());
        if (signChanged) s.setWorldSign(here, false, joins);

        WorldFingerprint fp = new WorldFingerprint();
        Set<Long> tried = new HashSet<>();
        for (long[] c : wanted) {
            int cx = (int) c[0];
            int cz = (int) c[1];
            if (!BedrockReader.loaded(level, cx, cz)) continue;
            // Tried whether or not a sample comes of it.
            tried.add(chunkKey(cx, cz));
            WorldFingerprint.Sample sample = take(level, dim, cx, cz);
            if (sample != null) fp.samples.add(sample);
        }
        // The request is cleared and the version recorded even when no sample came of it. An empty
        // result keeps the old fingerprint and does not ask again by itself.
        s.clearFingerprintRequest();
        s.setFingerprintVersion(s.placement().version());
        TRIED.put(s, new Tried(s.placement().version(), tried));
        if (fp.isEmpty()) {
            if (signChanged) PlacementPersistence.saveCurrent();
            return;
        }
        if (!fp.equals(s.worldFingerprint())) {
            keep(s, fp);
            return;
        }
        // The same bedrock taken again means this is the build's world, so it matches without
        // storing anything new.
        s.setWorldState(WorldFingerprint.State.MATCH);
        if (signChanged) PlacementPersistence.saveCurrent();
    }

    /** The chunks to sample for the build's current placement. */
    private static Wanted ensureWanted(LoadedSchematic s) {
        int version = s.placement().version();
        Wanted w = WANTED.get(s);
        // Cached per placement version. A moved placement gets its chunks worked out again.
        if (w != null && w.version() == version) return w;
        List<long[]> chunks = sampleChunks(s);
        Set<Long> keys = new HashSet<>();
        for (long[] c : chunks) keys.add(chunkKey((int) c[0], (int) c[1]));
        w = new Wanted(version, chunks, keys);
        WANTED.put(s, w);
        return w;
    }

    /** The chunks already tried for the build's current placement. */
    private static Tried ensureTried(LoadedSchematic s) {
        int version = s.placement().version();
        Tried t = TRIED.get(s);
        // Tried chunks belong to one placement version. A new version starts with none tried.
        if (t == null || t.version() != version) {
            t = new Tried(version, new HashSet<>());
            TRIED.put(s, t);
        }
        return t;
    }

    /** The chunks to sample under a build's bounds. */
    static List<long[]> sampleChunks(LoadedSchematic s) {
        var wb = DiffScanner.worldBounds(s);
        return sampleChunks(wb.minX() >> 4, wb.minZ() >> 4, wb.maxX() >> 4, wb.maxZ() >> 4);
    }

    /** Corners, centre and edge middles of a chunk rectangle, widened by one ring when too few. */
    static List<long[]> sampleChunks(int cx0, int cz0, int cx1, int cz1) {
        List<long[]> out = spread(cx0, cz0, cx1, cz1);
        // Fewer than MIN_SPREAD distinct chunks happens only for rectangles one or two chunks
        // wide. For example, a single chunk (3,5) gives one entry, and the ring spread(2,4,4,6)
        // adds its eight other chunks, for nine in all.
        if (out.size() >= MIN_SPREAD) return out;

        // Too few distinct chunks: add the ring around them.
        Set<Long> seen = new HashSet<>();
        for (long[] c : out) seen.add(chunkKey((int) c[0], (int) c[1]));
        for (long[] c : spread(cx0 - 1, cz0 - 1, cx1 + 1, cz1 + 1)) {
            // The ring's centre repeats a chunk already in out, so seen skips it. The list never
            // grows past nine.
            if (out.size() >= 9) break;
            if (seen.add(chunkKey((int) c[0], (int) c[1]))) out.add(c);
        }
        return out;
    }

    /** The rectangle's corners, centre and edge middles without repeats, opposite corners first. */
    private static List<long[]> spread(int x0, int z0, int x1, int z1) {
        // floorDiv rounds down for negative chunk coordinates as well. For x0 = -3, x1 = 0 it
        // gives -2, where plain division would give -1.
        int xm = Math.floorDiv(x0 + x1, 2);
        int zm = Math.floorDiv(z0 + z1, 2);
        // The order matters: the first entries survive the cap of nine and the dedup. A
        // one-chunk-wide rectangle collapses to few entries. For example, x 0..1 at z 0 gives only
        // (0,0) and (1,0).
        int[][] order = {
            {x0, z0}, {x1, z1}, {x0, z1}, {x1, z0},
            {xm, zm}, {xm, z0}, {xm, z1}, {x0, zm}, {x1, zm}
        };
        Set<Long> seen = new HashSet<>();
        List<long[]> out = new ArrayList<>();
        for (int[] c : order) {
            if (out.size() >= 9) break;
            if (seen.add(chunkKey(c[0], c[1]))) out.add(new long[]{c[0], c[1]});
        }
        return out;
    }

    private static WorldFingerprint.Sample take(Level level, String dim, int cx, int cz) {
        return BedrockReader.take(level, dim, cx, cz);
    }

    private static WorldFingerprint.Reading read(Level level, String dim, WorldFingerprint.Sample s) {
        return BedrockReader.read(level, dim, s);
    }

    // -- diagnostics -------------------------------------------------------

    /** One line on the world check and the sign here. */
    public static String diagnoseHere() {
        Minecraft mc = Minecraft.getInstance();
        String dim = mc.level == null ? null : mc.level.dimension().identifier().toString();
        return "world check: " + (enabled() ? "on" : "off")
            + " · joins this game " + joins
            + " · sign here: " + signClues(dim == null ? null : signIn(dim));
    }

    /** Explains how a build is judged in this world: by its bedrock and by its sign. */
    public static String diagnose(LoadedSchematic s) {
        Minecraft mc = Minecraft.getInstance();
        StringBuilder sb = new StringBuilder();
        String dim = mc.level == null ? null : mc.level.dimension().identifier().toString();

        sb.append("placed in ").append(s.dimension() == null ? "(any)" : s.dimension());
        if (dim != null && s.dimension() != null && !s.dimension().equals(dim)) {
            sb.append(" (not this one: ").append(dim).append(')');
        }
        sb.append(" · state ").append(lower(s.worldState()));
        if (s.isHiddenByMod()) sb.append(" · stood in for by another mod's preview");

        WorldFingerprint wf = s.worldFingerprint();
        WorldFingerprint.State bedrock = WorldFingerprint.State.NONE;
        if (wf == null || wf.isEmpty()) {
            sb.append(" · bedrock: none kept").append(s.fingerprintWantedIn() != null
                ? ", waiting for its chunks" : "");
        } else if (mc.level == null) {
            sb.append(" · bedrock: ").append(wf.samples.size()).append(" kept, no world to read");
        } else {
            List<WorldFingerprint.Reading> readings = readAll(wf, mc.level, dim);
            int match = 0, differ = 0, notLoaded = 0, absent = 0;
            for (int i = 0; i < wf.samples.size() && i < readings.size(); i++) {
                switch (readings.get(i)) {
                    case WorldFingerprint.Reading.NotLoaded n -> notLoaded++;
                    case WorldFingerprint.Reading.NoBedrock n -> absent++;
                    case WorldFingerprint.Reading.Hash h -> {
                        if (h.value().equals(wf.samples.get(i).hash)) match++;
                        else differ++;
                    }
                }
            }
            bedrock = wf.judge(readings, NEED_DIFFERING);
            sb.append(" · bedrock: ").append(wf.samples.size()).append(" kept, now ")
                .append(match).append(" match, ").append(differ).append(" differ, ")
                .append(notLoaded).append(" not loaded, ").append(absent).append(" no bedrock")
                .append(" -> ").append(lower(bedrock));
            if (differ > 0) sb.append(" [").append(describe(wf, readings)).append(']');
        }
        if (s.fingerprintFromSession()) sb.append(" · from a shared session");

        WorldSign here = dim == null ? null : signFor(s, dim);
        WorldSign build = s.worldSign();
        WorldSign.Agreement byId = WorldSigns.byId(build, here);
        WorldSign.Agreement sign = WorldSigns.agreement(build, s.worldSignConfirmed(), here);
        sb.append(" · build's sign: ").append(signClues(build))
            .append(s.worldSignConfirmed() ? ", seed confirmed" : "")
            .append(" · server id says ").append(lower(byId))
            .append(", sign says ").append(lower(sign));
        if (enabled()) {
            WorldFingerprint.State now = wf == null || wf.isEmpty()
                ? WorldSigns.judge(byId, WorldFingerprint.State.NONE, sign)
                : WorldSigns.judge(byId, bedrock, sign);
            sb.append(" · judged now: ").append(lower(now));
        }
        return sb.toString();
    }

    private static String signClues(WorldSign s) {
        if (s == null) return "none";
        List<String> parts = new ArrayList<>();
        if (s.hasSeed()) parts.add("seed");
        if (s.serverId() != null) parts.add("server id");
        if (s.age() > 0) parts.add("age");
        if (s.spawn() != null) parts.add("spawn");
        if (s.flat()) parts.add("flat");
        return parts.isEmpty() ? "no clues" : String.join("+", parts);
    }

    private static String lower(Enum<?> e) {
        return e == null ? "?" : e.name().toLowerCase(Locale.ROOT);
    }

    /** A short summary of the build's fingerprint. */
    public static String describe(LoadedSchematic s) {
        WorldFingerprint fp = s.worldFingerprint();
        if (fp == null) return "none" + (s.fingerprintWantedIn() != null ? " (waiting for chunks)" : "");
        return s.worldState().name().toLowerCase(Locale.ROOT)
            + ", " + fp.samples.size() + " chunk(s)"
            + (s.fingerprintFromSession() ? ", from session" : "");
    }
}
