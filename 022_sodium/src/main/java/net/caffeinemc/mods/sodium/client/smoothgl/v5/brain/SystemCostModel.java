package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * SmoothGL V5: System Cost Model
 * 
 * Tracks the cost of each system and its risk of causing frame time spikes.
 */
public class SystemCostModel {
    /**
     * Created lazily by getInstance(); all callers share one cost model.
     */
    private static SystemCostModel instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Cost model for the render systems.
     */
    public static class SystemCosts {
        // CPU cost (in milliseconds)
        float particleCostMs = 0.8f;
        float transparencyCostMs = 2.1f;
        float chunkRebuildCostMs = 5.5f;
        float foliageCostMs = 1.2f;
        float uploadCostMs = 3.0f;
        float geometryCostMs = 4.0f;
        
        // Spike risk (0-1, probability of frame time spiking)
        float particleSpikeRisk = 0.1f;
        float transparencySpikeRisk = 0.3f;
        float chunkRebuildSpikeRisk = 0.7f;
        float foliageSpikeRisk = 0.15f;
        float uploadSpikeRisk = 0.4f;
        float geometrySpikeRisk = 0.5f;
        
        /**
         * Restores both costs and spike risks. No method in this class changes the risks, so
         * reset() matters here only for the costs.
         */
        void reset() {
            particleCostMs = 0.8f;
            transparencyCostMs = 2.1f;
            chunkRebuildCostMs = 5.5f;
            foliageCostMs = 1.2f;
            uploadCostMs = 3.0f;
            geometryCostMs = 4.0f;
            
            particleSpikeRisk = 0.1f;
            transparencySpikeRisk = 0.3f;
            chunkRebuildSpikeRisk = 0.7f;
            foliageSpikeRisk = 0.15f;
            uploadSpikeRisk = 0.4f;
            geometrySpikeRisk = 0.5f;
        }
    }
    
    /**
     * Current cost model state.
     */
    private SystemCosts currentCosts = new SystemCosts();
    
    /**
     * Get singleton instance.
     */
    public static SystemCostModel getInstance() {
        if (instance == null) {
            instance = new SystemCostModel();
        }
        return instance;
    }
    
    /**
     * Enable the cost model system.
     */
    public void enable() {
        this.enabled = true;
        // Enabling discards any costs recorded earlier and returns to the defaults.
        currentCosts.reset();
        if (debugMode) {
            log("V5 System Cost Model enabled (cost-aware scheduler)");
        }
    }
    
    /**
     * Disable the cost model system.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 System Cost Model disabled");
        }
    }
    
    /**
     * Update particle system cost.
     */
    public void updateParticleCost(float costMs) {
        // This guard is repeated in every update method. Values passed while disabled are dropped.
        // There is no range check, so negative or huge costs are stored and flow into
        // getTotalCost().
        if (enabled) {
            currentCosts.particleCostMs = costMs;
        }
    }
    
    /**
     * Update transparency system cost.
     */
    public void updateTransparencyCost(float costMs) {
        if (enabled) {
            currentCosts.transparencyCostMs = costMs;
        }
    }
    
    /**
     * Update chunk rebuild cost.
     */
    public void updateChunkRebuildCost(float costMs) {
        if (enabled) {
            currentCosts.chunkRebuildCostMs = costMs;
        }
    }
    
    /**
     * Update foliage cost.
     */
    public void updateFoliageCost(float costMs) {
        if (enabled) {
            currentCosts.foliageCostMs = costMs;
        }
    }
    
    /**
     * Update upload cost.
     */
    public void updateUploadCost(float costMs) {
        if (enabled) {
            currentCosts.uploadCostMs = costMs;
        }
    }
    
    /**
     * Update geometry cost.
     */
    public void updateGeometryCost(float costMs) {
        if (enabled) {
            currentCosts.geometryCostMs = costMs;
        }
    }
    
    /**
     * Get total system cost (in ms).
     */
    public float getTotalCost() {
        // Works whether or not the model is enabled. With the defaults the total is 16.6 ms,
        // subject to float rounding.
        return currentCosts.particleCostMs + currentCosts.transparencyCostMs +
               currentCosts.chunkRebuildCostMs + currentCosts.foliageCostMs +
               currentCosts.uploadCostMs + currentCosts.geometryCostMs;
    }
    
    /**
     * Get the highest spike risk among all systems.
     */
    public float getHighestSpikeRisk() {
        // With the default risks this returns 0.7, the chunk rebuild risk.
        return Math.max(currentCosts.particleSpikeRisk,
               Math.max(currentCosts.transparencySpikeRisk,
               Math.max(currentCosts.chunkRebuildSpikeRisk,
               Math.max(currentCosts.foliageSpikeRisk,
               Math.max(currentCosts.uploadSpikeRisk,
               currentCosts.geometrySpikeRisk)))));
    }
    
    /**
     * Get current costs (for other systems to read).
     */
    public SystemCosts getCurrentCosts() {
        // Returns the live object, not a copy. Its package-private fields can be changed directly
        // by code in this package.
        return currentCosts;
    }
    
    /**
     * Reset state.
     */
    public void reset() {
        currentCosts.reset();
    }
    
    /**
     * Helper to log messages.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 System Cost Model] " + message);
    }
}
