package com.brivezo.schematic.align;

import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.FootprintTransform;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Align by an offset vote over distinctive blocks: count how many anchor->hit pairs agree on the
 * same world offset - the offset where most pairs agree is where the schematic goes.
 */
public final class AlignmentVote {

    private AlignmentVote() {}

    public record Candidate(int originX, int originY, int originZ,
                            Placement.Rotation rotation, boolean flipped, int votes) {}

    /** A footprint transform: a rotation, optionally mirrored. */
    public record Orientation(Placement.Rotation rotation, boolean flipped) {}

    /** Every rotation, each with and without mirroring. */
    public static final List<Orientation> ALL_ORIENTATIONS = buildAllOrientations();

    /** Vote over the default orientation set ({@link #ALL_ORIENTATIONS}); see the full overload. */
    public static List<Candidate> run(int width, int length,
                                      List<long[]> anchors, List<long[]> worldHits,
                                      int maxPairsPerId, int maxCandidates) {
        return run(width, length, ALL_ORIENTATIONS, anchors, worldHits, maxPairsPerId, maxCandidates);
    }

    /**
     * Nominates shift candidates by vote count, best first. Each orientation in {@code orientations}
     * tallies its own votes and nominates its own top shifts; passing just the identity orientation
     * runs a shift-only search.
     *
     * <p>The shared {@code maxCandidates} budget is split evenly across orientations up front (at
     * least two each), and the nominations are merged rank-major, each rank sorted by votes
     * descending, until the budget is full.
     */
    public static List<Candidate> run(int width, int length, List<Orientation> orientations,
                                      List<long[]> anchors, List<long[]> worldHits,
                                      int maxPairsPerId, int maxCandidates) {
        if (anchors.size() != worldHits.size()) {
            throw new IllegalArgumentException("anchors and worldHits must line up by id");
        }
        // Each orientation gets at least two slots. For example, 10 candidates over 8 orientations
        // gives ceil(10/8) = 2 each. Max(1, …) guards against an empty orientation list.
        int perOrientation = Math.max(2, Math.ceilDiv(maxCandidates, Math.max(1, orientations.size())));
        List<List<Candidate>> nominated = new ArrayList<>(orientations.size());
        for (Orientation orientation : orientations) {
            Long2IntOpenHashMap votes = new Long2IntOpenHashMap();
            // Anchors and hits pair only within the same index (id), never across ids.
            for (int k = 0; k < anchors.size(); k++) {
                tally(votes, width, length, orientation.rotation(), orientation.flipped(),
                        anchors.get(k), worldHits.get(k), maxPairsPerId);
            }
            nominated.add(takeTop(votes, orientation, perOrientation));
        }
        return merge(nominated, maxCandidates);
    }

    /**
     * Packs an integer offset into one long so votes can ride {@link Long2IntOpenHashMap}:
     * 26-bit x, 12-bit y, 26-bit z.
     */
    public static long pack(int x, int y, int z) {
        // Each field is masked to its width and sign-extended again on unpacking, so x and z keep
        // -33554432..33554431 and y keeps -2048..2047. Values outside wrap around silently. For
        // example, y = 2048 reads back as -2048.
        return (((long) (x & 0x3FFFFFF)) << 38) | (((long) (y & 0xFFF)) << 26) | (z & 0x3FFFFFF);
    }

    public static int x(long packed) {
        return (int) (packed >> 38);
    }

    public static int y(long packed) {
        // Shifting left 26 drops the x bits, and the arithmetic right shift by 52 sign-extends the
        // 12 y bits.
        return (int) ((packed << 26) >> 52);
    }

    public static int z(long packed) {
        // The low 26 bits are z; shifting up and back down sign-extends them.
        return (int) ((packed << 38) >> 38);
    }

    // --- internals ---

    private static List<Orientation> buildAllOrientations() {
        List<Orientation> result = new ArrayList<>(8);
        for (Placement.Rotation rotation : Placement.Rotation.values()) {
            result.add(new Orientation(rotation, false));
            result.add(new Orientation(rotation, true));
        }
        // Each rotation appears unflipped, then flipped, in an unmodifiable list.
        return List.copyOf(result);
    }

    /**
     * Interleaves the per-orientation lists rank-major - ranks outer, but each rank's candidates
     * sorted by votes descending before they enter the budget.
     */
    private static List<Candidate> merge(List<List<Candidate>> nominated, int maxCandidates) {
        int depth = nominated.stream().mapToInt(List::size).max().orElse(0);
        List<Candidate> result = new ArrayList<>(Math.min(maxCandidates, depth * nominated.size()));
        // Rank-major order lets every orientation's best shift enter before any second-rank shift.
        // The stable sort keeps orientation order when votes tie.
        for (int rank = 0; rank < depth && result.size() < maxCandidates; rank++) {
            List<Candidate> row = new ArrayList<>(nominated.size());
            for (List<Candidate> list : nominated) {
                if (rank < list.size()) {
                    row.add(list.get(rank));
                }
            }
            row.sort(Comparator.comparingInt(Candidate::votes).reversed());
            for (Candidate c : row) {
                if (result.size() >= maxCandidates) {
                    break;
                }
                result.add(c);
            }
        }
        return result;
    }

    private static void tally(Long2IntOpenHashMap votes, int width, int length,
                              Placement.Rotation rotation, boolean flipped,
                              long[] anchors, long[] hits, int maxPairsPerId) {
        if (anchors.length == 0 || hits.length == 0) {
            return;
        }
        // Skip anchors so roughly maxPairsPerId pairs are tallied per id.
        int stride = Math.max(1, (anchors.length * hits.length) / Math.max(1, maxPairsPerId) + 1);
        for (int a = 0; a < anchors.length; a += stride) {
            long sp = anchors[a];
            int ay = y(sp);
            FootprintTransform.XZ t = FootprintTransform.apply(
                    rotation, flipped, width, length, x(sp), z(sp));
            for (long hit : hits) {
                // The vote key is the world offset that would carry this transformed anchor onto
                // the hit. Y is not transformed because the orientation only acts on the
                // footprint.
                votes.addTo(pack(x(hit) - t.x(), y(hit) - ay, z(hit) - t.z()), 1);
            }
        }
    }

    private static List<Candidate> takeTop(Long2IntOpenHashMap votes, Orientation orientation, int keep) {
        List<Candidate> candidates = new ArrayList<>(votes.size());
        votes.long2IntEntrySet().forEach(e -> {
            long k = e.getLongKey();
            candidates.add(new Candidate(x(k), y(k), z(k), orientation.rotation(), orientation.flipped(),
                    e.getIntValue()));
        });
        candidates.sort(Comparator.comparingInt(Candidate::votes).reversed());
        // The sublist is copied so the result does not stay a view of the full list. Among equal
        // votes, order follows the hash map's iteration.
        return new ArrayList<>(candidates.subList(0, Math.min(keep, candidates.size())));
    }
}
