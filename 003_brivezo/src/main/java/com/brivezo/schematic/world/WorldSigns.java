package com.brivezo.schematic.world;

import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldSign;

/**
 * Where a build stands in this world: rules combining the {@link WorldSign} of a build with the
 * one of the current world and the bedrock {@link WorldFingerprint} state.
 */
public final class WorldSigns {
    private WorldSigns() {
    }

    // ──────────────── combining the two signs ────────────────

    /**
     * Compares a build's sign against this world's. The build's seed is only taken into account
     * when {@code seedConfirmed} is true.
     */
    public static WorldSign.Agreement agreement(WorldSign build, boolean seedConfirmed, WorldSign here) {
        if (build == null) {
            return WorldSign.Agreement.UNKNOWN;
        }
        // Without confirmation the build's seed is stripped, so an unconfirmed seed cannot decide
        // the comparison.
        return WorldSign.compare(seedConfirmed ? build : build.withoutSeed(), here);
    }

    /**
     * Compares by server id when both sides carry one; otherwise only a DIFFERENT verdict by age
     * is reported.
     */
    public static WorldSign.Agreement byId(WorldSign build, WorldSign here) {
        if (build == null || here == null) {
            return WorldSign.Agreement.UNKNOWN;
        }
        if (build.serverId() != null && here.serverId() != null) {
            // Both sides are rebuilt with every other field zeroed, so the comparison weighs only
            // the server ids.
            return WorldSign.compare(new WorldSign(0L, false, 0, build.serverId()),
                    new WorldSign(0L, false, 0, here.serverId()));
        }
        // One side carries no id: age is the only clock left, and only DIFFERENT is reported.
        return WorldSign.byAge(build, here) == WorldSign.Agreement.DIFFERENT
                ? WorldSign.Agreement.DIFFERENT
                : WorldSign.Agreement.UNKNOWN;
    }

    /**
     * The id verdict decides when it is SAME or DIFFERENT; otherwise bedrock and the sign decide.
     */
    public static WorldFingerprint.State judge(WorldSign.Agreement id,
            WorldFingerprint.State bedrock, WorldSign.Agreement sign) {
        // A definite id verdict overrides both bedrock and the sign.
        if (id == WorldSign.Agreement.SAME) {
            return WorldFingerprint.State.MATCH;
        }
        if (id == WorldSign.Agreement.DIFFERENT) {
            return WorldFingerprint.State.OTHER_WORLD;
        }
        return judge(bedrock, sign);
    }

    public static boolean otherWorld(WorldSign build, boolean seedConfirmed, WorldSign here) {
        // With bedrock UNKNOWN, only the id and the sign can yield OTHER_WORLD here.
        return judge(byId(build, here), WorldFingerprint.State.UNKNOWN,
                agreement(build, seedConfirmed, here)) == WorldFingerprint.State.OTHER_WORLD;
    }

    /**
     * A bedrock MATCH stands; otherwise a DIFFERENT sign means another world, and anything else
     * leaves the bedrock state as it is.
     */
    public static WorldFingerprint.State judge(WorldFingerprint.State bedrock, WorldSign.Agreement sign) {
        // A bedrock MATCH stands even against a DIFFERENT sign.
        if (bedrock == WorldFingerprint.State.MATCH) {
            return bedrock;
        }
        return sign == WorldSign.Agreement.DIFFERENT ? WorldFingerprint.State.OTHER_WORLD : bedrock;
    }

    /**
     * The state shown for one build: the id, bedrock and signs judged together, with a matching
     * age counting as a MATCH when the seeds do not contradict each other.
     */
    public static WorldFingerprint.State shared(WorldSign build,
            WorldFingerprint.State bedrock, WorldSign here) {
        WorldFingerprint.State state = judge(byId(build, here), bedrock, agreement(build, true, here));
        // Settled verdicts are final. The age fallback below can only upgrade an unsettled state
        // to MATCH.
        if (state == WorldFingerprint.State.MATCH || state == WorldFingerprint.State.OTHER_WORLD) {
            return state;
        }
        if (build == null || here == null) {
            return state;
        }
        // Seeds known on both sides that differ rule out the age check.
        if (build.hasSeed() && here.hasSeed() && build.seed() != here.seed()) {
            return state;
        }
        return WorldSign.byAge(build, here) == WorldSign.Agreement.SAME
                ? WorldFingerprint.State.MATCH
                : state;
    }

    /**
     * Whether the build carries a seed equal to this world's.
     */
    public static boolean confirms(WorldSign build, WorldSign here) {
        // A null on either side gives false.
        return build != null && here != null && build.hasSeed() && build.seed() == here.seed();
    }

    /**
     * Whether a build of this world may take over {@code here}'s server id: only when this world
     * has one and the build does not yet.
     */
    public static boolean adoptsId(WorldSign build, WorldSign here, boolean ofThisWorld) {
        return ofThisWorld && here != null && here.serverId() != null
                && (build == null || build.serverId() == null);
    }

    /**
     * Whether bedrock matches although the build and this world carry different seeds.
     */
    public static boolean seedMadeUp(WorldFingerprint.State bedrock, WorldSign build, WorldSign here) {
        return bedrock == WorldFingerprint.State.MATCH && build != null && here != null
                && build.hasSeed() && here.hasSeed() && build.seed() != here.seed();
    }

    /**
     * Whether a sign changed between two passes: it appeared or vanished, its age went from
     * unset to set or back, or anything other than the age changed.
     */
    public static boolean newsSince(WorldSign was, WorldSign now) {
        if (was == null || now == null) {
            // Both null is no change; exactly one null is news.
            return was != now;
        }
        // Only the move between unset (0 or less) and set counts; a new value for an age already
        // set is not news.
        if ((was.age() > 0L) != (now.age() > 0L)) {
            return true;
        }
        return !was.withoutAge().equals(now.withoutAge());
    }

}
