package com.brivezo.client.entities;

/**
 * The entity placement rules as pure functions, kept in one place.
 */
public final class EntityRules {

    /**
     * How many times a painting of the right size may be placed again to get the right motif.
     */
    public static final int PAINTING_TRIES = 12;

    /**
     * Tries allowed for an armor stand.
     */
    public static final int STAND_TRIES = 3;

    /**
     * What a painting does next.
     */
    public enum PaintingNext {
        /**
         * The motif matches.
         */
        DONE,
        /**
         * The size matches but the motif doesn't; try again.
         */
        AGAIN,
        /**
         * Stop trying.
         */
        GIVE_UP
    }

    private EntityRules() {
    }

    /**
     * Done on a matching motif; another try while the size matches and tries remain; otherwise give up.
     */
    public static PaintingNext painting(boolean sameMotif, boolean sameSize, int tries) {
        if (sameMotif) return PaintingNext.DONE;
        // The motif is checked before the size. With tries from 0 to 11 a retry is allowed; at 12
        // it gives up.
        if (sameSize && tries < PAINTING_TRIES) return PaintingNext.AGAIN;
        return PaintingNext.GIVE_UP;
    }

    /**
     * Whether two yaws snap to the same eighth of a turn.
     */
    public static boolean sameFacing(float want, float have) {
        // Both values are multiples of 45, so a wrapped difference under 1 means the same eighth.
        // Example: 350 and 10 both snap to 0.
        return Math.abs(wrap(eighth(want) - eighth(have))) < 1f;
    }

    /**
     * The look that places a stand facing the given yaw's eighth: the opposite direction.
     */
    public static float placeLook(float standYaw) {
        // Example: a stand facing 90 needs a look of -90 (270 wrapped).
        return wrap(eighth(standYaw) + 180f);
    }

    /**
     * The snapped stand facing a look leaves behind.
     */
    public static float placedFrom(float look) {
        return eighth(wrap(look - 180f));
    }

    /** Snaps a yaw to the nearest multiple of 45 degrees. */
    private static float eighth(float yaw) {
        // Halfway values round up: 22.5 snaps to 45 and -22.5 to 0. The result can be 180, which
        // lies outside wrap's range; 170 snaps to 180.
        return (float) Math.floor((wrap(yaw) + 22.5f) / 45f) * 45f;
    }

    /**
     * Wraps an angle into [-180, 180).
     */
    private static float wrap(float deg) {
        // Java's % keeps the dividend's sign, so -370 gives -10; the two checks then fold the
        // result into range, so 190 becomes -170.
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
