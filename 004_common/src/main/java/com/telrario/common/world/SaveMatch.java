package com.telrario.common.world;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which known world an opened save is, matched by its id first, then by its seed.
 */
public final class SaveMatch {
    /** Seconds of slack before a folder born after the pointer's first sighting counts as newer than it. */
    private static final long BORN_SLACK = 60;

    /** Game time, in ticks, below which a save counts as new and its seed isn't matched. */
    public static final long YOUNG_TICKS = 1200L;

    private SaveMatch() {}

    /**
     * What was opened.
     *
     * @param id        the folder's own id, or null if it does not have one
     * @param seed      the world's seed
     * @param ageTicks  the level's game-time
     * @param bornAt    when the folder was made (unix seconds), or 0 if it cannot be told
     * @param dimensions identifiers of every dimension that exists yet
     */
    public record Save(String id, long seed, long ageTicks, long bornAt, List<String> dimensions) {}

    /** What one known world is known by: its id and its seed. */
    public record Known(String id, long seed) {}

    public record Choice(String world, boolean newId, String why) {}

    /**
     * Pick the world.
     *
     * @param known      what each known world is known by, keyed by world key
     * @param candidates the keys to choose among
     * @param last       the place's pointer
     * @param lastFirstSeen when TelraRio first saw the pointer's save, or 0 if unknown
     * @param used       keys already taken
     */
    public static Choice choose(Map<String, Known> known, List<String> candidates, String last, long lastFirstSeen, Set<String> used, Save save) {
    	// Whether the folder was born clearly after the pointer's save was first seen
        boolean bornAfter = save.bornAt > 0 && lastFirstSeen > 0 && save.bornAt > lastFirstSeen + BORN_SLACK;

        // The id before the seed: a matching id on the same seed is the same save, and a matching
        // id on another seed is a copy that needs an id of its own.
        if (save.id != null) {
            for (String candidate : candidates) {
                Known noted = known.get(candidate);

                if (noted != null && save.id.equals(noted.id)) {
                	if (noted.seed == save.seed) {
                		return new Choice(candidate, false, "its id");
                	}

                    // A copy on another seed always gets a new id, even though it had one, so the
                    // two saves stop sharing it.
                    return new Choice(empty(candidates, used, known), true, "its id, on another seed");
                }
            }
        }

        // From here on a new id is asked for only when the folder has none.
        boolean newId = save.id == null;

        // Too young for its seed to say anything.
        if (save.ageTicks < YOUNG_TICKS) {
            // 1200 ticks is one minute at 20 ticks a second.
            return new Choice(empty(candidates, used, known), newId, "a new save");
        }
        
        // A known world on the same seed, the pointer's if it qualifies.
        String bySeed = null;
        
        for (String candidate : candidates) {
            Known noted = known.get(candidate);

            // The first candidate on the same seed is taken, and a later one replaces it only if
            // it is the pointer.
            if (noted != null && noted.seed == save.seed && (bySeed == null || candidate.equals(last))) {
            	bySeed = candidate;
            }
        }

        if (bySeed != null) return new Choice(bySeed, newId, "its seed");
        // With nothing else to go on, a pointer nothing is known by keeps its map, unless the
        // folder was born after it.
        if (!known.containsKey(last) && candidates.contains(last) && !bornAfter) return new Choice(last, newId, "the map from before ids");

        // The world may be null when no candidate is free; callers have to make a key themselves.
        return new Choice(empty(candidates, used, known), newId,
                known.containsKey(last) ? "another save" : "a save newer than the map");
    }

    /** A key nothing is known by, or null if no candidate is free. */
    private static String empty(List<String> candidates, Set<String> used, Map<String, Known> known) {
        // The first free key in candidate order.
        for (String candidate : candidates) {
            if (!used.contains(candidate) && !known.containsKey(candidate)) {
                return candidate;
            }
        }

        return null;
    }
}
