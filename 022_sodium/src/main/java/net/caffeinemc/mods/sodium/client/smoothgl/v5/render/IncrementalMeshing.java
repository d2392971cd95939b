package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

/**
 * SmoothGL V5 - Incremental Meshing
 * 
 * Staged meshing pipeline. Breaks meshing into multiple stages that can be
 * executed across frames.
 */
public class IncrementalMeshing {
    private static IncrementalMeshing instance;
    
    // Configuration
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Meshing stages
    public enum MeshStage {
        /**
         * The constant order must match stageTasks slots 0 to 3, because ordinal() indexes that
         * array. Reordering or adding a stage changes which runnable runs.
         */
        FACES,           // Build face list
        LIGHTING,        // Calculate lighting
        FINAL_GEOMETRY,  // Build final geometry
        UPLOAD_PREP      // Prepare for upload
    }
    
    // Staged meshing task
    public static class MeshingTask {
        final long chunkId;
        MeshStage currentStage;
        final Runnable[] stageTasks;
        
        MeshingTask(long chunkId, Runnable facesTask, Runnable lightingTask, 
                   Runnable geometryTask, Runnable uploadTask) {
            this.chunkId = chunkId;
            this.currentStage = MeshStage.FACES;
            // One slot per stage. A null runnable is skipped when its stage executes, but
            // processStage still advances past it.
            this.stageTasks = new Runnable[4];
            this.stageTasks[0] = facesTask;
            this.stageTasks[1] = lightingTask;
            this.stageTasks[2] = geometryTask;
            this.stageTasks[3] = uploadTask;
        }
        
        /**
         * Execute current stage
         */
        public void executeCurrentStage() {
            if (currentStage != null && stageTasks[currentStage.ordinal()] != null) {
                stageTasks[currentStage.ordinal()].run();
            }
        }
        
        /**
         * Advance to next stage
         */
        public void advanceStage() {
            MeshStage[] stages = MeshStage.values();
            int currentIndex = currentStage.ordinal();
            // At the last stage the task stays put, so repeated calls leave it on UPLOAD_PREP.
            if (currentIndex < stages.length - 1) {
                currentStage = stages[currentIndex + 1];
            }
        }
        
        /**
         * Check if the last stage has been reached
         */
        public boolean isComplete() {
            // This is true as soon as the task reaches UPLOAD_PREP, before that stage's runnable
            // has run.
            return currentStage == MeshStage.UPLOAD_PREP;
        }
        
        /**
         * Get current stage
         */
        public MeshStage getCurrentStage() {
            return currentStage;
        }
    }
    
    /**
     * Get singleton instance
     */
    public static IncrementalMeshing getInstance() {
        if (instance == null) {
            instance = new IncrementalMeshing();
        }
        return instance;
    }
    
    /**
     * Enable incremental meshing
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Incremental Meshing V5 enabled");
        }
    }
    
    /**
     * Disable incremental meshing
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Incremental Meshing V5 disabled");
        }
    }
    
    /**
     * Create meshing task
     */
    public MeshingTask createTask(long chunkId, Runnable facesTask, Runnable lightingTask,
                                  Runnable geometryTask, Runnable uploadTask) {
        return new MeshingTask(chunkId, facesTask, lightingTask, geometryTask, uploadTask);
    }
    
    /**
     * Process one stage of meshing
     * Returns true if task is complete
     */
    public boolean processStage(MeshingTask task) {
        // When disabled, the task neither runs nor advances.
        if (!enabled || task == null) {
            return false;
        }
        
        // The stage runs before the completion check, so the UPLOAD_PREP runnable executes on the
        // call that returns true. Four calls run all four stages, and only the fourth returns
        // true. Further calls rerun UPLOAD_PREP and return true again.
        task.executeCurrentStage();
        
        if (task.isComplete()) {
            return true;
        }
        
        task.advanceStage();
        return false;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Incremental Meshing] " + message);
    }
}
