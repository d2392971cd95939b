package net.caffeinemc.mods.sodium.client.smoothgl.v5.stutter;

/**
 * Per-frame budget enforcement system.
 * 
 * Controls:
 * - Particle spawn limits
 * - Foliage updates
 * - Translucency rendering
 * - Chunk phase rotation
 * - Render process capping
 * - Upload token budgeting
 */
public class FrameBudgetManager {
    /**
     * Lazily created on the first getInstance call and shared afterwards.
     */
    private static FrameBudgetManager instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    private static final float TARGET_FRAME_MS = 16.67f; // 60 FPS
    
    // Workload state
    public static class WorkloadState {
        boolean particlesEnabled = true;
        boolean foliageEnabled = true;
        boolean transparencyEnabled = true;
        boolean geometryEnabled = true;
        boolean uploadsEnabled = true;
        
        void reset() {
            particlesEnabled = true;
            foliageEnabled = true;
            transparencyEnabled = true;
            geometryEnabled = true;
            uploadsEnabled = true;
        }
    }
    
    // Chunk rebuild phases
    public enum ChunkPhase {
        GEOMETRY,
        LIGHTING,
        TRANSPARENCY,
        FOLIAGE
    }
    
    // Render priority levels
    public enum RenderPriority {
        HIGH,    // Critical path
        MEDIUM,  // Important but deferrable
        LOW      // Can be delayed
    }
    
    /**
     * One instance is reused and changed in place, so callers holding it see every later clamp.
     */
    private WorkloadState currentWorkload = new WorkloadState();
    private ChunkPhase currentChunkPhase = ChunkPhase.GEOMETRY;
    private int chunksPerPhase = 2;
    private int maxRenderItems = 100;
    /** Render items accepted this frame. */
    private int totalProcessed = 0;
    private float maxUploadPerFrameMB = 6.0f;
    private float queuedUploadMB = 0.0f;
    private float currentFrameUploadMB = 0.0f;
    
    public static FrameBudgetManager getInstance() {
        if (instance == null) {
            instance = new FrameBudgetManager();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        currentWorkload.reset();
        
        if (debugMode) {
            log("V5 FrameBudgetManager enabled (unified budget controller)");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("V5 FrameBudgetManager disabled");
        }
    }
    
    /**
     * Clamp workload based on frame time
     */
    public WorkloadState clampWorkload(float frameTimeMs) {
        // When disabled, the last computed state is returned unchanged.
        if (!enabled) return currentWorkload;
        totalProcessed = 0;
        
        // Starting from all-enabled on each call lets features come back once frame time recovers.
        // The cuts below add up: 22 ms turns off particles, foliage and transparency, while 30 ms
        // also stops uploads. Geometry is never turned off here.
        currentWorkload.reset();
        
        // High frame time → reduce workload
        if (frameTimeMs > TARGET_FRAME_MS) {
            currentWorkload.particlesEnabled = false;
            currentWorkload.foliageEnabled = false;
        }
        
        if (frameTimeMs > 20.0f) {
            currentWorkload.transparencyEnabled = false;
        }
        
        if (frameTimeMs > 25.0f) {
            currentWorkload.uploadsEnabled = false;
        }
        
        return currentWorkload;
    }
    
    /**
     * Get current chunk rebuild phase
     */
    public ChunkPhase getCurrentChunkPhase() {
        return currentChunkPhase;
    }
    
    /**
     * Advance chunk phase (cycles through phases)
     */
    public void advanceChunkPhase() {
        if (!enabled) return;
        
        // Cycles GEOMETRY, LIGHTING, TRANSPARENCY, FOLIAGE and back to GEOMETRY. A disabled
        // manager keeps its current phase.
        switch (currentChunkPhase) {
            case GEOMETRY -> currentChunkPhase = ChunkPhase.LIGHTING;
            case LIGHTING -> currentChunkPhase = ChunkPhase.TRANSPARENCY;
            case TRANSPARENCY -> currentChunkPhase = ChunkPhase.FOLIAGE;
            case FOLIAGE -> currentChunkPhase = ChunkPhase.GEOMETRY;
        }
    }
    
    /**
     * Get max chunks to process per phase
     */
    public int getChunksPerPhase() {
        return chunksPerPhase;
    }
    
    /**
     * Check if render should be processed
     */
    public boolean shouldProcessRender(RenderPriority priority) {
        if (!enabled) return true;
        
        // Simple cap on total render items
        if (totalProcessed >= maxRenderItems) {
            return false;
        }
        
        // Priority-based filtering
        boolean accepted;
        switch (priority) {
            case HIGH:
                accepted = true; // Always process high priority
                break;
            case MEDIUM:
                accepted = totalProcessed < maxRenderItems * 0.8f;
                break;
            case LOW:
                accepted = totalProcessed < maxRenderItems * 0.5f;
                break;
            default:
                accepted = false;
        }
        if (accepted) totalProcessed++;
        return accepted;
    }
    
    /**
     * Queue upload budget
     */
    public void queueUpload(float uploadMB) {
        if (!enabled) return;
        
        // Queued amounts build up across frames until getUploadBudget draws them down.
        queuedUploadMB += uploadMB;
    }
    
    /**
     * Get frame upload budget
     * Prevents upload spikes that cause stuttering
     */
    public float getUploadBudget() {
        // Disabled means uploads are not capped at all.
        if (!enabled) return Float.MAX_VALUE;
        
        // Cap upload per frame
        float budget = Math.min(maxUploadPerFrameMB, queuedUploadMB);
        
        // Ensure minimum
        budget = Math.max(budget, 4.0f);
        
        // While enabled, the budget always lies between 4 and 6 MB. With 10 queued it returns 6
        // and leaves 4 queued. With 1 queued it returns 4 and the queue clamps to 0 below.
        currentFrameUploadMB = budget;
        queuedUploadMB -= budget;
        
        if (queuedUploadMB < 0) {
            queuedUploadMB = 0;
        }
        
        return budget;
    }
    
    /**
     * Get current workload state
     */
    public WorkloadState getCurrentWorkload() {
        return currentWorkload;
    }
    
    /**
     * Reset budget state
     */
    public void reset() {
        currentWorkload.reset();
        // The enabled flag and the limits are left as they are.
        currentChunkPhase = ChunkPhase.GEOMETRY;
        queuedUploadMB = 0;
        currentFrameUploadMB = 0;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 FrameBudgetManager] " + message);
    }
}
