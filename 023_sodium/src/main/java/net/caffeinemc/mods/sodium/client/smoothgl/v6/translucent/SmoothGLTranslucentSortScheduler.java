/*
 * Rate-limits and orders translucent re-sort requests per render section. offerTrigger checks a
 * section's last sort frame and camera position against the current Mode. If it accepts, it pushes
 * the key into a min-heap ranked by distance and staleness, and drain then hands at most the
 * mode's budget of keys to a sink on each call. markSorted records when and from where a section
 * was sorted, and onFrameAdvance moves the frame counter those checks compare against. The mode is
 * set from outside, and the counters feed debug text and Stats.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.joml.Vector3dc;

public final class SmoothGLTranslucentSortScheduler {

    /**
     * Squared camera travel below which a section sorted before is not re-sorted; 0.25 means the
     * camera moved less than 0.5 units.
     */
    private static final double MIN_CAMERA_DELTA_SQ = 0.25;
    /**
     * Cosine threshold for the change in direction from camera to section center; a value above
     * 0.985 means the direction turned by less than about 10 degrees.
     */
    private static final double MIN_ANGLE_DELTA_COS = 0.985;

    /**
     * Each mode sets three things: how many requests drain releases per call, the distance beyond
     * which a small change of view direction is ignored, and the minimum number of frames between
     * sorts of one section.
     */
    public enum Mode {
        EMERGENCY(/*budget*/1, /*staleness*/64.0, /*minFrames*/8),
        SPIKE_PROTECTION(/*budget*/1, /*staleness*/32.0, /*minFrames*/5),
        NORMAL(/*budget*/2, /*staleness*/16.0, /*minFrames*/5),
        FAST_CAMERA(/*budget*/3, /*staleness*/8.0, /*minFrames*/2);

        public final int perFrameBudget;
        public final double stalenessRadius;
        public final int minFramesBetweenSorts;

        Mode(final int budget, final double staleness, final int minFrames) {
            this.perFrameBudget = budget;
            this.stalenessRadius = staleness;
            this.minFramesBetweenSorts = minFrames;
        }
    }

    /**
     * Per-section record. lastSortedFrame 0 is read as never sorted, so the camera tests are
     * skipped until markSorted stores a later frame. pendingTrigger marks that a queued entry is
     * still wanted.
     */
    private static final class SortState {
        int lastSortedFrame = 0;
        double cameraXAtSort;
        double cameraYAtSort;
        double cameraZAtSort;
        boolean pendingTrigger = false;
    }

    private final Long2ObjectOpenHashMap<SortState> states = new Long2ObjectOpenHashMap<>(2048);
    private final SortRequestQueue priorityQueue = new SortRequestQueue(256);

    /**
     * Read on every offer and drain, so a new mode takes effect on the next call.
     */
    private volatile Mode mode = Mode.NORMAL;
    private int currentFrame = 0;

    private final LongAdder triggersAccepted = new LongAdder();
    private final LongAdder triggersRejected = new LongAdder();
    private final LongAdder budgetDeferrals = new LongAdder();

    private static SmoothGLTranslucentSortScheduler instance;

    public static SmoothGLTranslucentSortScheduler getInstance() {
        var local = instance;
        if (local == null) {
            local = new SmoothGLTranslucentSortScheduler();
            instance = local;
        }
        return local;
    }

    private SmoothGLTranslucentSortScheduler() {
    }

    public void setMode(final Mode mode) {
        if (mode == null) throw new IllegalArgumentException("mode");
        this.mode = mode;
    }

    public Mode getMode() {
        return this.mode;
    }

    public boolean offerTrigger(final long sectionKey,
                                final double sectionCenterX,
                                final double sectionCenterY,
                                final double sectionCenterZ,
                                final Vector3dc camera,
                                final double squaredDistanceToCamera) {
        // States are created on the first offer or markSorted and live until forget or
        // invalidateAll.
        var state = this.states.get(sectionKey);
        if (state == null) {
            state = new SortState();
            this.states.put(sectionKey, state);
        }

        // Frame-gap test. A new state has lastSortedFrame 0, so a never-sorted section is also
        // rejected while currentFrame is below minFramesBetweenSorts, e.g. at frame 3 in NORMAL (3
        // < 5).
        if (this.currentFrame - state.lastSortedFrame < this.mode.minFramesBetweenSorts) {
            this.triggersRejected.increment();
            return false;
        }

        // Travel since the last sort; a never-sorted state compares against the origin, but the
        // tests below ignore the result in that case.
        final double dx = camera.x() - state.cameraXAtSort;
        final double dy = camera.y() - state.cameraYAtSort;
        final double dz = camera.z() - state.cameraZAtSort;
        final double cameraDeltaSq = dx * dx + dy * dy + dz * dz;

        if (cameraDeltaSq < MIN_CAMERA_DELTA_SQ && state.lastSortedFrame > 0) {
            this.triggersRejected.increment();
            return false;
        }

        // Direction test, only for sections sorted before. Example in NORMAL: a section is
        // rejected when the view direction changed by under about 10 degrees and its squared
        // distance exceeds 16*16 = 256. A section at distance 20 (400) waits, while one at 10
        // (100) is queued.
        if (cameraDeltaSq > 0.0 && state.lastSortedFrame > 0) {
            final double cosAngleDelta = cosineBetweenCameraVectors(
                state.cameraXAtSort, state.cameraYAtSort, state.cameraZAtSort,
                camera.x(), camera.y(), camera.z(),
                sectionCenterX, sectionCenterY, sectionCenterZ
            );
            if (cosAngleDelta > MIN_ANGLE_DELTA_COS
                    && squaredDistanceToCamera > this.mode.stalenessRadius * this.mode.stalenessRadius) {
                this.triggersRejected.increment();
                return false;
            }
        }

        // Lower numbers dequeue first. The same section may be queued again while an earlier entry
        // is still pending; drain releases only the first copy because it clears pendingTrigger.
        final int priority = computePriority(squaredDistanceToCamera, this.currentFrame - state.lastSortedFrame);
        this.priorityQueue.enqueue(priority, sectionKey);
        state.pendingTrigger = true;
        this.triggersAccepted.increment();
        return true;
    }

    /** @return number of sort requests dispatched this call */
    public int drain(final Consumer<Long> sortSink) {
        // Pops until the budget of requests is dispatched or the heap is empty. Entries whose
        // state was forgotten or already handled are dropped without counting against the budget.
        final int budget = this.mode.perFrameBudget;
        int dispatched = 0;
        while (!this.priorityQueue.isEmpty() && dispatched < budget) {
            final long key = this.priorityQueue.dequeue();
            final var state = this.states.get(key);
            if (state == null || !state.pendingTrigger) {
                continue;
            }
            state.pendingTrigger = false;
            sortSink.accept(key);
            dispatched++;
        }
        // Adds the number of entries left after this call, so the deferral total grows by the
        // whole backlog on every call.
        this.budgetDeferrals.add(this.priorityQueue.size());
        return dispatched;
    }

    /**
     * Same as the Consumer<Long> overload, but passes the key as a primitive long.
     */
    public int drain(final LongConsumer sortSink) {
        final int budget = this.mode.perFrameBudget;
        int dispatched = 0;
        while (!this.priorityQueue.isEmpty() && dispatched < budget) {
            final long key = this.priorityQueue.dequeue();
            final var state = this.states.get(key);
            if (state == null || !state.pendingTrigger) {
                continue;
            }
            state.pendingTrigger = false;
            sortSink.accept(key);
            dispatched++;
        }
        this.budgetDeferrals.add(this.priorityQueue.size());
        return dispatched;
    }

    public void addDebugStrings(final List<String> list) {
        final long accepted = this.triggersAccepted.sum();
        final long rejected = this.triggersRejected.sum();
        final long total = accepted + rejected;
        // Rejection share as a percentage, 0 when no trigger has been offered yet.
        final double ratio = total == 0 ? 0.0 : (rejected * 100.0 / total);
        list.add(String.format("V6.1 Sort: accepted=%d rejected=%d (%.1f%%) pending=%d mode=%s",
            accepted, rejected, ratio, this.priorityQueue.size(), this.mode));
    }

    /**
     * Records the frame and camera position that the distance and direction tests measure against.
     * Also cancels any pending request, so drain skips queued copies. Creates the state if the
     * section was never offered.
     */
    public void markSorted(final long sectionKey, final Vector3dc camera) {
        var state = this.states.get(sectionKey);
        if (state == null) {
            state = new SortState();
            this.states.put(sectionKey, state);
        }
        state.lastSortedFrame = this.currentFrame;
        state.cameraXAtSort = camera.x();
        state.cameraYAtSort = camera.y();
        state.cameraZAtSort = camera.z();
        state.pendingTrigger = false;
    }

    public void onFrameAdvance() {
        this.currentFrame++;
    }

    /**
     * Drops only the state. Queue entries for the key stay, and drain discards them because the
     * state lookup returns null.
     */
    public void forget(final long sectionKey) {
        this.states.remove(sectionKey);
    }

    /**
     * Resets states and queue but not the frame counter or the statistics counters.
     */
    public void invalidateAll() {
        this.states.clear();
        this.priorityQueue.clear();
    }

    public record Stats(long accepted, long rejected, long deferred, int pendingQueueSize, Mode mode) {
        /**
         * Fraction between 0 and 1, unlike the percentage shown by addDebugStrings.
         */
        public double rejectionRatio() {
            final long total = accepted + rejected;
            return total == 0 ? 0.0 : (double) rejected / total;
        }
    }

    public Stats snapshotStats() {
        return new Stats(
            this.triggersAccepted.sum(),
            this.triggersRejected.sum(),
            this.budgetDeferrals.sum(),
            this.priorityQueue.size(),
            this.mode
        );
    }

    /**
     * Squared distance capped at 1,000,000, minus 1000 per frame since the last sort, floored at
     * 0. Example: distance squared 2500 with 2 stale frames gives 500; with 3 stale frames it
     * gives 0, tying with other overdue sections.
     */
    private static int computePriority(final double distanceSq, final int stalenessFrames) {
        final int distancePenalty = (int) Math.min(distanceSq, 1_000_000.0);
        final long stalenessBonus = stalenessFrames * 1000L;
        final long priority = distancePenalty - stalenessBonus;
        return (int) Math.max(0L, priority);
    }

    /**
     * Cosine of the angle between the vectors from the old and the new camera position to the
     * section center. Returns 1.0, read as no change, when either camera is within about 3e-5 of
     * the center, which avoids dividing by zero.
     */
    private static double cosineBetweenCameraVectors(final double oX1, final double oY1, final double oZ1,
                                                      final double oX2, final double oY2, final double oZ2,
                                                      final double secX, final double secY, final double secZ) {
        final double aX = secX - oX1, aY = secY - oY1, aZ = secZ - oZ1;
        final double bX = secX - oX2, bY = secY - oY2, bZ = secZ - oZ2;
        final double aLen2 = aX * aX + aY * aY + aZ * aZ;
        final double bLen2 = bX * bX + bY * bY + bZ * bZ;
        if (aLen2 < 1.0e-9 || bLen2 < 1.0e-9) return 1.0;
        final double dot = aX * bX + aY * bY + aZ * bZ;
        return dot / Math.sqrt(aLen2 * bLen2);
    }
}
