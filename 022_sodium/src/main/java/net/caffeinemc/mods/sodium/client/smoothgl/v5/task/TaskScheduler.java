package net.caffeinemc.mods.sodium.client.smoothgl.v5.task;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicInteger;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.adaptive.AdaptivePerformanceLayer;

/**
 * Task scheduler - manages async work lanes.
 * 
 * Integrates with AdaptivePerformanceLayer for thread pool tuning.
 * 
 * Goal: Async processing with worker pool for background tasks.
 */
public class TaskScheduler {
    private static TaskScheduler instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Thread pool
    private ForkJoinPool pool;
    private int threadCount;
    
    // Task queues
    private AtomicInteger queuedTasks = new AtomicInteger(0);
    
    // Adaptive tuning
    private float currentFPS = 60.0f;
    private float taskLoadFactor = 1.0f;
    /**
     * Fetched once at construction; the thread count and load factor are read from it.
     */
    private AdaptivePerformanceLayer adaptiveLayer = AdaptivePerformanceLayer.getInstance();
    
    public static TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        // Initialize thread pool with adaptive count
        this.threadCount = adaptiveLayer.getMaxThreads();
        // The pool size is fixed at enable time, so a later change to the adaptive thread limit
        // only takes effect after enable runs again.
        this.pool = new ForkJoinPool(threadCount);
        
        if (debugMode) {
            log("Task Scheduler V5 enabled (threads=" + threadCount + ")");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (pool != null) {
            // shutdown lets already submitted tasks finish but accepts no new ones.
            pool.shutdown();
        }
        
        if (debugMode) {
            log("Task Scheduler V5 disabled");
        }
    }
    
    /**
     * Submit a task to the pool
     */
    public void submitTask(RecursiveAction task, TaskType type) {
        if (!enabled || pool == null) return;
        
        // Skip non-critical work when FPS is low OR in lag protection mode
        float adaptiveLoadFactor = adaptiveLayer.getTaskLoadFactor();
        
        // LIGHT tasks are never dropped here; only HEAVY ones are thinned out. The two random
        // filters multiply: at 40 FPS with a load factor of 0.8, roughly 0.7 × 0.8 = 56% of heavy
        // tasks get submitted.
        if (type == TaskType.HEAVY) {
            // Mostly skip heavy tasks during lag protection
            if (adaptiveLayer.isLagProtectionActive()) {
                // Lag protection takes precedence over the FPS checks, and about 30% of heavy
                // tasks pass it.
                if (Math.random() > 0.3) { // 70% chance to skip during lag protection
                    return;
                }
            } else if (currentFPS < 30.0f) {
                if (Math.random() > 0.5) { // 50% chance to skip
                    return;
                }
            } else if (currentFPS < 45.0f) {
                if (Math.random() > 0.7) { // 30% chance to skip
                    return;
                }
            }
            
            // Apply adaptive load factor
            if (Math.random() > adaptiveLoadFactor) {
                return;
            }
        }
        
        // Dropped tasks return without touching this counter. It counts submissions since the last
        // resetFrame.
        queuedTasks.incrementAndGet();
        pool.submit(task);
    }
    
    /**
     * Update FPS and adaptive load factors
     */
    public void updateFPS(float fps) {
        // currentFPS starts at 60, so no FPS-based skipping happens before the first call. An fps
        // of exactly 60 falls in the 0.85 branch; only values above 60 give 1.0.
        this.currentFPS = fps;
        
        // Adaptive task scaling based on FPS
        if (fps < 30.0f) {
            taskLoadFactor = 0.5f; // Half load when FPS low
        } else if (fps < 45.0f) {
            taskLoadFactor = 0.7f; // 70% load
        } else if (fps > 60.0f) {
            taskLoadFactor = 1.0f; // Full load when FPS high
        } else {
            taskLoadFactor = 0.85f; // 85% load
        }
    }
    
    /**
     * Submit a chunk subtask (heavy work)
     */
    public void submitChunkSubtask(long chunkId, RecursiveAction subtask) {
        submitTask(subtask, TaskType.HEAVY);
    }
    
    /**
     * Submit a light task (low priority)
     */
    public void submitLightTask(RecursiveAction task) {
        submitTask(task, TaskType.LIGHT);
    }
    
    /**
     * Get thread pool info
     */
    public int getThreadCount() {
        return threadCount;
    }
    
    public int getQueuedTaskCount() {
        return queuedTasks.get();
    }
    
    public int getActiveTaskCount() {
        return pool != null ? pool.getActiveThreadCount() : 0;
    }
    
    /**
     * Check if queue is healthy
     */
    public boolean isQueueHealthy() {
        return queuedTasks.get() < threadCount * 2;
    }
    
    /**
     * Reset task counters
     */
    public void resetFrame() {
        // Meant to be called once per frame; the queued counter restarts at zero.
        queuedTasks.set(0);
        
        // Log stats if debug mode
        if (debugMode && pool != null) {
            logStats();
        }
    }
    
    /**
     * Log scheduler stats
     */
    private void logStats() {
        log(String.format("Stats: threads=%d, queued=%d, active=%d, healthy=%s",
            threadCount, queuedTasks.get(), getActiveTaskCount(), isQueueHealthy()));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Task Scheduler] " + message);
    }
    
    public enum TaskType {
        HEAVY,  // Chunk subtasks
        LIGHT   // Low priority work
    }
}
