package net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SmoothGL V5: Priority Job Categories
 *
 * Enforces per-frame budget for critical, normal, and background tasks
 *
 * Features:
 * - Three-tier priority system
 * - Per-frame budget enforcement
 */
public class JobCategories {

    private static JobCategories instance;

    // Scheduler state
    private boolean enabled = false;
    private boolean debugMode = false;

    // Job priority enumeration
    public enum JobPriority {
        CRITICAL,
        NORMAL,
        BACKGROUND
    }

    // Job counters
    private final AtomicInteger criticalJobs = new AtomicInteger(0);
    private final AtomicInteger normalJobs = new AtomicInteger(0);
    private final AtomicInteger backgroundJobs = new AtomicInteger(0);

    // Frame budgets
    private int maxCriticalPerFrame = 8;
    private int maxNormalPerFrame = 16;
    private int maxBackgroundPerFrame = 4;

    // Current frame tracking
    private int currentCritical = 0;
    private int currentNormal = 0;
    private int currentBackground = 0;

    // Statistics
    private long totalJobs = 0;
    private long criticalExecuted = 0;
    private long normalExecuted = 0;
    private long backgroundExecuted = 0;
    private long jobsSkipped = 0;

    public static JobCategories getInstance() {
        if (instance == null) {
            instance = new JobCategories();
        }
        return instance;
    }

    /**
     * Enable job categorization
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Job Categories enabled");
        }
    }

    /**
     * Disable job categorization
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Job Categories disabled");
        }
    }

    /**
     * Submit job for execution
     *
     * @param priority Job priority tier
     * @param task Task to execute
     * @return true if job was accepted, false if dropped
     */
    public boolean submitJob(JobPriority priority, Runnable task) {
        // While disabled, the task runs inline and is always accepted, with no counting. A null
        // task throws NullPointerException here.
        if (!enabled) {
            task.run();
            return true;
        }

        // Counted before the budget check, so skipped jobs are part of the denominator for every
        // ratio.
        totalJobs++;

        // A null priority makes this switch throw NullPointerException after totalJobs has already
        // been incremented.
        switch (priority) {
            case CRITICAL:
                // Each tier has its own quota. A full tier rejects the job instead of borrowing
                // from another tier. Counters advance before run(), so a task that throws still
                // uses its slot.
                if (currentCritical < maxCriticalPerFrame) {
                    // The atomic counters are lifetime totals; neither resetFrame() nor
                    // resetStats() clears them.
                    criticalJobs.incrementAndGet();
                    currentCritical++;
                    criticalExecuted++;
                    // The task runs on the submitting thread, so submitJob returns only after the
                    // task finishes.
                    task.run();
                    return true;
                }
                break;

            case NORMAL:
                if (currentNormal < maxNormalPerFrame) {
                    normalJobs.incrementAndGet();
                    currentNormal++;
                    normalExecuted++;
                    task.run();
                    return true;
                }
                break;

            case BACKGROUND:
                if (currentBackground < maxBackgroundPerFrame) {
                    backgroundJobs.incrementAndGet();
                    currentBackground++;
                    backgroundExecuted++;
                    task.run();
                    return true;
                }
                break;
        }

        // Rejected jobs are dropped, not queued; a caller that still needs the work must resubmit
        // it.
        jobsSkipped++;
        return false;
    }

    /**
     * Reset per-frame counters
     */
    public void resetFrame() {
        // Call this once per frame. Without it each tier stays at its cap and rejects everything.
        currentCritical = 0;
        currentNormal = 0;
        currentBackground = 0;
    }

    /**
     * Get critical job execution ratio
     *
     * @return 0.0 - 1.0
     */
    public float getCriticalRatio() {
        if (totalJobs == 0) {
            return 0.0f;
        }
        // Executed counts plus skips equal totalJobs. Example: 10 submitted, with 6 critical run,
        // 2 normal run and 2 skipped, gives 0.6, 0.2, 0.0 and a skip ratio of 0.2.
        return (float) criticalExecuted / totalJobs;
    }

    /**
     * Get normal job execution ratio
     *
     * @return 0.0 - 1.0
     */
    public float getNormalRatio() {
        if (totalJobs == 0) {
            return 0.0f;
        }
        return (float) normalExecuted / totalJobs;
    }

    /**
     * Get background job execution ratio
     *
     * @return 0.0 - 1.0
     */
    public float getBackgroundRatio() {
        if (totalJobs == 0) {
            return 0.0f;
        }
        return (float) backgroundExecuted / totalJobs;
    }

    /**
     * Get skip ratio
     *
     * @return 0.0 - 1.0 (lower is better)
     */
    public float getSkipRatio() {
        if (totalJobs == 0) {
            return 0.0f;
        }
        return (float) jobsSkipped / totalJobs;
    }

    /**
     * Set per-frame budget limits
     *
     * @param critical Critical jobs per frame
     * @param normal Normal jobs per frame
     * @param background Background jobs per frame
     */
    public void setBudgetLimits(int critical, int normal, int background) {
        // Not validated: 0 blocks a tier entirely. The new limits apply from the next submit, and
        // this frame's counts are kept.
        this.maxCriticalPerFrame = critical;
        this.maxNormalPerFrame = normal;
        this.maxBackgroundPerFrame = background;
    }

    /**
     * Reset statistics
     */
    public void resetStats() {
        // Per-frame counts and the atomic counters are left unchanged.
        totalJobs = 0;
        criticalExecuted = 0;
        normalExecuted = 0;
        backgroundExecuted = 0;
        jobsSkipped = 0;
    }

    /**
     * Log scheduler statistics
     */
    private void logStats() {
        float criticalRatio = getCriticalRatio() * 100.0f;
        float normalRatio = getNormalRatio() * 100.0f;
        float backgroundRatio = getBackgroundRatio() * 100.0f;
        float skipRatio = getSkipRatio() * 100.0f;

        log(String.format("Stats: total=%d, critical=%.1f%%, normal=%.1f%%, background=%.1f%%, skipped=%.1f%%",
            totalJobs, criticalRatio, normalRatio, backgroundRatio, skipRatio));
    }

    /**
     * Log message with prefix
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Job Categories] " + message);
    }
}
