package com.telrario.common.world;

import java.util.List;

/**
 * Spatial world-match: compares sampled ground against what known worlds have on file.
 *
 * <ul>
 *   <li><b>SAME</b> — a known world's terrain agrees with the samples.</li>
 *   <li><b>NEW</b> — enough ground was compared and every such world clearly disagrees.</li>
 *   <li><b>UNKNOWN</b> — too little ground to know yet.</li>
 * </ul>
 */
public final class WorldMatcher {

    private WorldMatcher() {
    }

    /** One judged sample: what stands here vs what the known world files there. */
    public record Sample(String block, int height, String knownBlock, Integer knownHeight) {
    }

    /** One known world's agreement over a region. */
    public record Score(String world, int compared, int agreed) {
        double share() {
            // With nothing compared the share is 0, not a division by zero.
            return compared == 0 ? 0 : (double) agreed / compared;
        }
    }

    public enum Verdict {SAME, NEW, UNKNOWN}

    public record Result(Verdict verdict, String world) {
    }

    /**
     * Tree material is worldgen randomness, not landscape — agreeing on it says nothing about
     * which world you stand in.
     */
    static boolean tree(String block) {
        // Matched by suffix on the full block id, e.g. "minecraft:oak_log" or "minecraft:vine".
        return block.endsWith("_leaves")
                || block.endsWith("_log")
                || block.endsWith("_wood")
                || block.endsWith("_stem")
                || block.endsWith("_hyphae")
                || block.endsWith("mushroom_block")
                || block.endsWith(":vine")
                || block.endsWith("_wart_block");
    }

    /** Compared samples a score needs before it counts. */
    static final int ENOUGH = 200;
    /** Share at or above which a known world is the same one. */
    static final double SAME = 0.75;
    /** Share below which a known world is confidently NOT us. */
    static final double DIFFERENT = 0.35;
    /** Largest height difference at which a matching block still agrees. */
    static final int HEIGHT_SLACK = 2;

    /**
     * Score one candidate world against the samples; samples with a missing block on either
     * side or with tree material are not compared.
     */
    public static Score score(String world, List<Sample> samples) {
        int compared = 0, agreed = 0;
        for (Sample sample : samples) {
            if (sample.knownBlock() == null || sample.knownBlock().isEmpty()
                    || sample.block() == null || sample.block().isEmpty()) continue;
            // Tree material neither confirms nor refutes a world.
            if (tree(sample.block()) || tree(sample.knownBlock())) continue;
            compared++;
            boolean sameBlock = sample.block().equals(sample.knownBlock());
            // With a known height of 64, a sample at 66 agrees and one at 67 does not; a matching
            // block with no known height is compared but never agrees.
            if (sameBlock && sample.knownHeight() != null
                    && Math.abs(sample.height() - sample.knownHeight()) <= HEIGHT_SLACK) agreed++;
        }
        return new Score(world, compared, agreed);
    }

    public static Result decide(List<Score> scores) {
        Score best = null;
        boolean anyEnough = false, allDifferent = true;
        for (Score candidate : scores) {
            // Scores under ENOUGH count neither towards SAME nor towards NEW.
            if (candidate.compared() < ENOUGH) continue;
            anyEnough = true;
            // A single sufficient world at or above 0.35 blocks a NEW verdict.
            if (candidate.share() >= DIFFERENT) allDifferent = false;
            // Equal best shares keep the first in list order.
            if (candidate.share() >= SAME && (best == null || candidate.share() > best.share())) {
                best = candidate;
            }
        }
        if (best != null) return new Result(Verdict.SAME, best.world());
        // NEW needs at least one sufficient score, so an empty or all-thin list gives UNKNOWN.
        if (anyEnough && allDifferent) return new Result(Verdict.NEW, null);
        return new Result(Verdict.UNKNOWN, null);
    }
}
