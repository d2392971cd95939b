package com.brivezo.client.assist;

/**
 * Way choice for clearing a liquid source. Pure: the caller reports
 * what it found and this picks sponge, bucket, junk block or leave.
 */
final class LiquidClear {

    /** Body size above which a usable sponge is preferred over a bucket. */
    static final int POCKET = 3;

    enum Way { SPONGE, BUCKET, JUNK, LEAVE }

    /** What was found about one liquid source. */
    record Source(boolean water, boolean refills, int body,
                  boolean spongesOn, boolean sponge, boolean spongeSafe,
                  boolean junkOn, boolean junk, boolean bucket) {}

    private LiquidClear() {}

    static Way choose(Source s) {
        // Sponges are only considered for water.
        boolean spongeOk = s.spongesOn() && s.water() && s.sponge() && s.spongeSafe();
        // Only bodies above POCKET prefer a sponge. A body of 4 takes SPONGE; a body of 3 takes a
        // bucket first if the source does not refill.
        if (spongeOk && s.body() > POCKET) return Way.SPONGE;
        // A refilling source is never bucketed.
        if (s.bucket() && !s.refills()) return Way.BUCKET;
        if (spongeOk) return Way.SPONGE;
        if (s.junkOn() && s.junk()) return Way.JUNK;
        return Way.LEAVE;
    }
}
