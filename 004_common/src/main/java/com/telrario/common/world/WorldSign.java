package com.telrario.common.world;

/**
 * What one period observed of a world's worldgen — see {@link WorldManifest.Sign}.
 *
 * <p>{@link #compare} decides, in order: a differing worldgen shape (flat, sea level) means
 * different worlds; then the in-game clues ({@link #byAge}); then server ids from one source
 * ({@link #sameSource}); then seeds, when both sides carry one. Anything else is unknown.
 */
public record WorldSign(long seed, boolean flat, int seaLevel, String serverId,
                        long age, long ageAt, String spawn) {

    /** A sign with no server id and no clues. */
    public WorldSign(long seed, boolean flat, int seaLevel) {
        this(seed, flat, seaLevel, null);
    }

    /** A sign that carries no clues yet. */
    public WorldSign(long seed, boolean flat, int seaLevel, String serverId) {
        this(seed, flat, seaLevel, serverId, 0, 0, null);
    }

    /** In-game ticks of slack allowed either way when comparing ages. */
    public static final long AGE_SLACK = 6_000;

    /** How many in-game ticks the age may gain per unit of our own clock. */
    public static final long AGE_RATE = 25;

    /** Evidence both ways, or none. */
    public enum Agreement {SAME, DIFFERENT, UNKNOWN}

    /** Does this sign carry a usable seed? */
    public boolean hasSeed() {
        // Seed 0 means no seed, so a world whose real seed is 0 is never compared by seed.
        return seed != 0;
    }

    /** This sign without its seed. */
    public WorldSign withoutSeed() {
        return new WorldSign(0, flat, seaLevel, serverId, age, ageAt, spawn);
    }

    /** This sign plus the server it came from; a blank id counts as none. */
    public WorldSign withServerId(String id) {
        return new WorldSign(seed, flat, seaLevel, id == null || id.isBlank() ? null : id,
                age, ageAt, spawn);
    }

    /** This sign plus the in-game clues of the period that kept it. */
    public WorldSign withClues(long age, long now, String spawn) {
        // A non-positive age is stored as 0 with ageAt 0, which byAge treats as no clue.
        return new WorldSign(seed, flat, seaLevel, serverId, Math.max(0, age),
                age > 0 ? now : 0, spawn);
    }

    /** This sign without its age clue. */
    public WorldSign withoutAge() {
        return new WorldSign(seed, flat, seaLevel, serverId, 0, 0, spawn);
    }

    /**
     * Does a later age reading still fit a world whose age was {@code was} at our clock
     * {@code wasAt}? It may be up to {@link #AGE_SLACK} below, and above by at most the elapsed
     * clock time times {@link #AGE_RATE} plus {@link #AGE_SLACK}.
     */
    public static boolean ageFits(long was, long wasAt, long age, long now) {
        // Age 10000 at clock 100, read again at clock 140, fits from 4000 up to 10000 + 40*25 +
        // 6000 = 17000; a clock that went backwards counts as no elapsed time.
        return age >= was - AGE_SLACK && age <= was + Math.max(0, now - wasAt) * AGE_RATE + AGE_SLACK;
    }

    /**
     * Are two clue-bearing signs the same world in-game? An age that does not fit means
     * DIFFERENT; a fitting age with the same spawn means SAME; anything else is UNKNOWN.
     */
    public static Agreement byAge(WorldSign was, WorldSign now) {
        if (was == null || now == null || was.age <= 0 || now.age <= 0) return Agreement.UNKNOWN;
        if (!ageFits(was.age, was.ageAt, now.age, now.ageAt)) return Agreement.DIFFERENT;
        // A fitting age proves only SAME when the spawns match, and a missing spawn leaves it
        // UNKNOWN.
        return was.spawn != null && was.spawn.equals(now.spawn)
                ? Agreement.SAME : Agreement.UNKNOWN;
    }

    /**
     * Whether two server ids share the same non-empty prefix before their first {@code ':'}.
     */
    static boolean sameSource(String a, String b) {
        if (a == null || b == null) return false;
        int ca = a.indexOf(':');
        int cb = b.indexOf(':');
        return ca > 0 && ca == cb && a.regionMatches(0, b, 0, ca);
    }

    /**
     * Three-valued fingerprint compare: SAME or DIFFERENT on decisive evidence, UNKNOWN when
     * the signs prove nothing.
     */
    public static Agreement compare(WorldSign was, WorldSign now) {
        if (was == null || now == null) return Agreement.UNKNOWN;
        // Shape is checked before everything else, so a flat or sea-level difference means
        // DIFFERENT even when seeds or server ids match.
        if (was.flat != now.flat || was.seaLevel != now.seaLevel) return Agreement.DIFFERENT;
        // In-game clues speak first.
        Agreement age = byAge(was, now);
        if (age != Agreement.UNKNOWN) return age;
        // Server ids only count when both come from the same source.
        if (sameSource(was.serverId, now.serverId)) {
            // Within one source, the exact server id decides either way, before seeds are looked
            // at.
            return was.serverId.equals(now.serverId) ? Agreement.SAME : Agreement.DIFFERENT;
        }
        if (was.hasSeed() && now.hasSeed()) {
            return was.seed == now.seed ? Agreement.SAME : Agreement.DIFFERENT;
        }
        return Agreement.UNKNOWN;
    }
}
