package com.brivezo.schematic.align;

import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Anchor planning, world scanning and candidate scoring for automatically
 * aligning a schematic with blocks already present in the world.
 */
public final class AutoAlign {

    /**
     * Static helpers only; no instances.
     */
    private AutoAlign() {
    }

    /**
     * Most distinct anchor IDs picked for world scanning.
     */
    private static final int MAX_ANCHOR_IDS = 4;

    /**
     * Anchor sample total at which no further IDs are added.
     */
    private static final int ANCHOR_TARGET = 192;

    /**
     * If the built pass collects fewer anchors than this, any non-air ID is
     * allowed as an anchor as well.
     */
    private static final int MIN_BUILT_ANCHORS = 32;

    /**
     * Per-ID cap on anchor cells collected from the schematic; more common IDs
     * are sampled with a stride.
     */
    private static final int MAX_ANCHORS_PER_ID = 4096;

    /**
     * IDs occurring more often than this in the schematic are not used as
     * anchors by the built pass.
     */
    private static final int MAX_ANCHOR_ID_COUNT = 20_000;

    /**
     * Cap on stored world hits per anchor id. {@link WorldHits} halves its list
     * and doubles its stride when the cap is reached.
     */
    private static final int MAX_WORLD_HITS_PER_ID = 8_000;

    /**
     * Cap on stored world/anchor pairs for one id.
     */
    private static final int MAX_PAIRS_PER_ID = 1_000_000;

    /**
     * Max candidates verified per run.
     */
    private static final int MAX_CANDIDATES = 64;

    /**
     * Approximate number of sampled schematic cells used for scoring.
     */
    private static final int SCORE_SAMPLES = 2000;

    /**
     * The primary confidence floor: share of checked samples that matched.
     */
    private static final float MIN_RATIO = 0.30f;
    /**
     * Match ratio required for a "strong" result.
     */
    private static final float STRONG_RATIO = 0.45f;
    /**
     * Absolute floor on matched blocks so a sparse build can't match by luck.
     */
    private static final int MIN_MATCHED = 8;

    /**
     * Minimum built-block hits to call a spot a genuine start.
     */
    private static final int MIN_STARTED_BUILT = 12;
    /**
     * Share of found blocks that must be matches rather than wrong blocks for a
     * started build.
     */
    private static final float MIN_STARTED_PRECISION = 0.85f;

    /**
     * Width of the distance bands used when ranking candidates.
     */
    private static final int DISTANCE_BAND = 8;

    /**
     * Width of the quality-grade bands used when ranking candidates.
     */
    private static final float QUALITY_BAND = 0.20f;
    /**
     * Loaded samples needed before a candidate is scored; sets smaller than this must all be
     * loaded.
     */
    private static final int MIN_CHECKED = 48;

    /**
     * Coverage needed for a strong result; below it a result is partial.
     */
    private static final float MIN_STRONG_COVERAGE = 0.50f;

    /**
     * Coverage needed for a complete result.
     */
    private static final float MIN_COMPLETE_COVERAGE = 0.9f;

    /**
     * Width of the clash-rate grade bands used when ranking candidates.
     */
    private static final float CLASH_BAND = 0.2f;

    /**
     * Target number of air cells adjacent to build cells checked for clashes.
     */
    private static final int VOID_SAMPLES = 400;

    /**
     * Face-adjacent neighbor directions for void detection.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Blocks that occur naturally in terrain. The terrain pass anchors only on
     * these; the built pass anchors on everything else.
     */
    private static final java.util.Set<Block> TERRAIN_BLOCKS = java.util.Set.of(Blocks.STONE, Blocks.DIRT,
            Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT, Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MYCELIUM, Blocks.DEEPSLATE,
            Blocks.GRAVEL, Blocks.SAND, Blocks.RED_SAND, Blocks.SANDSTONE, Blocks.CLAY, Blocks.WATER, Blocks.LAVA,
            Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE, Blocks.TUFF, Blocks.CALCITE, Blocks.NETHERRACK,
            Blocks.END_STONE, Blocks.BASALT, Blocks.BLACKSTONE, Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.ICE,
            Blocks.PACKED_ICE, Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.FERN, Blocks.LARGE_FERN, Blocks.DEAD_BUSH,
            Blocks.SEAGRASS);

    /**
     * Scored match for one candidate. {@code sampled} is how many samples
     * actually landed in loaded chunks, {@code offered} how many were tried.
     */
    public record Result(int originX, int originY, int originZ, Placement.Rotation rotation, boolean flipped,
                         int matched, int exact, int sampled, int offered, Clash clash, int distance, int wrong, int built) {

        /**
         * Constructor without the accuracy tally: {@code wrong} defaults to
         * {@code sampled - matched} and {@code built} to {@code matched}.
         */
        public Result(int originX, int originY, int originZ, Placement.Rotation rotation, boolean flipped, int matched,
                      int exact, int sampled, int offered, Clash clash, int distance) {
            // Without a tally, every checked sample that did not match counts as wrong and every
            // match counts as built.
            this(originX, originY, originZ, rotation, flipped, matched, exact, sampled, offered, clash, distance,
                    sampled - matched, matched);
        }

        /**
         * Share of matches among the cells that matched or held a wrong solid
         * block.
         */
        public float precision() {
            int seen = matched + wrong;
            // With nothing seen, precision is 0, so started fails.
            return seen == 0 ? 0f : (float) matched / seen;
        }

        /** True once enough built blocks were found at this spot. */
        public boolean started() {
            // All three gates must hold: enough built matches, few wrong blocks among those found,
            // and most of the build loaded.
            return built >= MIN_STARTED_BUILT && precision() >= MIN_STARTED_PRECISION && coverage() >= MIN_STRONG_COVERAGE;
        }

        /**
         * Fraction of the checked samples matched.
         */
        public float ratio() {
            // Zero checked samples give 0 instead of dividing by zero.
            return sampled == 0 ? 0f : (float) matched / sampled;
        }

        public int percent() {
            return Math.round(ratio() * 100f);
        }

        /**
         * Fraction of the offered samples that landed in loaded chunks.
         */
        public float coverage() {
            // Zero offered samples give 0 coverage, so such a result is partial.
            return offered == 0 ? 0f : (float) sampled / offered;
        }

        public int coveragePercent() {
            return Math.round(coverage() * 100f);
        }

        /**
         * True when most of the build is unloaded. Uses the same cutoff as
         * {@link #strong()}'s coverage gate.
         */
        public boolean partial() {
            return coverage() < MIN_STRONG_COVERAGE;
        }

        /**
         * High match ratio with most of the build inside loaded world.
         */
        public boolean strong() {
            return ratio() >= STRONG_RATIO && coverage() >= MIN_STRONG_COVERAGE;
        }

        /**
         * Match weight: matched blocks plus exact state matches, so an exact
         * match counts twice.
         */
        public int weight() {
            return matched + exact;
        }

        public float quality() {
            // Weight is at most twice matched, so quality stays in [0, 1]. For example, 100
            // sampled, 80 matched and 60 exact give 140 / 200 = 0.7.
            return sampled == 0 ? 0f : (float) weight() / (2f * sampled);
        }

        int grade() {
            // Quality 0.7 divided by 0.2 gives grade 3.
            return (int) (quality() / QUALITY_BAND);
        }

        /**
         * Every checked sample matched and almost all samples were loaded.
         */
        public boolean complete() {
            // matched > 0 keeps a spot with no checked samples from counting as complete.
            return matched > 0 && matched == sampled && coverage() >= MIN_COMPLETE_COVERAGE;
        }

        int band() {
            // Distance 17 falls in band 2.
            return distance / DISTANCE_BAND;
        }
    }

    /**
     * How many of the checked air cells next to the build are occupied in the
     * world.
     */
    public record Clash(int violations, int checked) {
        /**
         * Zero checked gives a rate of 0, so an unknown clash ranks like no clash.
         */
        public static final Clash UNKNOWN = new Clash(0, 0);

        public float rate() {
            return checked == 0 ? 0f : (float) violations / checked;
        }

        int grade() {
            // A clash rate of 0.45 gives grade 2; lower grades rank better.
            return (int) (rate() / CLASH_BAND);
        }
    }

    /**
     * A reference point for distance ranking, in half-block units.
     */
    public record Nearby(int x2, int y2, int z2) {
        public static Nearby of(BlockPos pos) {
            // Doubled so box centers on half blocks can share the same integer type.
            return new Nearby(pos.getX() * 2, pos.getY() * 2, pos.getZ() * 2);
        }

        /// The center of a box whose corners are whole world coordinates, in
        /// half-block units.
        public static Nearby ofBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            // Adding the two corners gives twice the center: min 0 and max 9 give 9, meaning 4.5.
            return new Nearby(minX + maxX, minY + maxY, minZ + maxZ);
        }

        /// Distance in blocks to a point given in half-block units.
        double distanceTo(int px2, int py2, int pz2) {
            // Halving converts back from half-block units to blocks.
            double dx = (px2 - x2) / 2.0, dy = (py2 - y2) / 2.0, dz = (pz2 - z2) / 2.0;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /**
     * Which kind of anchor blocks a scan uses: the built pass uses non-terrain
     * blocks, the terrain pass only {@linkplain #TERRAIN_BLOCKS natural
     * materials}.
     */
    public enum Pass {
        BUILT, TERRAIN;

        public Pass next() {
            // TERRAIN has no next pass; null ends the sequence.
            return this == BUILT ? TERRAIN : null;
        }

        boolean accepts(Block block) {
            // BUILT accepts exactly the blocks not in TERRAIN_BLOCKS, and TERRAIN only those in
            // it.
            return TERRAIN_BLOCKS.contains(block) == (this == TERRAIN);
        }

        /**
         * The built pass bounds anchor id counts with
         * {@link #MAX_ANCHOR_ID_COUNT}; the terrain pass has no bound.
         */
        int maxIdCount() {
            return this == TERRAIN ? Integer.MAX_VALUE : MAX_ANCHOR_ID_COUNT;
        }
    }

    /**
     * The scan plan: anchor ids to scan for, samples to score with, void cells
     * to clash-check and orientations to try.
     */
    public record Plan(List<AnchorId> ids, Map<Block, Integer> anchorBlocks,
                       List<long[]> anchors, long[] samples, long[] voidSamples,
                       List<AlignmentVote.Orientation> orientations) {
        public boolean isEmpty() {
            // A plan without ids or samples cannot score anything.
            return ids.isEmpty() || samples.length == 0;
        }
    }

    /**
     * Counts the non-air cells of each block id in the schematic.
     */
    public static Map<String, Integer> countIds(Schematic schem) {
        Map<String, Integer> counts = new HashMap<>();
        schem.blocks().forEachSection((sx, sy, sz, section) ->
                forEachCell(section, (lx, ly, lz, ref) -> counts.merge(ref.id(), 1, Integer::sum)));
        return counts;
    }

    /**
     * Builds the scan {@link Plan} for one pass, picking the rarest anchor ids
     * first and skipping the excluded ones.
     */
    public static Plan plan(Schematic schem, Map<String, Integer> counts, Pass pass, Set<String> exclude) {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        // Ascending count puts the rarest ids first; ties keep the map's iteration order.
        ranked.sort(Comparator.comparingInt(Map.Entry::getValue));

        List<AnchorId> ids = pickIds(ranked, pass, exclude);
        // An empty plan reports isEmpty, so callers can skip scanning.
        if (ids.isEmpty()) return new Plan(List.of(), Map.of(), List.of(), new long[0], new long[0], List.of());

        Map<Block, Integer> blocks = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            // Different ids can resolve to the same Block. The first, rarest id keeps the slot, so
            // world hits of that block go to that one index only.
            blocks.putIfAbsent(blockOf(ids.get(i).id()), i);
        }
        return new Plan(ids, blocks, collectAnchors(schem, ids), sampleCells(schem), voidCells(schem),
                orientations(schem));
    }

    /**
     * The rotation+mirror looks worth scoring for this schematic. Builds with
     * blocks that change under a turn or mirror keep all of them; otherwise
     * only one look per distinct footprint is kept.
     */
    public static List<AlignmentVote.Orientation> orientations(Schematic schem) {
        // If any block turns, each look expects different states, so no look can be dropped.
        if (hasTurnableBlocks(schem)) return AlignmentVote.ALL_ORIENTATIONS;
        List<AlignmentVote.Orientation> out = new ArrayList<>(AlignmentVote.ALL_ORIENTATIONS.size());
        for (AlignmentVote.Orientation o : AlignmentVote.ALL_ORIENTATIONS) {
            boolean duplicate = false;
            for (AlignmentVote.Orientation kept : out) {
                if (sameFootprint(o, kept, schem.width(), schem.length())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) out.add(o);
        }
        return out;
    }

    /// Compares where three corners of the footprint end up under both looks.
    private static boolean sameFootprint(AlignmentVote.Orientation a, AlignmentVote.Orientation b, int width, int length) {
        // A turn or mirror of the grid is fixed by where three non-collinear corners go. Looks
        // that agree on these produce the same footprint and, with no turnable blocks, the same
        // expected world.
        return at(a, width, length, 0, 0).equals(at(b, width, length, 0, 0))
                && at(a, width, length, width - 1, 0).equals(at(b, width, length, width - 1, 0))
                && at(a, width, length, 0, length - 1).equals(at(b, width, length, 0, length - 1));
    }

    private static FootprintTransform.XZ at(AlignmentVote.Orientation o, int width, int length, int x, int z) {
        return FootprintTransform.apply(o.rotation(), o.flipped(), width, length, x, z);
    }

    /**
     * True when any block in the build changes under a turn or mirror. Probes
     * each distinct non-air palette entry once.
     */
    private static boolean hasTurnableBlocks(Schematic schem) {
        Set<BlockStateRef> seen = new HashSet<>();
        boolean[] turnable = {false};
        schem.blocks().forEachSection((sx, sy, sz, section) -> {
            // forEachSection cannot be stopped early, so later sections return at once after the
            // first hit. The one-element array lets the lambda set the flag.
            if (turnable[0]) return;
            for (BlockStateRef ref : section.paletteView()) {
                // Each palette entry is probed only once across all sections.
                if (ref.isAir() || !seen.add(ref)) continue;
                BlockState state = BlockStateResolver.resolve(ref);
                // Block states are shared instances, so reference inequality means the turn or
                // mirror produced a different state.
                if (PlacementTransform.turn(state, Rotation.CLOCKWISE_90, Mirror.NONE) != state
                        || state.mirror(Mirror.LEFT_RIGHT) != state) {
                    turnable[0] = true;
                    return;
                }
            }
        });
        return turnable[0];
    }

    /// Search radius in chunks: the configured radius, but at least the
    /// build's footprint in chunks.
    public static int searchRadiusChunks(Schematic schem) {
        return searchRadiusChunks(schem.width(), schem.length(), ConfigManager.get().autoAlignRadius);
    }

    /**
     * Pure function behind {@link #searchRadiusChunks(Schematic)}.
     */
    static int searchRadiusChunks(int width, int length, int configured) {
        // Rounds up to whole chunks: a length of 40 gives 3.
        int footprint = (Math.max(width, length) + 15) / 16;
        return Math.max(configured, footprint);
    }

    /**
     * Scores one candidate; returns null when it could not be scored or is
     * already complete.
     */
    public static Result judge(Schematic schem, Level level, AlignmentVote.Candidate c, Plan plan,
                               List<Nearby> nearby) {
        Result result = score(schem, level, c, plan, nearby);
        // A complete spot is dropped here because the build there is already finished.
        return result != null && !result.complete() ? result : null;
    }

    /**
     * Scores one candidate and, unlike {@link #judge}, returns its result even
     * when it is complete.
     */
    public static Result scoreCurrent(Schematic schem, Level level, AlignmentVote.Candidate current,
                                      Plan plan, List<Nearby> nearby) {
        return score(schem, level, current, plan, nearby);
    }

    /// Enough matched blocks, and either a sufficient match ratio or a started
    /// build.
    public static boolean isConfident(Result r) {
        // A null result is never confident. The started test lets a partly built spot pass with a
        // low overall ratio.
        return r != null && r.matched() >= MIN_MATCHED && (r.ratio() >= MIN_RATIO || r.started());
    }

    /// Fewer built blocks were found than a started build needs.
    public static boolean tooFewBuilt(Result r) {
        return r != null && r.built() < AutoAlign.MIN_STARTED_BUILT;
    }

    /**
     * Moves the placement to a scored spot and shows it for placing.
     */
    public static void apply(LoadedSchematic loaded, Result r) {
        Placement placement = loaded.placement();
        placement.setRotation(r.rotation());
        placement.setFlipped(r.flipped());
        placement.setOrigin(r.originX(), r.originY(), r.originZ());
        loaded.showForPlacing();
    }

    /**
     * Does {@code a} beat {@code b}? Anything beats a null {@code b}. The
     * ranking is: confidence, strength, quality grade, distance band, clash
     * grade, weight, exact matches, then ratio.
     */
    public static boolean better(Result a, Result b) {
        if (b == null) return true;
        // A confident result beats any unconfident one, whatever its distance. Distance only
        // decides within the same strength and quality grade.
        if (isConfident(a) != isConfident(b)) return isConfident(a);
        if (a.strong() != b.strong()) return a.strong();
        if (a.grade() != b.grade()) return a.grade() > b.grade();
        // A smaller band means closer.
        if (a.band() != b.band()) return a.band() < b.band();
        if (a.clash().grade() != b.clash().grade()) return a.clash().grade() < b.clash().grade();
        if (a.weight() != b.weight()) return a.weight() > b.weight();
        if (a.exact() != b.exact()) return a.exact() > b.exact();
        return a.ratio() > b.ratio();
    }


    // ===================================================================
    // Anchor planning
    // ===================================================================

    /** An anchor block type and how much of it the build contains. */
    public record AnchorId(String id, int count) {
    }

    /**
     * Picks anchor ids for one pass, rarest first, until
     * {@link #MAX_ANCHOR_IDS} ids or {@link #ANCHOR_TARGET} anchors are reached.
     */
    private static List<AnchorId> pickIds(List<Map.Entry<String, Integer>> ranked, Pass pass,
                                          Set<String> exclude) {
        List<AnchorId> picked = new ArrayList<>();
        int anchors = addIds(picked, ranked, pass, exclude, pass::accepts);
        // Too few built anchors: allow any non-air block as well.
        if (pass == Pass.BUILT && anchors < MIN_BUILT_ANCHORS) {
            // The fallback still honours the excluded ids, the per-pass count bound and the id
            // limit, and it never repeats an id already picked.
            addIds(picked, ranked, pass, exclude, b -> true);
        }
        return picked;
    }

    private static int addIds(List<AnchorId> picked, List<Map.Entry<String, Integer>> ranked,
                              Pass pass, Set<String> exclude, Predicate<Block> accepts) {
        Set<String> already = new HashSet<>();
        int total = 0;
        // Recomputes the running total from ids picked by an earlier call, so the fallback pass
        // continues toward ANCHOR_TARGET instead of starting over. Each id counts at most
        // MAX_ANCHORS_PER_ID, matching what collectAnchors keeps.
        for (AnchorId id : picked) { already.add(id.id()); total += Math.min(id.count(), MAX_ANCHORS_PER_ID); }
        for (Map.Entry<String, Integer> entry : ranked) {
            if (picked.size() >= MAX_ANCHOR_IDS || total >= ANCHOR_TARGET) break;
            // The list is sorted by count, rarest first, so every later entry is at least as
            // common; break rather than continue.
            if (entry.getValue() > pass.maxIdCount()) break;
            if (already.contains(entry.getKey()) || exclude.contains(entry.getKey())) continue;
            Block block = blockOf(entry.getKey());
            if (block == Blocks.AIR || !accepts.test(block)) continue;
            picked.add(new AnchorId(entry.getKey(), entry.getValue()));
            total += Math.min(entry.getValue(), MAX_ANCHORS_PER_ID);
        }
        return total;
    }

    /**
     * Locations of each anchor id across the whole build, packed as local
     * (x, y, z). Ids more common than {@link #MAX_ANCHORS_PER_ID} keep one
     * cell in every {@code stride}.
     */
    private static List<long[]> collectAnchors(Schematic schem, List<AnchorId> ids) {
        List<LongArrayList> result = new ArrayList<>();
        int[] stride = new int[ids.size()];
        int[] seen = new int[ids.size()];
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            result.add(new LongArrayList());
            // Ids at or below MAX_ANCHORS_PER_ID keep every cell (stride 1).
            stride[i] = Math.max(1, ids.get(i).count() / MAX_ANCHORS_PER_ID);
            index.putIfAbsent(ids.get(i).id(), i);
        }
        schem.blocks().forEachSection((sx, sy, sz, section) -> {
            // Skips sections whose palette holds no anchor id without reading their cells.
            if (!sectionMayHold(section, index.keySet())) return;
            forEachCell(section, (lx, ly, lz, ref) -> {
                Integer slot = index.get(ref.id());
                if (slot == null) return;
                // Only one cell in every stride is kept per id. For example, 10,000 cells give a
                // stride of 2 and keep 5,000, so the list can end up at up to about twice
                // MAX_ANCHORS_PER_ID.
                if (seen[slot]++ % stride[slot] != 0) return;
                // Section index times 16 plus the local offset gives build-local coordinates.
                result.get(slot).add(AlignmentVote.pack((sx << 4) + lx, (sy << 4) + ly, (sz << 4) + lz));
            });
        });
        return toArrays(result);
    }

    /**
     * Freezes grown lists into arrays.
     */
    public static List<long[]> toArrays(List<LongArrayList> lists) {
        List<long[]> result = new ArrayList<>(lists.size());
        for (LongArrayList list : lists) result.add(list.toLongArray());
        return result;
    }

    /**
     * World positions of anchor blocks found in loaded chunks, grouped by
     * anchor id.
     */
    public static final class WorldHits {
        private final LongArrayList[] lists;
        /// Per-id stride (1 until the list reaches its cap, then doubling) and
        /// the matching seen counter, so one in every stride hits is kept.
        private final int[] stride;
        private final int[] seen;

        /**
         * One list per anchor id; every stride starts at 1, keeping all hits.
         */
        public WorldHits(int ids) {
            lists = new LongArrayList[ids];
            stride = new int[ids];
            seen = new int[ids];
            for (int i = 0; i < ids; i++) {
                lists[i] = new LongArrayList();
                stride[i] = 1;
            }
        }

        void add(int id, long pos) {
            // The seen counter keeps running across thinning, so after a doubling the new stride
            // applies from the current count onward.
            if (seen[id]++ % stride[id] != 0) return;
            LongArrayList list = lists[id];
            list.add(pos);
            // At the cap the list is halved and the stride doubled, so memory stays bounded while
            // hits still spread over the whole scan. For example, 8,000 hits become 4,000, and
            // after that only every second new hit is stored.
            if (list.size() >= MAX_WORLD_HITS_PER_ID) thin(id);
        }

        /// Drops every second stored hit and doubles the stride.
        private void thin(int id) {
            LongArrayList list = lists[id];
            int keep = 0;
            // Keeps the even indices, in order: 8,000 entries compact to 4,000 in place.
            for (int i = 0; i < list.size(); i += 2) list.set(keep++, list.getLong(i));
            list.size(keep);
            stride[id] *= 2;
        }

        public int count() {
            int n = 0;
            for (LongArrayList list : lists) n += list.size();
            return n;
        }

        /**
         * Snapshots the hits as arrays, one per anchor id.
         */
        public List<long[]> toArrays() {
            List<long[]> out = new ArrayList<>(lists.length);
            for (LongArrayList list : lists) out.add(list.toLongArray());
            return out;
        }
    }

    @FunctionalInterface
    private interface CellConsumer { void accept(int x, int y, int z, BlockStateRef ref); }

    /**
     * Collects one loaded chunk's anchor block positions into {@code out},
     * packed as world coordinates.
     *
     * @return whether the chunk was loaded
     */
    public static boolean scanChunk(Level level, int chunkX, int chunkZ, Plan plan, WorldHits out) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        // A null chunk means it is not loaded; returning false lets the caller tell it apart from
        // a loaded chunk with no hits.
        if (chunk == null) return false;
        // Anchor index by block, not by exact state.
        Map<Block, Integer> index = plan.anchorBlocks();
        LevelChunkSection[] sections = chunk.getSections();
        int minY = chunk.getMinY();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            // A section whose palette cannot contain any anchor block is skipped
            // without touching its cells.
            if (!section.maybeHas(state -> index.containsKey(state.getBlock()))) continue;
            int baseX = chunkX << 4;
            // Sections are stacked from the chunk's minimum Y: with minY -64, section 4 starts at
            // Y 0.
            int baseY = minY + (i << 4);
            int baseZ = chunkZ << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Lookup is by Block, not state, so an anchor is found whatever its
                        // facing. This lets one scan serve every orientation.
                        Integer k = index.get(section.getBlockState(x, y, z).getBlock());
                        if (k != null) out.add(k, AlignmentVote.pack(baseX + x, baseY + y, baseZ + z));
                    }
                }
            }
        }
        return true;
    }

    public static int maxPairsPerId() { return MAX_PAIRS_PER_ID; }

    public static int maxCandidates() { return MAX_CANDIDATES; }

    // ===================================================================
    // Scoring
    // ===================================================================

    /**
     * Scores one candidate by comparing sampled build cells with the world
     * where they land in loaded chunks. Returns null when nothing matched or
     * too few samples could be checked.
     */
    private static Result score(Schematic schem, Level level, AlignmentVote.Candidate c, Plan plan, List<Nearby> nearby) {
        long[] samples = plan.samples();
        Rotation vRot = PlacementTransform.vanillaRotation(c.rotation());
        Mirror vMir = PlacementTransform.vanillaMirror(c.flipped());
        // Expected world state per distinct palette ref, resolved and transformed once.
        Map<BlockStateRef, BlockState> expectedCache = new HashMap<>();
        int width = schem.width();
        int length = schem.length();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int matched = 0, exact = 0, checked = 0, wrong = 0, built = 0;
        for (long sample : samples) {
            int x = AlignmentVote.x(sample);
            int y = AlignmentVote.y(sample);
            int z = AlignmentVote.z(sample);
            FootprintTransform.XZ f = FootprintTransform.apply(c.rotation(), c.flipped(), width, length, x, z);
            pos.set(c.originX() + f.x(), c.originY() + y, c.originZ() + f.z());
            // Skipped samples are left out of checked, so coverage shows how much of the build was
            // unloaded.
            if (!level.isLoaded(pos)) continue; // never punish unloaded spots
            checked++;
            // The cache is per call because the expected state depends on this candidate's
            // rotation and mirror.
            BlockState expected = expectedCache.computeIfAbsent(schem.blocks().get(x, y, z),
                    ref -> PlacementTransform.expectedBlockState(ref, vRot, vMir));
            BlockState actual = level.getBlockState(pos);
            // Blocks are compared first so a rotated or otherwise differing state still counts as
            // matched; an exact state match is counted on top.
            if (actual.getBlock() != expected.getBlock()) {
                // Air or a replaceable block is not counted as wrong.
                if (!(actual.isAir() || actual.canBeReplaced())) wrong++;
                continue;
            }
            matched++;
            if (actual == expected) exact++;
            // Only non-terrain matches count as built.
            if (!TERRAIN_BLOCKS.contains(expected.getBlock())) built++;
        }
        // Small builds with fewer than MIN_CHECKED samples need every sample loaded: with 30
        // samples, all 30 must be checked.
        if (matched == 0 || checked < Math.min(MIN_CHECKED, samples.length)) return null;
        return new Result(c.originX(), c.originY(), c.originZ(), c.rotation(), c.flipped(),
                matched, exact, checked, samples.length, clash(schem, level, c, plan.voidSamples()),
                distanceFrom(schem, c, nearby), wrong, built);
    }

    /**
     * Clash of one candidate: how many loaded void cells are occupied.
     */
    private static Clash clash(Schematic schem, Level level, AlignmentVote.Candidate c, long[] voids) {
        if (voids.length == 0) return Clash.UNKNOWN;
        int width = schem.width();
        int length = schem.length();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int violations = 0, checked = 0;
        for (long packed : voids) {
            int x = AlignmentVote.x(packed);
            int y = AlignmentVote.y(packed);
            int z = AlignmentVote.z(packed);
            FootprintTransform.XZ f = FootprintTransform.apply(c.rotation(), c.flipped(), width, length, x, z);
            pos.set(c.originX() + f.x(), c.originY() + y, c.originZ() + f.z());
            if (!level.isLoaded(pos)) continue;
            checked++;
            // Any non-air block in a cell the build leaves empty counts as a clash.
            if (!level.getBlockState(pos).isAir()) violations++;
        }
        return new Clash(violations, checked);
    }

    /// Rounded distance from a candidate's build center to the nearest
    /// reference point, or 0 when there is none.
    private static int distanceFrom(Schematic schem, AlignmentVote.Candidate c, List<Nearby> nearby) {
        if (nearby.isEmpty()) return 0;
        // Only the quarter turns swap the footprint's axes.
        boolean swap = c.rotation() == Placement.Rotation.CW_90 || c.rotation() == Placement.Rotation.CW_270;
        int worldW = swap ? schem.length() : schem.width();
        int worldL = swap ? schem.width() : schem.length();
        // The center is doubled so it stays an integer. For example, origin 10 with width 5 gives
        // 24, meaning 12.0, the middle of cells 10 to 14. Rotations by 90 or 270 degrees swap
        // width and length in the world.
        int cx2 = c.originX() * 2 + worldW - 1, cy2 = c.originY() * 2 + schem.height() - 1,
                cz2 = c.originZ() * 2 + worldL - 1;
        double best = Double.MAX_VALUE;
        for (Nearby point : nearby) best = Math.min(best, point.distanceTo(cx2, cy2, cz2));
        return (int) Math.round(best);
    }

    /**
     * In-bounds air cells face-adjacent to a strided subsample of the build's
     * non-air cells, until about {@link #VOID_SAMPLES} are found.
     */
    private static long[] voidCells(Schematic schem) {
        long total = schem.blockCount();
        // Each visited cell can add up to six neighbours, so the stride aims at four times
        // VOID_SAMPLES cells. For example, 160,000 blocks give a stride of 100.
        int stride = (int) Math.max(1L, total / (VOID_SAMPLES * 4L));
        LongOpenHashSet found = new LongOpenHashSet(VOID_SAMPLES * 2);
        int width = schem.width();
        int height = schem.height();
        int length = schem.length();
        int[] seen = {0};
        schem.blocks().forEachSection((sx, sy, sz, section) -> forEachCell(section, (lx, ly, lz, ref) -> {
            // Stops visiting once enough void cells are found; the counter then stays put.
            if (found.size() >= VOID_SAMPLES || seen[0]++ % stride != 0) return;
            int x = (sx << 4) + lx;
            int y = (sy << 4) + ly;
            int z = (sz << 4) + lz;
            for (Direction d : DIRECTIONS) {
                int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                if (nx < 0 || ny < 0 || nz < 0 || nx >= width || ny >= height || nz >= length) continue;
                // The hash set removes air cells shared by neighbouring build cells.
                if (schem.blocks().get(nx, ny, nz).isAir()) found.add(AlignmentVote.pack(nx, ny, nz));
            }
        }));
        return found.toLongArray();
    }

    /**
     * A deterministic subsample of the schematic's non-air cells: every N-th
     * cell in section order, so the cost stays bounded on huge builds.
     */
    private static long[] sampleCells(Schematic schem) {
        long total = schem.blockCount();
        // Integer division: 10,000 blocks give a stride of 5 and 2,000 samples, but 3,999 blocks
        // give a stride of 1 and keep all 3,999.
        int stride = (int) Math.max(1L, total / SCORE_SAMPLES);
        LongArrayList out = new LongArrayList(SCORE_SAMPLES + 16);
        int[] seen = {0};
        schem.blocks().forEachSection((sx, sy, sz, section) -> forEachCell(section, (lx, ly, lz, ref) -> {
            if (seen[0]++ % stride != 0) return;
            out.add(AlignmentVote.pack((sx << 4) + lx, (sy << 4) + ly, (sz << 4) + lz));
        }));
        return out.toLongArray();
    }

    /**
     * Visits every non-air cell of a section with its local coordinates and
     * state. An empty section is skipped.
     */
    private static void forEachCell(PalettedSection section, CellConsumer consumer) {
        // An empty section has no non-air cells to visit.
        if (section.isEmpty()) return;
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            BlockStateRef ref = section.get(x, y, z);
            if (!ref.isAir()) consumer.accept(x, y, z, ref);
        }
    }

    /**
     * True when the section's palette contains any id in {@code ids}.
     */
    private static boolean sectionMayHold(PalettedSection section, Set<String> ids) {
        for (BlockStateRef ref : section.paletteView()) {
            if (ids.contains(ref.id())) return true;
        }
        return false;
    }

    private static Block blockOf(String id) {
        return BlockStateResolver.resolve(new BlockStateRef(id)).getBlock();
    }
}
