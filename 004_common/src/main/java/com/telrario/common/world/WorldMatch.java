package com.telrario.common.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decides which known world of one dimension a visit is in, or whether it is a new one.
 *
 * <p>Candidates are the known keys of the dimension ({@code <dim>} or {@code <dim>#N}).
 * Evidence against each — landmark hits and misses, bedrock agreement and the worldgen
 * {@link WorldSign} — either confirms a candidate or rules it out; until one is confirmed
 * the best-scoring candidate still in play is the guess. With no candidate left the visit
 * gets a fresh key ({@code dim}, or {@code dim#N} above the highest known number).
 * Once {@link #confirmed} the call never changes.
 */
public final class WorldMatch {

    /** Landmark misses against a hitless candidate that rule it out. */
    public static final int MISSES_TO_RULE_OUT = 4;

    /**
     * Landmark hits needed (with at least half as many hits as misses) to confirm a candidate.
     */
    public static final int HITS_TO_CONFIRM = 2;

    /** One candidate world's evidence standing within the current visit. */
    private static final class Candidate {
        final String key;
        /** The sign recorded for this world. */
        final WorldSign sign;

        int hits;
        int misses;
        boolean shapeDiffers;
        boolean bedrockDiffers;
        boolean bedrockSame;
        boolean idSame;
        boolean idDiffers;
        boolean seedSame;
        boolean seedDiffers;
        boolean ageSame;
        boolean ageDiffers;

        Candidate(String key, WorldSign sign) {
            this.key = key;
            this.sign = sign;
        }

        boolean confirmed() {
            // Hits must be at least half the misses, e.g. 2 hits against 4 misses confirms, but 2
            // against 5 does not.
            return hits >= HITS_TO_CONFIRM && hits * 2 >= misses;
        }

        /**
         * A candidate without any landmark hit is ruled out by enough misses, a differing
         * worldgen shape, differing bedrock or a differing age.
         */
        boolean ruledOut() {
            // A single landmark hit shields a candidate from every rule-out, whatever its other
            // evidence.
            return hits == 0 && (misses >= MISSES_TO_RULE_OUT
                    || shapeDiffers || bedrockDiffers || ageDiffers);
        }

        /**
         * How strongly this candidate stands, for the guess: landmark balance weighs most,
         * then bedrock, age, seed and server id; the last used key gets a one-point nudge.
         */
        int score(String lastUsed) {
            // Each net landmark hit weighs 8, more than bedrock or age agreement (6), so landmarks
            // decide whenever they differ.
            int total = (hits - misses) * 8;
            if (idSame) total += 3;
            if (idDiffers) total -= 3;
            if (bedrockSame) total += 6;
            if (ageSame) total += 6;
            if (seedSame) total += 4;
            if (seedDiffers) total -= 2;
            if (key.equals(lastUsed)) total++;
            return total;
        }
    }

    private final String dim;
    private final String lastUsed;
    private final List<Candidate> candidates = new ArrayList<>();
    /** Where this visit opens a fresh key (settles here by default). */
    private final String newKey;

    private String key;
    private boolean confirmed;

    public WorldMatch(String dim, Map<String, WorldSign> known, WorldSign now, String lastUsed) {
        this.dim = dim;
        this.lastUsed = lastUsed;
        // The plain key counts as number 1, so the first further key is dim#2; known {dim, dim#3}
        // gives dim#4.
        int next = 2;
        for (Map.Entry<String, WorldSign> entry : known.entrySet()) {
            // Keys of other dimensions are neither candidates nor counted for numbering.
            if (!dim.equals(dimensionOf(entry.getKey()))) continue;
            candidates.add(new Candidate(entry.getKey(), entry.getValue()));
            // a fresh key is numbered above the highest known one
            next = Math.max(next, number(entry.getKey()) + 1);
        }
        this.newKey = candidates.isEmpty() ? dim : dim + "#" + next;
        // The constructor settles the key at once, so key() is never null; with no candidate the
        // call is confirmed immediately.
        sign(now);
    }

    /** The world key the visit has settled on. */
    public String key() {
        return key;
    }

    /** Whether evidence fixed the call — else it may still be revised. */
    public boolean confirmed() {
        return confirmed;
    }

    /** Whether the call is a brand-new world, filed under this dimension. */
    public boolean isNew() {
        return key.equals(newKey);
    }

    /**
     * Judge the current worldgen sign against each candidate, then settle the call again.
     * A {@code null} sign judges nothing.
     */
    public void sign(WorldSign now) {
        if (now != null) {
            for (Candidate candidate : candidates) judgeSign(candidate, now);
        }
        resolve();
    }

    private static void judgeSign(Candidate c, WorldSign now) {
        WorldSign was = c.sign;
        // A candidate with no recorded sign keeps all its sign flags false.
        if (was == null) return;
        // Sign flags are overwritten on every call, so they reflect only the latest sign, whereas
        // landmark counts accumulate.
        c.shapeDiffers = was.flat() != now.flat() || was.seaLevel() != now.seaLevel();
        // Server ids only count when both come from the same source.
        c.idDiffers = false;
        c.idSame = false;
        if (sameSource(was.serverId(), now.serverId())) {
            c.idSame = was.serverId().equals(now.serverId());
            c.idDiffers = !c.idSame;
        }
        // The in-game age and spawn — see WorldSign.byAge.
        WorldSign.Agreement age = WorldSign.byAge(was, now);
        c.ageSame = age == WorldSign.Agreement.SAME;
        c.ageDiffers = age == WorldSign.Agreement.DIFFERENT;
        // Seeds only count when both sides carry one.
        c.seedDiffers = false;
        c.seedSame = false;
        if (was.hasSeed() && now.hasSeed()) {
            c.seedSame = was.seed() == now.seed();
            c.seedDiffers = !c.seedSame;
        }
    }

    /**
     * File landmark hits and misses against one candidate. Ignored once the call is
     * confirmed or when {@code key} is not a candidate.
     */
    public void landmarks(String key, int hits, int misses) {
        Candidate candidate = findCandidate(key);
        // Evidence arriving after confirmation is dropped, because the call can no longer change.
        if (candidate == null || confirmed) return;
        candidate.hits += hits;
        candidate.misses += misses;
        resolve();
    }

    /**
     * File one bedrock outcome against a candidate: agreement raises its score, a difference
     * rules it out unless it has landmark hits.
     */
    public void bedrock(String key, boolean same) {
        Candidate candidate = findCandidate(key);
        if (candidate == null || confirmed) return;
        if (same) candidate.bedrockSame = true;
        else candidate.bedrockDiffers = true;
        resolve();
    }

    /**
     * Candidate keys whose evidence is still <em>open</em> — all of them until the call is
     * confirmed, none afterwards.
     */
    public List<String> open() {
        List<String> out = new ArrayList<>();
        if (confirmed) return out;
        for (Candidate candidate : candidates) out.add(candidate.key);
        return out;
    }

    private void resolve() {
        if (confirmed) return; // a confirmation never retracts
        if (candidates.isEmpty()) {
            key = newKey;
            confirmed = true;
            return;
        }
        Candidate best = null;
        for (Candidate candidate : candidates) {
            // Among confirmed candidates the most hits wins; a tie keeps the earlier one in the
            // map's iteration order.
            if (candidate.confirmed() && (best == null || candidate.hits > best.hits)) {
                best = candidate;
            }
        }
        if (best != null) {
            key = best.key;
            confirmed = true;
            return;
        }
        for (Candidate candidate : candidates) {
            if (candidate.ruledOut()) continue;
            int score = candidate.score(lastUsed);
            // on a tie the dimension's own plain key wins
            if (best == null || score > best.score(lastUsed)
                    || score == best.score(lastUsed) && candidate.key.equals(dim)) best = candidate;
        }
        // With every candidate ruled out, the guess is a new world, but unconfirmed, so later
        // evidence can still revise it.
        key = best == null ? newKey : best.key;
    }

    private Candidate findCandidate(String key) {
        for (Candidate candidate : candidates) {
            if (candidate.key.equals(key)) return candidate;
        }
        return null;
    }

    /**
     * Whether two server ids share the same non-empty prefix before their first {@code ':'}.
     */
    private static boolean sameSource(String a, String b) {
        if (a == null || b == null) return false;
        int sa = a.indexOf(':');
        int sb = b.indexOf(':');
        // sa > 0 demands a non-empty prefix: "a:x" and "a:y" share a source, "ab:x" and "a:x" do
        // not, and ids without ':' never do.
        return sa > 0 && sa == sb && a.regionMatches(0, b, 0, sa);
    }

    /** The dimension a candidate key belongs to (keys are {@code <dim>} or {@code <dim>#N}). */
    public static String dimensionOf(String key) {
        if (key == null) return null;
        int hash = key.lastIndexOf('#');
        return hash < 0 ? key : key.substring(0, hash);
    }

    /** Whether a key carries a {@code #N} suffix, i.e. names a further world of its dimension. */
    public static boolean isFurther(String key) {
        return key != null && key.lastIndexOf('#') >= 0;
    }

    private static int number(String key) {
        int hash = key.lastIndexOf('#');
        // A plain key, or a suffix that is not a number, counts as 1.
        if (hash < 0) return 1;
        try {
            return Integer.parseInt(key.substring(hash + 1));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

}
