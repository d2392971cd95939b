package com.brivezo.schematic.align;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * One running auto-align: the scan, the vote and the scoring for a single schematic, advanced a
 * few milliseconds at a time by the client tick.
 *
 * <p>Planning which anchors to search for and voting on the candidates are submitted to the worker
 * in one go and polled. The block scan walks a list of chunks in small batches on the tick thread,
 * and the candidates are scored the same way.
 *
 * <p>A job stops when it has an outcome: {@link Phase#DONE} (a placement worth applying), {@link
 * Phase#UNCHANGED} (we are confident around where it already sits, so there is nothing to do),
 * {@link Phase#FAILED}, or {@link Phase#CANCELLED}. {@link Phase#finished()} tells the caller
 * whether the job has stopped.
 */
public final class AutoAlignJob {

  /** Where the job is, for whoever is watching it on the progress bar. */
  public enum Phase {
    /** Counting the schematic's anchors, off the tick thread. */
    ANALYSING,
    /** Walking the loaded chunks for the anchors. */
    SCANNING,
    /** Turning the surviving anchor pairs into placement candidates. */
    MATCHING,
    /** Scoring those candidates against the real world. */
    CHECKING,
    /** A placement worth applying. */
    DONE,
    /** We are already confident around where the schematic sits -- nothing to change. */
    UNCHANGED,
    /** Nothing was found. */
    FAILED,
    /** Stopped by the user. */
    CANCELLED;

    /** True once the job will not move again. */
    public boolean finished() {
      return this == DONE || this == UNCHANGED || this == FAILED || this == CANCELLED;
    }
  }

  // Phase boundaries on the progress bar.
  private static final float SCAN_START = 0.15f;
  /**
   * Progress bands: ANALYSING sits at 0, SCANNING runs 0.15 to 0.75, MATCHING holds at 0.75 and
   * CHECKING runs 0.85 to 1.
   */
  private static final float MATCH_START = 0.75f;
  private static final float CHECK_START = 0.85f;

  /** Time spent scanning or scoring per tick: a few milliseconds. */
  private static final long TICK_BUDGET_NANOS = 3_000_000L;

  /** How often an unproductive scan is re-planned before giving up on the pass. */
  private static final int MAX_REPLANS = 2;

  private final int schematicId;
  private final String displayName;
  private final BlockPos centre;
  private final Schematic schematic;
  private final AlignmentVote.Candidate current;
  private final List<AutoAlign.Nearby> nearby;

  /**
   * Volatile, so a phase or progress written on the tick thread is seen by callers reading
   * phase(), pass() or progress() from elsewhere.
   */
  private volatile Phase phase = Phase.ANALYSING;
  private volatile AutoAlign.Pass pass = AutoAlign.Pass.BUILT;
  private volatile float progress;

  private AutoAlign.Result result;

  private final AtomicBoolean outcomeClaimed = new AtomicBoolean();

  // Stage handoff. One future at a time, polled from the tick thread.
  private Map<String, Integer> counts;
  private CompletableFuture<?> pending;

  // ANALYSING
  private AutoAlign.Plan plan;

  // SCANNING
  private List<long[]> chunks;
  private int nextChunk;
  private int chunksTotal;
  private int chunksDone;
  private List<long[]> missed;
  private boolean retried;
  private AutoAlign.WorldHits hits;

  /**
   * Anchors of a plan whose scan found nothing: searching for them again cannot help. Carried from
   * pass to pass.
   */
  private final Set<String> barren = new HashSet<>();

  private int replans;

  // MATCHING -> CHECKING
  private List<AlignmentVote.Candidate> candidates;

  // CHECKING
  private int candidatesDone;
  private AutoAlign.Result best;
  private AutoAlign.Result nearMiss;

  private AutoAlign.Result baseline;

  private boolean baselineDone;

  AutoAlignJob(LoadedSchematic loaded, BlockPos centre) {
    this.schematicId = loaded.id();
    this.displayName = loaded.displayName();
    this.schematic = loaded.schematic();
    // Kept as an immutable copy, since the position passed in may be a mutable one that changes
    // later.
    this.centre = centre.immutable();
    Placement p = loaded.placement();
    // The placement as it stands, scored later as the baseline that a new candidate has to beat.
    this.current =
        new AlignmentVote.Candidate(p.originX, p.originY, p.originZ, p.rotation, p.flipped, 0);

    // Around the player, and the schematic's current box in the world.
    DiffScanner.WorldBounds w = DiffScanner.worldBounds(loaded);
    this.nearby =
        List.of(
            AutoAlign.Nearby.of(centre),
            AutoAlign.Nearby.ofBox(w.minX(), w.minY(), w.minZ(), w.maxX(), w.maxY(), w.maxZ()));
  }

  public Phase phase() {
    return phase;
  }

  public AutoAlign.Pass pass() {
    return pass;
  }

  /** 0.0 to 1.0, for the bar. */
  public float progress() {
    return progress;
  }

  public int percent() {
    // Clamped before scaling, so the figure stays within 0 to 100; a progress of 0.5 gives 50.
    return Math.round(Math.clamp(progress, 0f, 1f) * 100f);
  }

  public int schematicId() {
    return schematicId;
  }

  public String displayName() {
    return displayName;
  }

  /** The suggestion to apply -- only when {@link #phase()} is {@link Phase#DONE}. */
  public AutoAlign.Result result() {
    return result;
  }

  /**
   * The sentence to show for a finished job, or {@code null} while it is still running or was
   * cancelled.
   *
   * @param named whether the schematic's name belongs in the sentence.
   */
  public Component outcomeMessage(boolean named) {
    String key =
        switch (phase) {
          case DONE ->
              result.partial()
                  ? "buildprint.manage.auto_place.done_partial"
                  : "buildprint.manage.auto_place.done";
          case UNCHANGED -> "buildprint.manage.auto_place.unchanged";
          // When the best failed attempt had some blocks built, the message says "too few";
          // otherwise it says "nothing found".
          case FAILED ->
              AutoAlign.tooFewBuilt(nearMiss) && nearMiss.built() > 0
                  ? "buildprint.manage.auto_place.too_few"
                  : "buildprint.manage.auto_place.none";
          default -> null;
        };
    if (key == null) {
      return null;
    }
    if (named) {
      key += "_named";
    }
    List<Object> args = new ArrayList<>(3);
    if (named) {
      args.add(displayName);
    }
    // The result is null on FAILED, so a failure message gets no percent argument.
    if (result != null) {
      args.add(result.percent());
    }
    if (phase == Phase.DONE && result.partial()) {
      args.add(result.coveragePercent());
    }
    // The check is startsWith because the key may carry the "_named" suffix.
    if (key.startsWith("buildprint.manage.auto_place.too_few")) {
      args.add(nearMiss.built());
    }
    return Component.translatable(key, args.toArray());
  }

  /** Whether the outcome is a good one: a placement found, or the current one confirmed. */
  public boolean outcomeGood() {
    return phase == Phase.DONE || phase == Phase.UNCHANGED;
  }

  /** Stop at the next tick boundary. No-op once finished. */
  public void cancel() {
    // This only flips the phase. A future in flight is left to run, and its value is never taken.
    if (!phase.finished()) {
      phase = Phase.CANCELLED;
    }
  }

  /**
   * Claims the job's outcome for announcing, so the message goes out exactly once however many
   * places happen to ask.
   */
  public boolean claimOutcome() {
    return outcomeClaimed.compareAndSet(false, true);
  }

  /**
   * Advances the job. Called on the client tick thread.
   *
   * @return true to keep ticking, false once the job has stopped.
   */
  boolean tick(net.minecraft.client.Minecraft mc) {
    if (phase.finished()) {
      return false;
    }
    if (mc.level == null || mc.player == null) {
      // Leaving the world throws the scan away.
      phase = Phase.FAILED;
      return false;
    }
    switch (phase) {
      case ANALYSING -> analysing();
      case SCANNING -> scanning(mc.level);
      case MATCHING -> matching();
      case CHECKING -> checking(mc.level);
      default -> {}
    }
    return !phase.finished();
  }

  private void analysing() {
    if (pending == null) {
      progress = 0f;
      // The pass and the barred set are captured before submitting, so the worker never reads
      // fields that the tick thread changes.
      AutoAlign.Pass forPass = pass;
      Set<String> tried = Set.copyOf(barren);
      pending =
          CompletableFuture.supplyAsync(
              () -> {
                // The anchor counts are computed once per job on the first plan, then reused by
                // later passes and re-plans. The single worker thread runs these tasks one after
                // another.
                if (counts == null) {
                  counts = AutoAlign.countIds(schematic);
                }
                return AutoAlign.plan(schematic, counts, forPass, tried);
              },
              AutoAlignService.worker());
      return;
    }
    if (!pending.isDone()) {
      return;
    }
    plan = (AutoAlign.Plan) take();
    if (plan == null || plan.isEmpty()) {
      // Nothing this pass could work with: try the next pass.
      nextPassOrFail();
      return;
    }
    beginScan();
  }

  private void beginScan() {
    int radius = AutoAlign.searchRadiusChunks(schematic);
    // Shifting by 4 gives the chunk coordinate and rounds down for negatives: 17 gives 1 and -1
    // gives -1.
    int cx0 = centre.getX() >> 4;
    int cz0 = centre.getZ() >> 4;
    List<long[]> queue = new ArrayList<>();
    // A square of (2r+1)^2 chunks; a radius of 3 gives 49.
    for (int cx = cx0 - radius; cx <= cx0 + radius; cx++) {
      for (int cz = cz0 - radius; cz <= cz0 + radius; cz++) {
        queue.add(new long[] {cx, cz});
      }
    }
    // Nearest first.
    queue.sort(
        Comparator.comparingLong(
            c -> {
              long dx = c[0] - cx0;
              long dz = c[1] - cz0;
              // Squared distance, used only for ordering. The chunk offsets are longs.
              return dx * dx + dz * dz;
            }));
    chunks = queue;
    nextChunk = 0;
    chunksTotal = queue.size();
    chunksDone = 0;
    missed = new ArrayList<>();
    retried = false;
    hits = new AutoAlign.WorldHits(plan.ids().size());
    phase = Phase.SCANNING;
    progress = SCAN_START;
  }

  private void scanning(Level level) {
    long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
    // The deadline is checked after each scan, so every tick handles at least one chunk.
    while (nextChunk < chunks.size()) {
      long[] c = chunks.get(nextChunk++);
      chunksDone++;
      if (!AutoAlign.scanChunk(level, (int) c[0], (int) c[1], plan, hits)) {
        // Not scanned this time. Keep it for a second pass once the rest is done.
        missed.add(c);
      }
      if (System.nanoTime() >= deadline) {
        break;
      }
    }
    // For example, 10 of 40 chunks done gives 0.15 + 0.6 * 0.25 = 0.30.
    progress = SCAN_START + (MATCH_START - SCAN_START) * chunksDone / Math.max(1, chunksTotal);
    if (nextChunk < chunks.size()) {
      return;
    }

    // One retry over the chunks that were missed; after that, the rest stays a miss.
    if (retryMissedChunks()) {
      return;
    }
    chunks = null;
    missed = null;

    // Nothing matched at all: bar those anchors and re-plan, while re-plans remain.
    if (hits.count() == 0 && replanOnBarrenAnchors()) {
      return;
    }
    if (hits.count() == 0) {
      nextPassOrFail();
      return;
    }
    phase = Phase.MATCHING;
    progress = MATCH_START;
  }

  /** Re-scans the chunks that were missed; true if there were any worth a second try. */
  private boolean retryMissedChunks() {
    // Only one retry per scan. Chunks that miss again are dropped.
    if (retried || missed.isEmpty()) {
      return false;
    }
    retried = true;
    chunks = missed;
    nextChunk = 0;
    missed = new ArrayList<>();
    // The total grows by the retried count, so the bar does not reach MATCH_START until the retry
    // finishes.
    chunksTotal += chunks.size();
    return true;
  }

  /**
   * Anchors the world turned out not to hold are barred and the plan is made again without them.
   * True if another re-plan was allowed.
   */
  private boolean replanOnBarrenAnchors() {
    if (replans >= MAX_REPLANS) {
      return false;
    }
    replans++;
    // No anchor of this plan matched, so all of them are barred. The barred set is never cleared
    // for the job.
    for (var id : plan.ids()) {
      barren.add(id.id());
    }
    plan = null;
    // pending was already cleared by take(), so analysing() submits a fresh plan.
    phase = Phase.ANALYSING;
    return true;
  }

  private void matching() {
    if (pending == null) {
      // Copied out before the worker touches them: the scan state is torn down once it is over.
      List<long[]> worldHits = hits.toArrays();
      List<long[]> anchors = plan.anchors();
      List<AlignmentVote.Orientation> orientations = plan.orientations();
      int width = schematic.width();
      int length = schematic.length();
      pending =
          CompletableFuture.supplyAsync(
              () ->
                  AlignmentVote.run(
                      width,
                      length,
                      orientations,
                      anchors,
                      worldHits,
                      AutoAlign.maxPairsPerId(),
                      AutoAlign.maxCandidates()),
              AutoAlignService.worker());
      return;
    }
    if (!pending.isDone()) {
      return;
    }
    @SuppressWarnings("unchecked")
    List<AlignmentVote.Candidate> voted = (List<AlignmentVote.Candidate>) take();
    hits = null; // release the hit lists -- nothing reads them again.
    if (voted == null || voted.isEmpty()) {
      nextPassOrFail();
      return;
    }
    candidates = voted;
    candidatesDone = 0;
    best = null;
    phase = Phase.CHECKING;
    progress = CHECK_START;
  }

  private void checking(Level level) {
    long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
    // The baseline is scored once per job, using the plan of the first pass that reaches CHECKING.
    // Later passes keep it.
    if (!baselineDone) {
      baselineDone = true;
      baseline = AutoAlign.scoreCurrent(schematic, level, current, plan, nearby);
    }
    // At least one candidate is scored per tick, whatever the budget.
    while (candidatesDone < candidates.size()) {
      AutoAlign.Result r =
          AutoAlign.judge(schematic, level, candidates.get(candidatesDone++), plan, nearby);
      if (r != null && AutoAlign.better(r, best)) {
        best = r;
      }
      if (System.nanoTime() >= deadline) {
        break;
      }
    }
    progress = CHECK_START + (1f - CHECK_START) * candidatesDone / Math.max(1, candidates.size());
    if (candidatesDone < candidates.size()) {
      return;
    }

    // nearMiss is never reset, so it keeps the best failure across all passes.
    if (!AutoAlign.isConfident(best)) {
      // Keep the failure with the most built blocks so the outcome message can tell "too few
      // built" from "nothing found".
      if (best != null && (nearMiss == null || best.built() > nearMiss.built())) {
        nearMiss = best;
      }
      nextPassOrFail();
      return;
    }
    // The current placement wins ties. Only a candidate strictly better than a confident baseline
    // becomes DONE.
    if (AutoAlign.isConfident(baseline) && !AutoAlign.better(best, baseline)) {
      result = baseline;
      progress = 1f;
      phase = Phase.UNCHANGED;
      return;
    }
    result = best;
    progress = 1f;
    phase = Phase.DONE;
  }

  /**
   * Resets per-pass state. counts, barren, nearMiss and the baseline carry over; the re-plan count
   * starts again.
   */
  private void nextPassOrFail() {
    AutoAlign.Pass next = pass.next();
    if (next == null) {
      phase = Phase.FAILED;
      return;
    }
    pass = next;
    plan = null;
    hits = null;
    candidates = null;
    best = null;
    replans = 0;
    progress = 0f;
    phase = Phase.ANALYSING;
  }

  /**
   * Clears pending so the next stage submits a new task. A future that failed or was cancelled
   * throws a RuntimeException from getNow, which is read as null, the same as empty.
   */
  private Object take() {
    CompletableFuture<?> f = pending;
    pending = null;
    try {
      return f.getNow(null);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
