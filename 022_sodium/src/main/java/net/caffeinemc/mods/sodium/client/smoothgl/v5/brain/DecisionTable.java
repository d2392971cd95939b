package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * Decision Table V5 (Execution Layer)
 * 
 * A fixed decision table of deterministic rules that picks particle, upload,
 * foliage and transparency quality from the current frame state.
 */
public class DecisionTable {
    private static DecisionTable instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Decision table rules
    public static class RenderActions {
        // Particle decisions
        public enum ParticleQuality { FULL, MEDIUM, LOW, MINIMAL }
        ParticleQuality particleQuality = ParticleQuality.FULL;
        
        // Upload decisions
        public enum UploadRate { FULL, LIMITED, DELAYED, PAUSED }
        UploadRate uploadRate = UploadRate.FULL;
        
        // Foliage decisions
        public enum FoliageQuality { FULL, SIMPLIFIED, MINIMAL }
        FoliageQuality foliageQuality = FoliageQuality.FULL;
        
        // Transparency decisions
        public enum TransparencyQuality { FULL, REDUCED, MINIMAL }
        TransparencyQuality transparencyQuality = TransparencyQuality.FULL;
        
        void reset() {
            particleQuality = ParticleQuality.FULL;
            uploadRate = UploadRate.FULL;
            foliageQuality = FoliageQuality.FULL;
            transparencyQuality = TransparencyQuality.FULL;
        }
    }
    
    private RenderActions currentActions = new RenderActions();

    public static DecisionTable getInstance() {
        if (instance == null) {
            instance = new DecisionTable();
        }
        return instance;
    }

    /**
     * Enable Decision Table.
     */
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("V5 Decision Table enabled (deterministic rule engine)");
        }
    }

    /**
     * Disable Decision Table.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Decision Table disabled");
        }
    }

    /**
     * Evaluate decision table and generate render actions.
     * Later rules override earlier ones.
     */
    public RenderActions evaluateRules(FrameContext.FrameState state) {
        // When disabled, returns the last computed actions unchanged, or all FULL if nothing has
        // been evaluated yet.
        if (!enabled) return currentActions;
        
        // Every evaluation starts from all FULL, so nothing carries over between frames.
        currentActions.reset();
        
        // Rule 1: Transparency quality based on frame time
        if (state.frameTimeMs > 16.67f) {
            // A later check overwrites an earlier one. 18 ms gives REDUCED and 22 ms gives
            // MINIMAL.
            currentActions.transparencyQuality = RenderActions.TransparencyQuality.REDUCED;
        }
        if (state.frameTimeMs > 20.0f) {
            currentActions.transparencyQuality = RenderActions.TransparencyQuality.MINIMAL;
        }
        
        // Rule 2: Upload rate based on GPU stall and GPU load
        if (state.gpuStallDetected) {
            currentActions.uploadRate = RenderActions.UploadRate.DELAYED;
        }
        if (state.gpuLoad > 0.8f) {
            // GPU load above 0.8 wins over a stall, so a stall under high load gives LIMITED, not
            // DELAYED.
            currentActions.uploadRate = RenderActions.UploadRate.LIMITED;
        }
        
        // Rule 3: Particle quality based on chunk loading and heap pressure
        if (state.chunksLoading || state.inJoinBurst) {
            currentActions.particleQuality = RenderActions.ParticleQuality.LOW;
        }
        if (state.heapPressure > 0.8f) {
            // Heap pressure overrides the loading rule even when it raises quality. Loading with
            // pressure 0.85 gives MEDIUM, not LOW.
            currentActions.particleQuality = RenderActions.ParticleQuality.MEDIUM;
        }
        if (state.heapPressure > 0.9f) {
            // Above 0.9, the MEDIUM set just before is replaced.
            currentActions.particleQuality = RenderActions.ParticleQuality.MINIMAL;
        }
        
        // Rule 4: Foliage quality based on frame time
        if (state.frameTimeMs > 20.0f) {
            // Uses the same frame time as the transparency rule but starts one step later. 22 ms
            // gives SIMPLIFIED and 26 ms gives MINIMAL.
            currentActions.foliageQuality = RenderActions.FoliageQuality.SIMPLIFIED;
        }
        if (state.frameTimeMs > 25.0f) {
            currentActions.foliageQuality = RenderActions.FoliageQuality.MINIMAL;
        }
        
        // The same object is reused on every call, so a caller's reference changes on the next
        // evaluation.
        return currentActions;
    }

    /**
     * Get current actions.
     */
    public RenderActions getCurrentActions() {
        return currentActions;
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Decision Table] " + message);
    }
}
