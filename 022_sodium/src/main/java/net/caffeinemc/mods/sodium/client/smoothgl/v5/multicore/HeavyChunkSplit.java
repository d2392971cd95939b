package net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore;

/**
 * SmoothGL Feature: Heavy Chunk Split
 * 
 * Splits chunk operations into stages that are processed one call at a time.
 * 
 * Key features:
 * - Staged processing of chunk operations (meshing, foliage, upload preparation)
 * - Per-stage task statistics
 */
public class HeavyChunkSplit {
    private static HeavyChunkSplit instance;
    
    // State management
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Chunk processing task
    public static class ChunkTask {
        final long chunkId;
        ProcessingStage currentStage;
        /**
         * Indexed by ProcessingStage ordinal and sized from values(), so each stage has exactly
         * one slot. A null runnable is skipped when its stage comes up.
         */
        final Runnable[] stageTasks;
        
        ChunkTask(long chunkId, Runnable meshingTask, 
                   Runnable foliageTask, Runnable uploadTask) {
            this.chunkId = chunkId;
            this.currentStage = ProcessingStage.MESHING;
            this.stageTasks = new Runnable[ProcessingStage.values().length];
            this.stageTasks[ProcessingStage.MESHING.ordinal()] = meshingTask;
            this.stageTasks[ProcessingStage.FOLIAGE_BUILD.ordinal()] = foliageTask;
            this.stageTasks[ProcessingStage.UPLOAD_PREP.ordinal()] = uploadTask;
        }
        
        void executeCurrentStage() {
            if (currentStage != null && stageTasks[currentStage.ordinal()] != null) {
                stageTasks[currentStage.ordinal()].run();
            }
        }
        
        /**
         * Stops at the last stage, so calling it at UPLOAD_PREP leaves the stage unchanged.
         */
        void advanceStage() {
            ProcessingStage[] stages = ProcessingStage.values();
            int currentIndex = currentStage.ordinal();
            if (currentIndex < stages.length - 1) {
                currentStage = stages[currentIndex + 1];
            }
        }
        
        boolean isComplete() {
            // Complete means the task has reached UPLOAD_PREP. processStage checks this only after
            // running the stage, so the upload runnable still runs before true is returned.
            return currentStage == ProcessingStage.UPLOAD_PREP;
        }
        
        ProcessingStage getCurrentStage() {
            return currentStage;
        }
    }
    
    // Processing stages for chunk operations
    public enum ProcessingStage {
        /**
         * Declaration order is execution order, since advanceStage steps through ordinals.
         */
        MESHING,        // Core geometry generation
        FOLIAGE_BUILD,  // Foliage rendering preparation
        UPLOAD_PREP     // GPU upload preparation
    }
    
    // Performance tracking
    private long totalTasks = 0;
    private long completedTasks = 0;
    private long meshingTasks = 0;
    private long foliageTasks = 0;
    private long uploadTasks = 0;
    
    /**
     * Get the singleton instance of HeavyChunkSplit
     */
    public static HeavyChunkSplit getInstance() {
        if (instance == null) {
            instance = new HeavyChunkSplit();
        }
        return instance;
    }
    
    /**
     * Enable Heavy Chunk Split
     */
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Heavy Chunk Split enabled");
        }
    }
    
    /**
     * Disable Heavy Chunk Split
     */
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Heavy Chunk Split disabled");
        }
    }
    
    /**
     * Create a new chunk processing task
     */
    public ChunkTask createTask(long chunkId, Runnable meshingTask, 
                               Runnable foliageTask, Runnable uploadTask) {
        // Counted at creation, even while disabled, so the stage ratios divide stage runs by
        // created tasks.
        totalTasks++;
        return new ChunkTask(chunkId, meshingTask, foliageTask, uploadTask);
    }
    
    /**
     * Process a single stage of a chunk task
     * Returns true if the task is complete, false otherwise
     */
    public boolean processStage(ChunkTask task) {
        // A disabled call or a null task returns false without touching the stage, so the task
        // resumes where it was once enabled again.
        if (!enabled || task == null) return false;
        
        // Track task start
        switch (task.getCurrentStage()) {
            case MESHING:
                meshingTasks++;
                break;
            case FOLIAGE_BUILD:
                foliageTasks++;
                break;
            case UPLOAD_PREP:
                uploadTasks++;
                break;
        }
        
        // Execute current stage
        task.executeCurrentStage();
        
        // Check if task is complete
        if (task.isComplete()) {
            completedTasks++;
            return true;
        }
        
        // Advance to next stage
        task.advanceStage();
        return false;
    }
    
    /**
     * Get meshing task ratio
     */
    public float getMeshingRatio() {
        if (totalTasks == 0) return 0.0f;
        return (float) meshingTasks / totalTasks;
    }
    
    /**
     * Get foliage task ratio
     */
    public float getFoliageRatio() {
        if (totalTasks == 0) return 0.0f;
        return (float) foliageTasks / totalTasks;
    }
    
    /**
     * Get upload task ratio
     */
    public float getUploadRatio() {
        if (totalTasks == 0) return 0.0f;
        return (float) uploadTasks / totalTasks;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalTasks = 0;
        completedTasks = 0;
        meshingTasks = 0;
        foliageTasks = 0;
        uploadTasks = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        float meshingRatio = getMeshingRatio() * 100.0f;
        float foliageRatio = getFoliageRatio() * 100.0f;
        float uploadRatio = getUploadRatio() * 100.0f;
        log(String.format("Stats: total=%d, completed=%d, meshing=%.1f%%, foliage=%.1f%%, upload=%.1f%%",
              totalTasks, completedTasks, meshingRatio, foliageRatio, uploadRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Heavy Chunk Split] " + message);
    }
}
