package net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling;

import java.util.HashMap;
import java.util.Map;

/**
 * SmoothGL V5: Affinity-lite Scheduling
 *
 * Deterministic task→worker mapping to reduce cache thrashing and context switches
 *
 * Features:
 * - Deterministic worker assignment
 * - Cache-friendly task distribution
 */
public class AffinityLite {

    private static AffinityLite instance;

    // Scheduler state
    private boolean enabled = false;
    private boolean debugMode = false;

    // Task type enumeration
    public enum TaskType {
        FOLIAGE,      // Foliage/vegetation processing
        PARTICLES,    // Particle updates
        UPLOADS,      // GPU buffer uploads
        MESHING,      // Chunk meshing
        MISC         // Other tasks
    }

    // Deterministic worker assignments
    private Map<TaskType, Integer> workerAssignments = new HashMap<>();

    // Worker count (typically matches CPU cores)
    private int workerCount = 4;

    // Statistics
    private long totalTasks = 0;
    private long affinityHits = 0;
    private long affinityMisses = 0;

    /**
     * Lazily creates the shared instance; later calls return the same object.
     */
    public static AffinityLite getInstance() {
        if (instance == null) {
            instance = new AffinityLite();
        }
        return instance;
    }

    /**
     * Enable affinity-lite scheduling
     */
    public void enable() {
        this.enabled = true;
        // The map is rebuilt on every enable. put() overwrites existing keys, so repeated calls
        // leave the same five entries.
        initializeAssignments();
        if (debugMode) {
            log("Affinity-lite enabled");
        }
    }

    /**
     * Disable affinity-lite scheduling
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Affinity-lite disabled");
        }
    }

    /**
     * Initialize deterministic worker assignments
     */
    private void initializeAssignments() {
        // Foliage on worker 0
        workerAssignments.put(TaskType.FOLIAGE, 0);

        // Particles on worker 1
        workerAssignments.put(TaskType.PARTICLES, 1);

        // Buffer uploads on worker 2
        workerAssignments.put(TaskType.UPLOADS, 2);

        // Chunk meshing on worker 3
        workerAssignments.put(TaskType.MESHING, 3);

        // Misc tasks share worker 0
        workerAssignments.put(TaskType.MISC, 0);
    }

    /**
     * Get worker ID for task type
     *
     * @param type Task type
     * @return Worker ID
     */
    public int getWorkerForTask(TaskType type) {
        if (!enabled) {
            // Fallback to random assignment
            return (int) (Math.random() * workerCount);
        }

        totalTasks++;

        // All five TaskType values are mapped once enabled, so a miss only happens for a null
        // type. HashMap.get(null) returns null rather than throwing.
        Integer workerId = workerAssignments.get(type);
        if (workerId != null) {
            affinityHits++;
            return workerId;
        }

        affinityMisses++;
        return (int) (Math.random() * workerCount);
    }

    /**
     * Set worker count (should match CPU cores)
     */
    public void setWorkerCount(int count) {
        // The fixed worker IDs 0–3 do not depend on count; count only bounds the random fallback.
        this.workerCount = count;
        initializeAssignments();
    }

    /**
     * Get affinity hit ratio
     *
     * @return 0.0 - 1.0 (higher is better)
     */
    public float getAffinityHitRatio() {
        // Every counted task is either a hit or a miss, so once any task is counted the two ratios
        // sum to 1.
        if (totalTasks == 0) {
            return 0.0f;
        }
        return (float) affinityHits / totalTasks;
    }

    /**
     * Get affinity miss ratio
     *
     * @return 0.0 - 1.0 (lower is better)
     */
    public float getAffinityMissRatio() {
        if (totalTasks == 0) {
            return 0.0f;
        }
        return (float) affinityMisses / totalTasks;
    }

    /**
     * Reset statistics
     */
    public void resetStats() {
        // Assignments and the enabled flag are left unchanged.
        totalTasks = 0;
        affinityHits = 0;
        affinityMisses = 0;
    }

    /**
     * Log scheduler statistics
     */
    private void logStats() {
        float hitRatio = getAffinityHitRatio() * 100.0f;
        float missRatio = getAffinityMissRatio() * 100.0f;
        log(String.format("Stats: total=%d, hits=%.1f%%, misses=%.1f%%",
            totalTasks, hitRatio, missRatio));
    }

    /**
     * Log message with prefix
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Affinity-lite] " + message);
    }
}
