package net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SmoothGL Feature: Simple Worker Pool
 * 
 * A basic worker pool implementation for background task processing.
 * 
 * Key features:
 * - Simple thread pool for background tasks
 * - Queued and active task counting
 */
public class SimpleWorkerPool {
    private static SimpleWorkerPool instance;
    
    // State management
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Thread pool management
    private ExecutorService workerPool;
    /**
     * Reported as 4 until enable recomputes it.
     */
    private int workerCount = 4; // Default worker count
    private AtomicInteger queuedTasks = new AtomicInteger(0);
    private AtomicInteger activeTasks = new AtomicInteger(0);
    
    // Performance tracking
    private long totalTasks = 0;
    private long completedTasks = 0;
    
    /**
     * Get the singleton instance of SimpleWorkerPool
     */
    public static SimpleWorkerPool getInstance() {
        if (instance == null) {
            instance = new SimpleWorkerPool();
        }
        return instance;
    }
    
    /**
     * Enable Simple Worker Pool
     */
    public void enable() {
        this.enabled = true;
        // Uses half the available processors, with a minimum of 2: 8 processors give 4, and 2 or 3
        // give 2.
        this.workerCount = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        // A new fixed pool is built on every enable call, sized from workerCount above.
        this.workerPool = Executors.newFixedThreadPool(workerCount);
        
        if (debugMode) {
            log("Simple Worker Pool enabled (workers=" + workerCount + ")");
        }
    }
    
    /**
     * Disable Simple Worker Pool
     */
    public void disable() {
        this.enabled = false;
        
        if (workerPool != null) {
            // shutdown lets already submitted tasks finish. New submissions are blocked by the
            // enabled flag, not by the pool.
            workerPool.shutdown();
        }
        
        if (debugMode) {
            log("Simple Worker Pool disabled");
        }
    }
    
    /**
     * Submit a task to the worker pool
     */
    public void submitTask(Runnable task) {
        if (!enabled || workerPool == null) return;
        
        // Counts tasks submitted and not yet finished, including running ones. It drops together
        // with activeTasks in the finally block, so it always includes every active task.
        queuedTasks.incrementAndGet();
        synchronized (this) { totalTasks++; }
        
        workerPool.submit(() -> {
            activeTasks.incrementAndGet();
            try {
                task.run();
                // Reached only on normal return. A task that throws still counts in totalTasks,
                // which lowers the completion ratio.
                synchronized (SimpleWorkerPool.this) { completedTasks++; }
            } finally {
                activeTasks.decrementAndGet();
                queuedTasks.decrementAndGet();
            }
        });
    }
    
    /**
     * Get current queued task count
     */
    public int getQueuedTasks() {
        return queuedTasks.get();
    }
    
    /**
     * Get current active task count
     */
    public int getActiveTasks() {
        return activeTasks.get();
    }
    
    /**
     * Get worker count
     */
    public int getWorkerCount() {
        return workerCount;
    }
    
    /**
     * Get completion ratio
     */
    public float getCompletionRatio() {
        if (totalTasks == 0) return 0.0f;
        return (float) completedTasks / totalTasks;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalTasks = 0;
        completedTasks = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float completionRatio = getCompletionRatio() * 100.0f;
        log(String.format("Stats: total=%d, completed=%d (%.1f%%), queued=%d, active=%d, workers=%d",
              totalTasks, completedTasks, completionRatio, getQueuedTasks(), getActiveTasks(), workerCount));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Simple Worker Pool] " + message);
    }
}
