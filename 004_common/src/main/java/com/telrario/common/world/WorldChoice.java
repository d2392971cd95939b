package com.telrario.common.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules for picking which of a place's known worlds an arrival belongs to.
 * A missing signal abstains; a contradicting signal rules a world out.
 */
public final class WorldChoice {
    /**
     * An arrival's identity clues: terrain identity, the backend and server id,
     * and the reported respawn, age, time and spawn.
     */
    public record Arrival(
            String dimension, long seed, boolean flat, int seaLevel,
            boolean switched, String backend,
            String serverId, boolean respawn, long age, long now, String spawn,
            boolean sameServer, Map<String, String> ids) {
        /** Clue-less arrival, for callers that only have terrain identity. */
        public Arrival(String dimension, long seed, boolean flat, int seaLevel,
                       boolean switched, String backend) {
            // All clues are empty here: no server id, ids or spawn, and a zero age, so byId and
            // byAge both abstain for this arrival.
            this(dimension, seed, flat, seaLevel, switched, backend,
                    null, false, 0L, 0L, null, false, Map.of());
        }

        /** The same arrival, marked as staying on the same server. */
        public Arrival onSameServer() {
            return new Arrival(dimension, seed, flat, seaLevel, switched, backend,
                    serverId, respawn, age, now, spawn, true, ids);
        }

        /** The same arrival with the given server id. */
        public Arrival withServerId(String serverId) {
            return new Arrival(dimension, seed, flat, seaLevel, switched, backend,
                    serverId, respawn, age, now, spawn, sameServer, ids);
        }

        /** The same arrival carrying a copy of the given identity map. */
        public Arrival withIds(Map<String, String> ids) {
            // Map.copyOf rejects null maps, keys and values. The other withers pass the current
            // map along as it is.
            return new Arrival(dimension, seed, flat, seaLevel, switched, backend,
                    serverId, respawn, age, now, spawn, sameServer, Map.copyOf(ids));
        }

        /** The same arrival with the given respawn, age, time and spawn clues. */
        public Arrival withClues(boolean respawn, long age, long now, String spawn) {
            return new Arrival(dimension, seed, flat, seaLevel, switched, backend,
                    serverId, respawn, age, now, spawn, sameServer, ids);
        }
    }

    /**
     * @param world the world to switch to, or null to ask
     * @param maybe a suggested world to prefill, may be null
     * @param reset whether the chosen world was found wiped
     */
    public record Choice(String world, String maybe, boolean reset) {
        public Choice(String world, String maybe) { this(world, maybe, false); }
    }

    private WorldChoice() {}

    /**
     * A matching id of this kind is skipped, but a differing one still contradicts.
     */
    static final String NAME_ONLY = "lunar";   // an id kind whose match alone proves nothing
    static final long AGE_LONG = 604_800L;
    static final long AGE_FRESH = 72_000L;

    enum Sign { MATCH, CONTRADICT, NONE }

    /** Compare by every signal, with no bedrock reading. */
    static Sign sign(WorldManifest.World w, Arrival a) {
        return sign(w, a, WorldFingerprint.State.UNKNOWN);
    }

    /** Compare by the stated ids, falling back to the server id. */
    static Sign byId(WorldManifest.World w, Arrival a) {
        if (a == null) return Sign.NONE;
        // One matching id returns MATCH even when other ids contradicted. The server id is asked
        // only when no stated id gave a verdict.
        WorldManifest.Sign seen = w.signs.get(a.dimension());
        if (seen == null) return Sign.NONE;
        Sign out = Sign.NONE;
        if (seen.ids != null) {
            for (Map.Entry<String, String> entry : a.ids().entrySet()) {
                String was = seen.ids.get(entry.getKey());
                if (was == null) continue;
                if (was.equals(entry.getValue())) {
                    // A matching name-only id is not enough on its own.
                    if (entry.getKey().equals(NAME_ONLY)) continue;
                    return Sign.MATCH;
                }
                out = Sign.CONTRADICT;
            }
        }
        if (out == Sign.NONE && a.serverId() != null && seen.serverId != null) {
            return of(WorldSign.compare(
                    new WorldSign(0L, false, 0, seen.serverId),
                    new WorldSign(0L, false, 0, a.serverId())
            ));
        }
        return out;
    }

    /**
     * Precedence: age contradiction, then age match with the same spawn, then ids, terrain shape,
     * bedrock, seed, and last a seed seen in another dimension. An id match therefore outranks an
     * OTHER_WORLD bedrock reading.
     */
    static Sign sign(WorldManifest.World w, Arrival a,
                     WorldFingerprint.State bedrock) {
        if (a == null) return Sign.NONE;
        Sign age = byAge(w, a);
        // An age contradiction beats every other signal.
        if (age == Sign.CONTRADICT) return age;
        if (age == Sign.MATCH && sameSpawn(w, a)) return Sign.MATCH;
        Sign id = byId(w, a);
        if (id != Sign.NONE) return id;
        WorldManifest.Sign s = w.signs.get(a.dimension());
        // A different terrain shape rules the world out.
        if (s != null && (s.flat != a.flat() || s.seaLevel != a.seaLevel()))
            return Sign.CONTRADICT;
        if (bedrock == WorldFingerprint.State.MATCH) return Sign.MATCH;
        if (bedrock == WorldFingerprint.State.OTHER_WORLD) return Sign.CONTRADICT;
        Sign seed = s == null ? Sign.NONE : of(WorldSign.compare(
                new WorldSign(s.seed, s.flat, s.seaLevel),
                new WorldSign(a.seed(), a.flat(), a.seaLevel())
        ));
        if (seed != Sign.NONE) return seed;
        // Never measured in this dimension, but the seed was seen in another one.
        if (s == null && seedElsewhere(w, a) && !ageFitsNothing(w, a)) return Sign.MATCH;
        return Sign.NONE;
    }

    /** Whether the arrival's spawn equals a recorded spawn of the world. */
    private static boolean sameSpawn(WorldManifest.World w, Arrival a) {
        String spawn = a.spawn();
        if (spawn == null) return false;
        WorldManifest.Sign here = w.signs.get(a.dimension());
        // Once this dimension has a sign, only its spawn counts. Other dimensions are searched
        // only when it has none.
        if (here != null) return spawn.equals(here.spawn);
        for (WorldManifest.Sign s : w.signs.values()) if (spawn.equals(s.spawn)) return true;
        return false;
    }

    /** Whether the arrival's non-zero seed was recorded in any dimension of the world. */
    private static boolean seedElsewhere(WorldManifest.World world, Arrival arrival) {
        // A zero seed means unknown. note() zeroes a seed that changed, so a cleared seed never
        // matches here.
        if (arrival.seed() == 0L) return false;
        for (WorldManifest.Sign other : world.signs.values())
            if (other.seed == arrival.seed()) return true;
        return false;
    }

    /** Compare the arrival's reported age with the recorded ages of the world. */
    static Sign byAge(WorldManifest.World w, Arrival a) {
        if (a == null || a.age() <= 0) return Sign.NONE;
        WorldManifest.Sign here = w.signs.get(a.dimension());
        if (here != null && here.age > 0) {
            if (WorldSign.ageFits(here.age, here.ageAt, a.age(), a.now())) {
                // A fitting age only counts while the record is recent or the spawn agrees.
                boolean tellsItApart = a.now() - here.ageAt <= AGE_LONG
                        || a.spawn() != null && a.spawn().equals(here.spawn);
                return tellsItApart ? Sign.MATCH : Sign.NONE;
            }
            // A young arrival that is younger than the record abstains; any other misfit contradicts.
            return a.age() < AGE_FRESH && a.age() < here.age ? Sign.NONE : Sign.CONTRADICT;
        }
        // This dimension was never measured; only recent ages of other dimensions can match.
        if (a.respawn()) return Sign.NONE;
        if (a.age() < AGE_FRESH) return Sign.NONE;
        for (WorldManifest.Sign s : w.signs.values())
            if (s.age > 0 && a.now() - s.ageAt <= AGE_LONG
                    && WorldSign.ageFits(s.age, s.ageAt, a.age(), a.now())) return Sign.MATCH;
        return Sign.NONE;
    }

    /** Whether the world has recorded ages but none of them gives an age verdict. */
    private static boolean ageFitsNothing(WorldManifest.World world, Arrival arrival) {
        // A dimension whose age contradicts returns false here. Only an abstaining byAge counts.
        if (arrival.respawn() || arrival.age() <= 0) return false;
        boolean anyAge = false;
        for (WorldManifest.Sign seen : world.signs.values()) anyAge |= seen.age > 0;
        return anyAge && byAge(world, arrival) == Sign.NONE;
    }

    /** Smallest gap between the stated age and a recorded age advanced to now. */
    private static long ageGap(WorldManifest.World world, Arrival arrival) {
        // A world without recorded ages keeps Long.MAX_VALUE and so loses every comparison.
        long best = Long.MAX_VALUE;
        for (WorldManifest.Sign seen : world.signs.values()) {
            if (seen.age <= 0) continue;
            // Elapsed time counts 20 age units per unit of now, and time running backwards counts
            // as zero. Age 1000 at 100, now 110: 1000 + 10 * 20 = 1200; an arrival age of 1250
            // gives a gap of 50.
            long theirNow = seen.age + Math.max(0, arrival.now() - seen.ageAt) * 20;
            best = Math.min(best, Math.abs(arrival.age() - theirNow));
        }
        return best;
    }

    private static Sign of(WorldSign.Agreement agreement) {
        return switch (agreement) {
            case SAME -> Sign.MATCH;
            case DIFFERENT -> Sign.CONTRADICT;
            case UNKNOWN -> Sign.NONE;
        };
    }

    /**
     * Decide the world to switch to, recommend one, or ask.
     */
    public static Choice choose(
            WorldManifest m,
            List<String> candidates, Arrival a,
            List<WorldMatcher.Score> scores, String was
    ) {
        return choose(m, candidates, a, scores, Map.of(), was);
    }

    /** As choose, with the bedrock fingerprint state of each candidate world. */
    public static Choice choose(
            WorldManifest m,
            List<String> candidates, Arrival a,
            List<WorldMatcher.Score> scores, Map<String, WorldFingerprint.State> bedrock,
            String was
    ) {
        // A stated identity match decides before anything else.
        List<String> named = new ArrayList<>();
        for (String id : candidates) {
            WorldManifest.World w = m.world(id);
            if (w == null) continue;
            // A name match is not taken when the age rules the world out.
            if (byId(w, a) != Sign.MATCH || byAge(w, a) == Sign.CONTRADICT) continue;
            named.add(id);
        }
        if (!named.isEmpty()) {
            return new Choice(named.contains(was) ? was : named.get(0), null);
        }
        WorldManifest.World wasWorld = was == null ? null : m.world(was);
        WorldManifest.Sign wasSign = wasWorld != null && a != null
                ? wasWorld.signs.get(a.dimension()) : null;
        // A zero seed on either side means unknown, so it never counts as a new seed.
        boolean newSeed = wasSign != null && a != null
                && wasSign.seed != 0 && a.seed() != 0 && a.seed() != wasSign.seed;
        // The previous world looks wiped when its age went back or no longer fits.
        boolean wiped = wasSign != null && a != null
                && wasSign.age > 0 && a.age() > 0
                && (a.age() < wasSign.age - 6_000L
                || !WorldSign.ageFits(wasSign.age, wasSign.ageAt, a.age(), a.now())
                || newSeed && (a.age() < wasSign.age
                || bedrock.get(was) == WorldFingerprint.State.OTHER_WORLD));
        // A wipe decides only when the arrival stays on the same server. Otherwise the wiped world
        // goes through the filters like any other.
        if (wiped && a.sameServer()) return new Choice(was, null, true);
        // Keep only worlds that bedrock, age and identity do not rule out.
        List<String> open = new ArrayList<>();
        for (String id : candidates) {
            WorldManifest.World w = m.world(id);
            // An id contradiction is overridden only by an age match plus the same spawn, the same
            // order sign() uses.
            if (w != null && bedrock.get(id) != WorldFingerprint.State.OTHER_WORLD
                    && byAge(w, a) != Sign.CONTRADICT
                    && (byId(w, a) != Sign.CONTRADICT || byAge(w, a) == Sign.MATCH && sameSpawn(w, a))) {
                open.add(id);
            }
        }
        candidates = open;
        List<WorldMatcher.Score> openScores = new ArrayList<>();
        for (WorldMatcher.Score score : scores) {
            // Scores of worlds that were ruled out are dropped, so the matcher can only pick an
            // open world.
            if (open.contains(score.world())) openScores.add(score);
        }
        scores = openScores;

        WorldMatcher.Result terrain = WorldMatcher.decide(scores);
        // A confident terrain verdict wins before backend or signal checks.
        if (terrain.verdict() == WorldMatcher.Verdict.SAME) return new Choice(terrain.world(), null);

        String backend = a == null ? null : normalizeBackend(a.backend());
        boolean switched = a != null && a.switched();
        List<String> left = new ArrayList<>();
        // Set when the previous world was dropped only because the terrain looks different.
        boolean differs = false;
        for (String id : candidates) {
            WorldManifest.World w = m.world(id);
            if (w == null) continue;
            Sign sign = sign(w, a, bedrock.getOrDefault(id, WorldFingerprint.State.UNKNOWN));
            if (sign == Sign.CONTRADICT) continue;
            // Only a world recorded with another backend is dropped. A world with no backend
            // stays.
            if (backend != null && w.backend != null && !w.backend.equals(backend)) continue;
            // A terrain difference is forgiven only for a signal match without a switch.
            if (differs(scores, id) && (switched || sign != Sign.MATCH)) {
                if (id.equals(was)) differs = true;
                continue;
            }
            left.add(id);
        }
        // A world recorded with this backend is taken directly.
        if (backend != null) {
            for (String id : left) {
                // left holds only ids with a world, and the first in candidate order wins.
                if (backend.equals(m.world(id).backend)) return new Choice(id, null);
            }
        }
        List<String> matched = new ArrayList<>();
        for (String id : left) {
            if (sign(m.world(id), a, bedrock.getOrDefault(id, WorldFingerprint.State.UNKNOWN)) == Sign.MATCH) matched.add(id);
        }
        // Several matches: the one whose recorded age is closest wins.
        if (matched.size() > 1 && a != null && a.age() > 0) {
            String best = Collections.min(matched, Comparator.comparingLong(id -> ageGap(m.world(id), a)));
            return new Choice(best, null);
        }
        if (!matched.isEmpty()) {
            return new Choice(matched.contains(was) ? was : matched.get(0), null);
        }
        // Without a switch, staying in the previous world is the default.
        if (!switched && left.contains(was)) return new Choice(was, null);
        if (left.isEmpty()) {
            // With nothing left, the previous world is suggested only if terrain alone dropped it
            // and there was no switch.
            return new Choice(null, !switched && differs ? was : null);
        }
        // Ask, prefilling the previous world when it is still possible.
        return new Choice(null, left.contains(was) ? was : left.get(0));
    }

    /** The candidates that neither the signals nor the age contradict. */
    public static List<String> possible(WorldManifest m, List<String> candidates, Arrival a,
                                        Map<String, WorldFingerprint.State> bedrock) {
        List<String> out = new ArrayList<>();
        for (String id : candidates) {
            WorldManifest.World w = m.world(id);
            if (w == null) continue;
            WorldFingerprint.State state =
                bedrock.getOrDefault(id, WorldFingerprint.State.UNKNOWN);
            if (sign(w, a, state) == Sign.CONTRADICT) continue;
            if (byAge(w, a) == Sign.CONTRADICT) continue;
            out.add(id);
        }
        return out;
    }

    /** Whether the terrain matcher compared enough of this world to call it different. */
    private static boolean differs(List<WorldMatcher.Score> scores, String world) {
        for (WorldMatcher.Score score : scores) {
            if (!score.world().equals(world)) continue;
            // Fewer than 200 compared never counts as different. At 200 or more, a share under
            // 0.35 does.
            return score.compared() >= 200 && score.share() < 0.35;
        }
        return false;
    }

    /** Record the arrival's clues in the world's sign for its dimension. */
    public static void note(WorldManifest.World w, Arrival a) {
        if (a == null) return;
        Map<String, WorldManifest.Sign> signs = w.signs;
        WorldManifest.Sign seen = signs.get(a.dimension());
        // One entry per dimension; a changed seed is cleared instead of overwritten.
        if (seen == null) {
            seen = new WorldManifest.Sign(a.seed(), a.flat(), a.seaLevel());
            signs.put(a.dimension(), seen);
        } else {
            // Once zero, a seed stays zero, since any later seed differs from it or is zero too.
            if (a.seed() != 0L && seen.seed != a.seed()) seen.seed = 0;
            seen.flat = a.flat();
            seen.seaLevel = a.seaLevel();
        }
        // A null server id keeps the recorded one.
        if (a.serverId() != null) seen.serverId = a.serverId();
        // Ids are only added, never removed.
        if (!a.ids().isEmpty()) {
            if (seen.ids == null) seen.ids = new LinkedHashMap<>();
            // Later values replace earlier ones under the same key.
            seen.ids.putAll(a.ids());
        }
        if (a.age() > 0) { seen.age = a.age(); seen.ageAt = a.now(); }
        if (a.spawn() != null) seen.spawn = a.spawn();
        String backend = normalizeBackend(a.backend());
        // The first backend seen sticks. Later ones never replace it.
        if (backend != null && w.backend == null) w.backend = backend;
    }

    /** Clear every recorded age of the world. */
    public static void forgetAges(WorldManifest.World w) {
        for (WorldManifest.Sign s : w.signs.values()) {
            s.ageAt = 0L;
            s.age = 0L;
        }
    }

    /** The backend named by a "server &lt;name&gt;" command, or null. */
    public static String backendOf(String command) {
        // "  server Lobby " gives "lobby"; "server a b" and "servers x" give null.
        if (command == null) return null;
        // Only the two-word form counts.
        String[] parts = command.trim().split("\\s+");
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("server")) return null;
        return normalizeBackend(parts[1]);
    }

    private static String normalizeBackend(String backend) {
        if (backend == null || backend.isBlank()) return null;
        return backend.trim().toLowerCase(Locale.ROOT);
    }
}
