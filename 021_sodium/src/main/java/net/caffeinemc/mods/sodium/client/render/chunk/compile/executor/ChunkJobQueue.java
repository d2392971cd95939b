package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;

/**
 * A per-worker work-stealing job queue with priority tiers.
 *
 * Each worker owns a {@link WorkerDeque}. Jobs are pushed to and popped from the
 * LIFO end of a deque. When a worker runs out of own work, it randomly picks
 * two other worker deques and steals a single job from whichever one currently
 * has more queued work ("power of two random choices").
 *
 * Each deque keeps four priority tiers. The owner always pops the highest
 * priority non-empty tier regardless of how long any candidate job has been
 * waiting, so low-priority jobs can starve. Work stealing takes jobs in
 * FIFO order (oldest job first).
 */
class ChunkJobQueue {
    /**
     * Declaration order is the priority order: tier arrays are indexed by ordinal, and stealRemote
     * assumes CRITICAL is ordinal 0.
     */
    private enum Tier { CRITICAL, IMPORTANT, BACKGROUND, DEFERRED }

    private static final int TIER_COUNT = Tier.values().length;

    private static final int STEAL_ATTEMPTS = 4;


    private static final long PARK_MIN_NS = 100_000L;
    private static final long PARK_MAX_NS = 10_000_000L;

    private static final long PARK_BACKOFF_FACTOR = 2L;

    private final WorkerDeque[] workers;

    private final LongAdder jobEffortSum = new LongAdder();
    private final LongAdder jobCount = new LongAdder();
    private final AtomicBoolean isRunning = new AtomicBoolean(true);

    private final LongAdder submitted = new LongAdder();

    private final LongAdder executed = new LongAdder();
    private final LongAdder steals = new LongAdder();

    private final LongAdder parks = new LongAdder();

    ChunkJobQueue(int workerCount) {
        // Zero workers would leave nothing to push to, and nextInt(0) would throw.
        Validate.isTrue(workerCount > 0, "Worker count must be positive");
        this.workers = new WorkerDeque[workerCount];
        for (int i = 0; i < workerCount; i++) {
            this.workers[i] = new WorkerDeque();
        }
    }

    public boolean isRunning() {
        return this.isRunning.get();
    }

    public void add(ChunkJob job, boolean important) {
        // Validate.isTrue throws IllegalArgumentException once shutdown has begun.
        Validate.isTrue(this.isRunning(), "Queue is no longer running");

        Tier tier = classify(job, important);
        int target = this.pickTarget(localityKey(job));
        this.workers[target].push(job, tier);

        // Counters are updated after the push, so a worker can take the job first and size() may
        // briefly read low or negative.
        this.jobEffortSum.add(job.getEffort());
        this.jobCount.increment();
        this.submitted.increment();
    }

    @Nullable
    public ChunkJob waitForNextJob(int workerId) throws InterruptedException {
        if (!this.isRunning()) {
            return null;
        }

        WorkerDeque own = this.workers[workerId];

        // Re-checked after every park, which is how shutdown ends the loop.
        while (this.isRunning()) {
            // Prefer this worker's own deque.
            ChunkJob job = own.popLocal();
            if (job != null) {
                own.resetParkBackoff();
                this.onJobTaken(job);
                return job;
            }

            // Own deque is empty. Try to steal from a random peer deque.
            job = this.trySteal(workerId);
            if (job != null) {
                own.resetParkBackoff();
                this.steals.increment();
                this.onJobTaken(job);
                return job;
            }

            this.parks.increment();
            own.awaitWorkAdaptive();
        }

        return null;
    }

    @Nullable
    public ChunkJob waitForNextJob() throws InterruptedException {
        // A caller without its own deque uses a random one as its local deque.
        return this.waitForNextJob(ThreadLocalRandom.current().nextInt(this.workers.length));
    }

    public boolean stealJob(ChunkJob job) {
        for (WorkerDeque worker : this.workers) {
            if (worker.remove(job)) {
                // Adjusted here because WorkerDeque.remove leaves the shared counters alone.
                this.jobEffortSum.add(-job.getEffort());
                this.jobCount.decrement();
                return true;
            }
        }
        return false;
    }

    public Collection<ChunkJob> shutdown() {
        ArrayDeque<ChunkJob> list = new ArrayDeque<>();
        // Cleared before draining so add() rejects new jobs and woken workers leave their loop.
        this.isRunning.set(false);

        for (WorkerDeque worker : this.workers) {
            worker.drainTo(list);
            // Wakes parked workers so they see isRunning is false and return null instead of
            // waiting out their park time.
            worker.signalWork();
        }

        for (ChunkJob job : list) {
            this.jobEffortSum.add(-job.getEffort());
            this.jobCount.decrement();
        }

        this.jobEffortSum.reset();
        this.jobCount.reset();

        return list;
    }

    public int size() {
        // LongAdder.sum is not an atomic snapshot under concurrent updates; the cast to int
        // truncates.
        return (int) this.jobCount.sum();
    }

    public int getEffortSum() {
        return (int) this.jobEffortSum.sum();
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    public long getSubmittedCount() {
        return this.submitted.sum();
    }

    public long getExecutedCount() {
        return this.executed.sum();
    }

    public long getStealCount() {
        return this.steals.sum();
    }

    public long getParkCount() {
        return this.parks.sum();
    }

    public double getStealRatio() {
        long count = this.executed.sum();
        // Returns 0 before any job is taken, avoiding division by zero.
        return count == 0 ? 0.0 : (double) this.steals.sum() / count;
    }

    public double getParkRatio() {
        long count = this.executed.sum();
        return count == 0 ? 0.0 : (double) this.parks.sum() / count;
    }

    private void onJobTaken(ChunkJob job) {
        this.executed.increment();
    }

    @Nullable
    private ChunkJob trySteal(int workerId) {
        // Required before the self-skip below, since with one worker (0 + 1) % 1 would pick this
        // worker again.
        if (this.workers.length == 1) {
            return null;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < STEAL_ATTEMPTS; attempt++) {
            int candidateA = random.nextInt(this.workers.length);
            int candidateB = random.nextInt(this.workers.length);

            // Moving to the next index skips this worker; with two workers both candidates become
            // the other one, and the two candidates may be equal.
            if (candidateA == workerId) {
                candidateA = (candidateA + 1) % this.workers.length;
            }
            if (candidateB == workerId) {
                candidateB = (candidateB + 1) % this.workers.length;
            }

            // approxSize is read without the lock, so this choice is only a heuristic; ties go to
            // candidate A.
            int victim = this.workers[candidateA].approxSize() >= this.workers[candidateB].approxSize()
                    ? candidateA : candidateB;

            ChunkJob stolen = this.workers[victim].stealRemote();
            if (stolen != null) {
                return stolen;
            }
        }

        return null;
    }

    private int pickTarget(long localityKey) {
        if (this.workers.length == 1) {
            return 0;
        }

        // Folds the 64-bit key into an int by XORing its halves, then floorMod keeps the index in
        // range even when the folded value is negative, e.g. -5 with 4 workers gives 3.
        int preferred = Math.floorMod((int) (localityKey ^ (localityKey >>> 32)), this.workers.length);
        int alternate = ThreadLocalRandom.current().nextInt(this.workers.length);

        // Uses the less loaded of the locality worker and a random one; ties keep the locality
        // worker.
        return this.workers[preferred].approxSize() <= this.workers[alternate].approxSize()
                ? preferred : alternate;
    }

    private static Tier classify(ChunkJob job, boolean important) {
        ChunkBuilderTask<?> task = taskOf(job);

        if (task instanceof ChunkBuilderMeshingTask) {
            RenderSection section = task.getRenderSection();

            if (important) {
                return section.getLastVisibleFrame() >= 0 ? Tier.CRITICAL : Tier.IMPORTANT;
            }

            // !important
            if (section.isMeshCacheStable()) {
                // Checked before visibility, so a section with a stable mesh cache is deferred
                // even if it has visible frames.
                return Tier.DEFERRED;
            }

            if (section.getVisibleFrameCount() > 0) {
                return Tier.IMPORTANT;
            }
            return Tier.BACKGROUND;
        }


        // Non-meshing jobs and jobs that are not ChunkJobTyped land here.
        return important ? Tier.IMPORTANT : Tier.BACKGROUND;
    }

    private static long localityKey(ChunkJob job) {
        ChunkBuilderTask<?> task = taskOf(job);
        // All untyped jobs share key 0 and so the same preferred worker.
        if (task == null) {
            return 0L;
        }
        RenderSection section = task.getRenderSection();

        // Arithmetic shifts floor negative coordinates, so chunk X -8..-1 all give region -1 and
        // 0..7 give region 0; a region spans 8 x 4 x 8 sections.
        long regionX = section.getChunkX() >> 3;
        long regionY = section.getChunkY() >> 2;
        long regionZ = section.getChunkZ() >> 3;
        // Multiplication binds tighter than XOR, so this is (x*a) ^ (y*b) ^ (z*c); sections in the
        // same region always map to the same preferred worker.
        return regionX * 1_000_003L ^ regionY * 2_000_029L ^ regionZ * 3_000_077L;
    }

    @Nullable
    private static ChunkBuilderTask<?> taskOf(ChunkJob job) {
        if (job instanceof ChunkJobTyped<?, ?> typed) {
            return typed.getTask();
        }
        return null;
    }

    /**
     * One deque per worker. Pushes and local pops use the LIFO (head) end of
     * each tier's queue; remote thieves steal from the FIFO (tail) end. The
     * critical tier can always be stolen from, other tiers only while they hold
     * at least 2 jobs. All access is done under a single per-deque lock via
     * {@link #push}, {@link #popLocal}, and {@link #stealRemote}.
     */
    private final class WorkerDeque {
        // Padding around the hot fields.
        private long p00;
        /**
         * Sixteen longs on each side give 128 bytes of padding; these fields are never read.
         */
        private long p01;
        private long p02;
        private long p03;
        private long p04;
        private long p05;
        private long p06;
        private long p07;
        private long p08;
        private long p09;
        private long p10;
        private long p11;
        private long p12;
        private long p13;
        private long p14;
        private long p15;
        private final ArrayDeque<ChunkJob>[] tiers;
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition hasWork = this.lock.newCondition();
        /**
         * Approximate total queued jobs, for cheap "victim selection only" reads
         * that deliberately race with pushes/pops. Correctness of stealing still
         * comes from actually holding the lock in {@link #stealRemote}.
         */
        private volatile int approxSize = 0;
        /** How long the owner's next {@link WorkerDeque#awaitWorkAdaptive()}
         * call will park for. Grows while blocked with nothing to do, resets the
         * moment new work arrives (push signal or a successful local pop/steal).
         */
        private long currentParkNanos = PARK_MIN_NS;
        private long p16;
        private long p17;
        private long p18;
        private long p19;
        private long p20;
        private long p21;
        private long p22;
        private long p23;
        private long p24;
        private long p25;
        private long p26;
        private long p27;
        private long p28;
        private long p29;
        private long p30;
        private long p31;

        WorkerDeque() {
            // Generic array creation is unchecked; each slot holds one tier, indexed by ordinal.
            this.tiers = new ArrayDeque[TIER_COUNT];
            for (int i = 0; i < TIER_COUNT; i++) {
                this.tiers[i] = new ArrayDeque<>(32);
            }
        }

        void push(ChunkJob job, Tier tier) {
            this.lock.lock();
            try {
                this.tiers[tier.ordinal()].addFirst(job);
                this.approxSize++;
                this.currentParkNanos = PARK_MIN_NS;
                // Wakes a single waiter; waitForNextJob only parks on the worker's own deque.
                this.hasWork.signal();
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * Local pop: LIFO within a tier, strictly preferring the highest
         * priority non-empty tier. Runs under the lock.
         */
        @Nullable
        ChunkJob popLocal() {
            this.lock.lock();
            try {
                for (int tier = 0; tier < TIER_COUNT; tier++) {
                    ChunkJob job = this.tiers[tier].pollFirst();
                    if (job != null) {
                        this.approxSize--;
                        // The counters drop when a job is taken, not when it finishes.
                        jobEffortSum.add(-job.getEffort());
                        jobCount.decrement();
                        return job;
                    }
                }
                return null;
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * Remote steal: take the oldest job from the critical tier if any,
         * otherwise from the highest priority tier that holds at least 2 jobs.
         * Gives up immediately if the lock is held.
         */
        @Nullable
        ChunkJob stealRemote() {
            // A contended deque counts as a failed attempt instead of blocking the thief behind
            // its owner.
            if (!this.lock.tryLock()) {
                return null;
            }
            try {
                ChunkJob critical = this.tiers[Tier.CRITICAL.ordinal()].pollLast();
                if (critical != null) {
                    this.approxSize--;
                    jobEffortSum.add(-critical.getEffort());
                    jobCount.decrement();
                    return critical;
                }

                for (int tier = 1; tier < TIER_COUNT; tier++) {
                    ArrayDeque<ChunkJob> queue = this.tiers[tier];
                    // A thief never takes the last job of a non-critical tier, so that job stays
                    // with the owner.
                    if (queue.size() < 2) {
                        continue;
                    }
                    // Push uses addFirst, so pollLast yields the oldest job in the tier.
                    ChunkJob job = queue.pollLast();
                    if (job != null) {
                        this.approxSize--;
                        jobEffortSum.add(-job.getEffort());
                        jobCount.decrement();
                        return job;
                    }
                }
                return null;
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * Does not touch jobEffortSum or jobCount; stealJob adjusts them. Removes only the first
         * equal job found.
         */
        boolean remove(ChunkJob target) {
            this.lock.lock();
            try {
                for (ArrayDeque<ChunkJob> queue : this.tiers) {
                    if (queue.remove(target)) {
                        this.approxSize--;
                        return true;
                    }
                }
                return false;
            } finally {
                this.lock.unlock();
            }
        }

        void drainTo(Collection<ChunkJob> out) {
            this.lock.lock();
            try {
                for (ArrayDeque<ChunkJob> queue : this.tiers) {
                    ChunkJob job;
                    while ((job = queue.pollFirst()) != null) {
                        out.add(job);
                    }
                }
                this.approxSize = 0;
            } finally {
                this.lock.unlock();
            }
        }

        int approxSize() {
            return this.approxSize;
        }

        public void awaitWork(long nanos) throws InterruptedException {
            this.lock.lock();
            try {
                this.hasWork.awaitNanos(nanos);
            } finally {
                this.lock.unlock();
            }
        }

        void resetParkBackoff() {
            this.currentParkNanos = PARK_MIN_NS;
        }

        void awaitWorkAdaptive() throws InterruptedException {
            this.lock.lock();
            try {
                // May return early on a signal or spuriously; the caller's loop re-checks both
                // sources of work.
                this.hasWork.awaitNanos(this.currentParkNanos);
            } finally {
                this.lock.unlock();
            }

            // Grows after every park, including one ended by a signal: 100 µs, 200, 400, 800,
            // 1600, 3200, 6400, then capped at 10 ms.
            this.currentParkNanos = Math.min(this.currentParkNanos * PARK_BACKOFF_FACTOR, PARK_MAX_NS);
        }

        void signalWork() {
            this.lock.lock();
            try {
                this.hasWork.signalAll();
            } finally {
                this.lock.unlock();
            }
        }
    }
}
