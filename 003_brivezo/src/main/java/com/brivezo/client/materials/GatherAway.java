package com.brivezo.client.materials;

import com.telrario.common.world.WorldSign;

/**
 * Deciding whether a copied list may be shown here: a pure function of where it was
 * copied and where the player is now.
 */
final class GatherAway {

    private GatherAway() {}

    enum Verdict { KEEP, HIDE, STOP }

    /**
     * @param sameAddress whether the host here is the host it was copied on
     * @param copyHere whether this computer holds a copy too
     * @param loginSince whether there was a login since; then the world signs must agree
     */
    static Verdict decide(boolean sameWorld, boolean sameAddress, boolean copyHere, boolean loginSince,
            WorldSign seen, WorldSign here) {
        // A different host always hides, before any other test.
        if (!sameAddress) {
            return Verdict.HIDE;
        }
        if (loginSince) {
            // After a login, a sign without a positive age can't be matched, so the list is
            // hidden.
            if (here == null || here.age() <= 0L) {
                return Verdict.HIDE; // no known age here, nothing to match against
            }
            if (WorldSign.compare(server(seen), server(here)) == WorldSign.Agreement.DIFFERENT) {
                return Verdict.HIDE;
            }
        }
        // The same world with no copy here stops showing it. Everything else that got this far is
        // kept.
        if (sameWorld && !copyHere) {
            return Verdict.STOP;
        }
        return Verdict.KEEP;
    }

    /**
     * Whether the list was copied on this host; without a server, only a list seen without
     * one in the same world counts.
     */
    static boolean sameAddress(String server, String seenOn, boolean sameWorld) {
        // With a server, it must equal seenOn exactly. With none, seenOn must also be null and the
        // world the same.
        return server != null ? server.equals(seenOn) : seenOn == null && sameWorld;
    }

    /** A sign reduced to seed, age and spawn, the parts compared across a login. */
    private static WorldSign server(WorldSign s) {
        // Only seed, age, ageAt and spawn carry over, so no other field can make the signs
        // disagree.
        return s == null ? null : new WorldSign(s.seed(), false, 0, null, s.age(), s.ageAt(), s.spawn());
    }
}
