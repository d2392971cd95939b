package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

/**
 * ============================================================================
 * SmoothGL - Frame Kernel
 * Unified frame controller that manages all per-frame systems.
 * 
 * The FrameKernel reads system states and coordinates frame-level operations.
 * ============================================================================
 */
public class FrameKernel {
    
    // ========================================================================
    // SINGLETON
    // ========================================================================
    
    private static volatile FrameKernel instance;
    
    // ========================================================================
    // FRAME STATE
    // ========================================================================
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Frame timing
    private static final float TARGET_FRAME_MS = 16.67f;
    /**
     * Holds the last value passed to update while enabled, and 0 after reset.
     */
    private float currentFrameTimeMs = 0;
    
    // ========================================================================
    // UNIFIED WORKLOAD CONTROL
    // ========================================================================
    
    /**
     * Represents a clamped workload for the current frame.
     */
    public static class WorkloadState {
        // System flags
        boolean particlesEnabled = true;
        boolean foliageEnabled = true;
        boolean transparencyEnabled = true;
        boolean geometryEnabled = true;
        boolean uploadsEnabled = true;
        
        /**
         * Puts all five flags back to true, matching the field defaults.
         */
        void reset() {
            particlesEnabled = true;
            foliageEnabled = true;
            transparencyEnabled = true;
            geometryEnabled = true;
            uploadsEnabled = true;
        }
    }
    
    /**
     * Replaced by a new object on every enabled update. A reference kept from an earlier frame
     * keeps that frame's flags, so callers should fetch it again each frame.
     */
    private WorkloadState currentWorkload = new WorkloadState();
    
    // ========================================================================
    // CHUNK PHASE SCHEDULER
    // ========================================================================
    
    /**
     * Terrain upload sequence, cycled one phase per frame.
     */
    public enum ChunkPhase {
        GEOMETRY,
        LIGHTING,
        TRANSPARENCY,
        FOLIAGE
    }
    
    private ChunkPhase currentChunkPhase = ChunkPhase.GEOMETRY;
    /**
     * Nothing in this class writes this field, so getChunksPerPhase always returns 2.
     */
    private int chunksPerPhase = 2; // Number of chunks to upload per phase per frame
    
    // ========================================================================
    // RENDER QUEUE ENFORCEMENT
    // ========================================================================
    
    /**
     * Priority levels for render items.
     */
    public enum RenderPriority {
        HIGH,
        MEDIUM,
        LOW
    }
    
    // Maximum items that can be rendered per frame
    private int maxRenderItems = 100;
    /** Render items accepted this frame. */
    private int totalProcessed = 0;
    
    // ========================================================================
    // PERFORMANCE FEEDBACK
    // ========================================================================
    
    // System cost tracking
    private static final float[] SYSTEM_COSTS = { 0.5f, 1.0f, 2.0f, 3.0f, 1.5f };
    
    private float performanceScore = 1.0f;
    private static final float FEEDBACK_ADJUSTMENT = 0.01f;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================
    
    public static FrameKernel getInstance() {
        // Reads the volatile field once into a local, so the common path costs one volatile read.
        // The second read under the lock stops two threads that both saw null from each creating
        // an instance.
        FrameKernel local = instance;
        if (local == null) {
            synchronized (FrameKernel.class) {
                local = instance;
                if (local == null) {
                    local = new FrameKernel();
                    instance = local;
                }
            }
        }
        return local;
    }
    
    // ========================================================================
    // LIFECYCLE MANAGEMENT
    // ========================================================================
    
    /**
     * Enable the frame kernel.
     */
    public void enable() {
        enabled = true;
        // Re-enabling starts from phase GEOMETRY, score 1.0 and all flags on, not from whatever
        // was left at disable.
        reset();
        if (debugMode) {
            log("V5 FrameKernel enabled (unified frame controller)");
        }
    }
    
    /**
     * Disable the frame kernel.
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("V5 FrameKernel disabled");
        }
    }
    
    /**
     * Update the frame kernel - called once per frame.
     * Coordinates all per-frame operations.
     * 
     * @param frameTimeMs The current frame time in milliseconds
     */
    public void update(float frameTimeMs) {
        // While disabled, the frame time, score, workload and phase stay at their last values.
        if (!enabled) return;
        
        currentFrameTimeMs = frameTimeMs;
        totalProcessed = 0;
        
        // Update performance score
        if (frameTimeMs < TARGET_FRAME_MS) {
            // The score moves 0.01 per frame within [0.5, 1.5]; from 1.0 it takes 50 fast frames
            // to reach 1.5. A frame of exactly 16.67 ms is not under target, so it lowers the
            // score.
            performanceScore = Math.min(1.5f, performanceScore + FEEDBACK_ADJUSTMENT);
        } else {
            performanceScore = Math.max(0.5f, performanceScore - FEEDBACK_ADJUSTMENT);
        }
        
        // Apply unified workload clamping
        currentWorkload = clampWorkload(frameTimeMs);
        
        // Advance chunk phase
        advanceChunkPhase();
    }
    
    /**
     * Clamp workload based on frame time budget.
     */
    private WorkloadState clampWorkload(float frameTimeMs) {
        // The thresholds stack, and each compares strictly. For example, 22 ms turns off
        // particles, foliage and transparency, and 26 ms also turns off uploads. Exactly 20.0 ms
        // keeps transparency. geometryEnabled is never cleared here.
        WorkloadState workload = new WorkloadState();
        
        // If we're over budget, start deferring low priority work
        if (frameTimeMs > TARGET_FRAME_MS) {
            workload.particlesEnabled = false;
            workload.foliageEnabled = false;
        }
        
        // If we're significantly over budget, defer more
        if (frameTimeMs > 20.0f) {
            workload.transparencyEnabled = false;
        }
        
        // If severely over budget, defer uploads as well
        if (frameTimeMs > 25.0f) {
            workload.uploadsEnabled = false;
        }
        
        return workload;
    }
    
    // ========================================================================
    // CHUNK PHASE SCHEDULING
    // ========================================================================
    
    /**
     * Get the current chunk upload phase.
     */
    public ChunkPhase getCurrentChunkPhase() {
        return currentChunkPhase;
    }
    
    /**
     * Advance to the next chunk phase.
     */
    private void advanceChunkPhase() {
        // Fixed four-frame cycle, one step per enabled update. A new enum constant needs its own
        // case here, or the phase stops advancing once it reaches that constant.
        switch (currentChunkPhase) {
            case GEOMETRY:
                currentChunkPhase = ChunkPhase.LIGHTING;
                break;
            case LIGHTING:
                currentChunkPhase = ChunkPhase.TRANSPARENCY;
                break;
            case TRANSPARENCY:
                currentChunkPhase = ChunkPhase.FOLIAGE;
                break;
            case FOLIAGE:
                currentChunkPhase = ChunkPhase.GEOMETRY;
                break;
        }
    }
    
    /**
     * Get allowed number of chunks to upload in current phase.
     */
    public int getChunksPerPhase() {
        return chunksPerPhase;
    }
    
    // ========================================================================
    // RENDER QUEUE ENFORCEMENT
    // ========================================================================
    
    /**
     * Check if a render item should be processed.
     * 
     * @param priority The priority of the item
     * @return true if the item should be processed
     */
    public boolean shouldProcessRender(RenderPriority priority) {
        // While disabled, every item passes regardless of priority.
        if (!enabled) return true;
        
        // If we're over budget, filter by priority
        if (totalProcessed >= maxRenderItems) {
            return false;
        }
        
        boolean accepted;
        switch (priority) {
            case HIGH:
                accepted = true; // Always process high priority
                break;
            case MEDIUM:
                // With maxRenderItems at 100, MEDIUM passes below 80 and LOW below 50.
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
    
    // ========================================================================
    // PERFORMANCE FEEDBACK
    // ========================================================================
    
    /**
     * Get the expected cost of a system.
     */
    public float getSystemCost(int systemIndex) {
        // An out-of-range index returns 1.0 without scaling by the score. In range, index 3 at a
        // score of 1.2 gives 3.0 * 1.2 = 3.6.
        if (systemIndex < 0 || systemIndex >= SYSTEM_COSTS.length) {
            return 1.0f;
        }
        return SYSTEM_COSTS[systemIndex] * performanceScore;
    }
    
    // ========================================================================
    // GETTERS
    // ========================================================================
    
    public WorkloadState getCurrentWorkload() {
        return currentWorkload;
    }
    
    public float getCurrentFrameTimeMs() {
        return currentFrameTimeMs;
    }
    
    public float getPerformanceScore() {
        return performanceScore;
    }
    
    /**
     * Reset frame state.
     */
    public void reset() {
        currentFrameTimeMs = 0;
        // Resets the current object in place, so a reference obtained from getCurrentWorkload also
        // sees every flag back to true. chunksPerPhase is not touched.
        currentWorkload.reset();
        currentChunkPhase = ChunkPhase.GEOMETRY;
        performanceScore = 1.0f;
    }
    
    // ========================================================================
    // LOGGING
    // ========================================================================
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 FrameKernel] " + message);
    }
}
