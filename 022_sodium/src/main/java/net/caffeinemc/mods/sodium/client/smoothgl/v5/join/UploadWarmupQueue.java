package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload Warmup Queue: Separates GPU upload queues by priority.
 * 
 * Maintains multiple upload queues:
 * - Critical: Spawn radius chunks (the only queue served during warmup)
 * - High: Immediate surroundings (served after critical)
 * - Normal: Rest of chunks (served after high)
 * - Low: Distant chunks (served last)
 */
public class UploadWarmupQueue {
    private static UploadWarmupQueue instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Upload priority.
     */
    public enum UploadPriority {
        CRITICAL,   // Spawn radius
        HIGH,       // Immediate surroundings
        NORMAL,     // Rest of chunks
        LOW         // Distant chunks
    }
    
    /**
     * Upload task.
     */
    public static class UploadTask {
        int chunkX, chunkZ;
        UploadPriority priority;
        long scheduledTime;
        
        UploadTask(int chunkX, int chunkZ, UploadPriority priority) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = priority;
            this.scheduledTime = System.currentTimeMillis();
        }
    }
    
    // Upload queues
    private List<UploadTask> criticalQueue = new ArrayList<>();
    private List<UploadTask> highQueue = new ArrayList<>();
    private List<UploadTask> normalQueue = new ArrayList<>();
    private List<UploadTask> lowQueue = new ArrayList<>();
    
    // Warmup phase
    private boolean inWarmupPhase = false;
    private long warmupStartTime = 0;
    /**
     * This is shorter than the 2000 ms visibility bootstrap and the 3000 ms join burst in this
     * package.
     */
    private static final long WARMUP_DURATION_MS = 500;
    
    /**
     * Get singleton instance.
     */
    public static UploadWarmupQueue getInstance() {
        if (instance == null) {
            instance = new UploadWarmupQueue();
        }
        return instance;
    }
    
    /**
     * Enable the Upload Warmup Queue.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Upload Warmup Queue enabled");
    }
    
    /**
     * Disable the Upload Warmup Queue.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Upload Warmup Queue disabled");
    }
    
    /**
     * Start warmup phase when world joins.
     */
    public void startWarmupPhase() {
        if (!enabled) return;
        inWarmupPhase = true;
        warmupStartTime = System.currentTimeMillis();
        if (debugMode) log("Warmup phase started");
    }
    
    /**
     * End warmup phase.
     */
    public void endWarmupPhase() {
        if (!enabled) return;
        inWarmupPhase = false;
        warmupStartTime = 0;
        if (debugMode) log("Warmup phase ended");
    }
    
    /**
     * Check if in warmup phase.
     */
    public boolean isInWarmupPhase() {
        if (!enabled || !inWarmupPhase) return false;
        
        long elapsed = System.currentTimeMillis() - warmupStartTime;
        // Warmup ends by time after 500 ms even without endWarmupPhase, and lower queues are then
        // served.
        return elapsed < WARMUP_DURATION_MS;
    }
    
    /**
     * Add upload task to appropriate queue.
     */
    public void addUploadTask(int chunkX, int chunkZ, UploadPriority priority) {
        // Tasks offered while disabled are dropped. Tasks queued before disabling stay and still
        // count in getPendingUploadCount.
        if (!enabled) return;
        
        UploadTask task = new UploadTask(chunkX, chunkZ, priority);
        
        // Each task goes to exactly one list. A null priority makes the switch throw
        // NullPointerException. The same chunk added twice is queued twice.
        switch (priority) {
            case CRITICAL:
                criticalQueue.add(task);
                break;
            case HIGH:
                highQueue.add(task);
                break;
            case NORMAL:
                normalQueue.add(task);
                break;
            case LOW:
                lowQueue.add(task);
                break;
        }
    }
    
    /**
     * Get next upload task from highest priority queue.
     */
    public UploadTask getNextUploadTask() {
        // While disabled, queued tasks are kept but never handed out.
        if (!enabled) return null;
        
        // During warmup, only process critical queue
        if (isInWarmupPhase()) {
            if (!criticalQueue.isEmpty()) {
                return criticalQueue.remove(0);
            }
            return null;
        }
        
        // After warmup, process in priority order
        if (!criticalQueue.isEmpty()) {
            return criticalQueue.remove(0);
        }
        if (!highQueue.isEmpty()) {
            return highQueue.remove(0);
        }
        if (!normalQueue.isEmpty()) {
            return normalQueue.remove(0);
        }
        if (!lowQueue.isEmpty()) {
            return lowQueue.remove(0);
        }
        
        return null;
    }
    
    /**
     * Get pending upload count.
     */
    public int getPendingUploadCount() {
        // This counts all four lists regardless of enabled state or warmup, so it can be nonzero
        // while getNextUploadTask returns null.
        return criticalQueue.size() + highQueue.size() + normalQueue.size() + lowQueue.size();
    }
    
    /**
     * Clear all queues.
     */
    public void clearQueues() {
        // Unlike adding and taking tasks, clearing works even when disabled.
        criticalQueue.clear();
        highQueue.clear();
        normalQueue.clear();
        lowQueue.clear();
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Upload Warmup Queue] " + message);
    }
}
