package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * SmoothGL V5: Frame Context System
 * 
 * Holds a unified "frame state snapshot" for the current frame.
 * This is shared with all render systems to answer: "What is the state of this frame?"
 * 
 * Instead of systems making guesses, they read from this centralized state.
 */
public class FrameContext {
    /**
     * Created lazily by getInstance(); every caller shares this one instance and its single
     * snapshot.
     */
    private static FrameContext instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Frame state snapshot - unified view of frame state.
     */
    public static class FrameState {
        // Timing info
        float fps;
        float frameTimeMs;
        /**
         * 16.67 ms is 1000 / 60. reset() leaves this field alone, so it keeps its value through a
         * reset.
         */
        float frameTimeBudgetMs = 16.67f; // Target 60 FPS
        
        // Camera/view info
        float cameraX, cameraY, cameraZ;
        float cameraYaw, cameraPitch;
        
        // Chunk info
        int loadedChunks;
        int visibleChunks;
        int rebuildingChunks;
        boolean chunksLoading;
        
        // GPU state
        boolean gpuStallDetected;
        float gpuLoad;
        int pendingUploads;
        
        // Memory pressure
        long heapUsedMB;
        long heapMaxMB;
        float heapPressure;
        
        // Recent events
        boolean justJoined;
        long joinTimeMs;
        boolean inJoinBurst;
        
        // Frame number
        long frameNumber;
        
        /**
         * Zeroes every field except frameTimeBudgetMs. This includes frameNumber, so the frame
         * count restarts at 0.
         */
        void reset() {
            fps = 0;
            frameTimeMs = 0;
            cameraX = cameraY = cameraZ = 0;
            cameraYaw = cameraPitch = 0;
            loadedChunks = 0;
            visibleChunks = 0;
            rebuildingChunks = 0;
            chunksLoading = false;
            gpuStallDetected = false;
            gpuLoad = 0;
            pendingUploads = 0;
            heapUsedMB = 0;
            heapMaxMB = 0;
            heapPressure = 0;
            justJoined = false;
            joinTimeMs = 0;
            inJoinBurst = false;
            frameNumber = 0;
        }
    }
    
    /**
     * Current frame state snapshot.
     */
    private FrameState currentState = new FrameState();
    
    /**
     * Get singleton instance.
     */
    public static FrameContext getInstance() {
        // Only the first call creates the instance; later calls return that same object.
        if (instance == null) {
            instance = new FrameContext();
        }
        return instance;
    }
    
    /**
     * Enable the frame context system.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("V5 Frame Context enabled (state snapshot only)");
        }
    }
    
    /**
     * Disable the frame context system.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Frame Context disabled");
        }
    }
    
    /**
     * Begin a new frame (advances the frame counter).
     */
    public void beginFrame() {
        // While disabled the counter does not advance. frameNumber therefore counts only enabled
        // frames since the last reset().
        if (!enabled) {
            return;
        }
        
        currentState.frameNumber++;
    }
    
    /**
     * Get the current frame state.
     */
    public FrameState getState() {
        // Returns the live snapshot, not a copy. Later setter calls and reset() change what any
        // holder of this reference sees.
        return currentState;
    }
    
    /**
     * Update timing information.
     */
    public void setFPS(float fps) {
        // This guard is repeated in every setter below. Values passed while disabled are dropped,
        // and the snapshot keeps its previous values.
        if (enabled) {
            currentState.fps = fps;
        }
    }
    
    public void setFrameTime(float frameTimeMs) {
        if (enabled) {
            currentState.frameTimeMs = frameTimeMs;
        }
    }
    
    /**
     * Update camera/view information.
     */
    public void setCameraPosition(float x, float y, float z) {
        if (enabled) {
            currentState.cameraX = x;
            currentState.cameraY = y;
            currentState.cameraZ = z;
        }
    }
    
    public void setCameraRotation(float yaw, float pitch) {
        if (enabled) {
            currentState.cameraYaw = yaw;
            currentState.cameraPitch = pitch;
        }
    }
    
    /**
     * Update chunk information.
     */
    public void setChunkState(int loaded, int visible, int rebuilding, boolean loading) {
        if (enabled) {
            currentState.loadedChunks = loaded;
            currentState.visibleChunks = visible;
            currentState.rebuildingChunks = rebuilding;
            currentState.chunksLoading = loading;
        }
    }
    
    /**
     * Update GPU state.
     */
    public void setGPUState(boolean stallDetected, float load, int pending) {
        if (enabled) {
            currentState.gpuStallDetected = stallDetected;
            currentState.gpuLoad = load;
            currentState.pendingUploads = pending;
        }
    }
    
    /**
     * Update memory information.
     */
    public void setMemoryState(long usedMB, long maxMB, float pressure) {
        if (enabled) {
            currentState.heapUsedMB = usedMB;
            currentState.heapMaxMB = maxMB;
            currentState.heapPressure = pressure;
        }
    }
    
    /**
     * Update join/burst information.
     */
    public void setJoinState(boolean justJoined, long joinTimeMs, boolean inBurst) {
        if (enabled) {
            currentState.justJoined = justJoined;
            currentState.joinTimeMs = joinTimeMs;
            currentState.inJoinBurst = inBurst;
        }
    }
    
    /**
     * Reset state for next frame.
     */
    public void reset() {
        // Unlike the setters, this runs even while disabled, and it also zeroes frameNumber.
        currentState.reset();
    }
    
    /**
     * Helper to log messages.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Frame Context] " + message);
    }
}
