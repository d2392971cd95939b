package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * Brain Outside Loop (stride=30 frames)
 * 
 * The Brain is running outside the frame loop at reduced frequency (stride=30),
 * adapting decisions to long-term system behavior.
 */
public class BrainOutsideLoop {
    private static BrainOutsideLoop instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Brain timing
    private static final int UPDATE_INTERVAL_FRAMES = 30;
    private long frameCounter = 0;
    private long lastUpdateFrame = 0;
    
    // Brain state
    public static class BrainState {
        boolean heavyLoadDetected = false;
        /**
         * Each index stands for one of six systems. Both arrays must keep the same length, because
         * reset walks both with one index.
         */
        float[] costWeights = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f}; // 6 systems
        boolean[] systemEnabled = {true, true, true, true, true, true};
        
        void reset() {
            heavyLoadDetected = false;
            for (int i = 0; i < costWeights.length; i++) {
                costWeights[i] = 1.0f;
                systemEnabled[i] = true;
            }
        }
    }
    
    private BrainState currentBrainState = new BrainState();

    public static BrainOutsideLoop getInstance() {
        if (instance == null) {
            instance = new BrainOutsideLoop();
        }
        return instance;
    }

    /**
     * Enable Brain outside loop.
     */
    public void enable() {
        this.enabled = true;
        currentBrainState.reset();
        
        if (debugMode) {
            log("V6 Brain Outside Loop enabled (every " + UPDATE_INTERVAL_FRAMES + " frames)");
        }
    }

    /**
     * Disable Brain outside loop.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V6 Brain Outside Loop disabled");
        }
    }

    /**
     * Advance the frame counter.
     */
    public void updateFrame() {
        // The counter only advances while enabled, so disabled frames never count toward the
        // interval.
        if (!enabled) return;
        
        frameCounter++;
    }

    /**
     * Check if Brain should update this frame.
     */
    public boolean shouldUpdateBrain() {
        if (!enabled) return false;
        
        // Becomes true once 30 frames have passed since the last updateBrain, for example at
        // counter 60 with the last update at 30. It stays true until updateBrain runs.
        return (frameCounter - lastUpdateFrame) >= UPDATE_INTERVAL_FRAMES;
    }

    /**
     * Update Brain state (meant to be called every 30 frames).
     */
    public void updateBrain(float frameTimeMs, float targetFrameTimeMs) {
        if (!enabled) return;
        
        // Recording the frame here restarts the 30-frame interval even if shouldUpdateBrain was
        // not checked. Heavy load means more than 20% over target, which is above 20 ms at 16.67
        // ms.
        lastUpdateFrame = frameCounter;
        
        // Detect heavy load
        currentBrainState.heavyLoadDetected = frameTimeMs > targetFrameTimeMs * 1.2f;
        
        // Adjust cost weights based on load
        if (currentBrainState.heavyLoadDetected) {
            // Heavy load: lower the weights of systems 0, 1 and 3
            currentBrainState.costWeights[0] = 0.6f;
            // Weights 2, 4 and 5 and all systemEnabled flags are never changed here. They keep
            // their reset values.
            currentBrainState.costWeights[1] = 0.7f;
            currentBrainState.costWeights[3] = 0.8f;
        } else {
            // Normal load: full weights
            currentBrainState.costWeights[0] = 1.0f;
            currentBrainState.costWeights[1] = 1.0f;
            currentBrainState.costWeights[3] = 1.0f;
        }
        
        if (debugMode) {
            log("Brain updated at frame " + frameCounter + " (heavyLoad=" + currentBrainState.heavyLoadDetected + ")");
        }
    }

    /**
     * Get current Brain state.
     */
    public BrainState getBrainState() {
        // Returns the live object, so later updates and resets change what callers hold.
        return currentBrainState;
    }

    /**
     * Get frame counter.
     */
    public long getFrameCounter() {
        return frameCounter;
    }

    /**
     * Reset Brain state.
     */
    public void reset() {
        // Unlike enable, this also clears both frame counters.
        frameCounter = 0;
        lastUpdateFrame = 0;
        currentBrainState.reset();
    }

    private void log(String message) {
        System.out.println("[SmoothGL V6 Brain Outside Loop] " + message);
    }
}
