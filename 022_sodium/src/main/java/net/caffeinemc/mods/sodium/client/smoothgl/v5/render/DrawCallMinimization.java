package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

import java.util.HashMap;
import java.util.Map;

/**
 * SmoothGL V5 - Draw Call Minimization
 * 
 * Merges draw calls that share a material into one batch and tracks
 * how many draw calls were saved.
 */
public class DrawCallMinimization {
    private static DrawCallMinimization instance;
    
    // Configuration
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Draw call batching
    public static class DrawCallBatch {
        /**
         * Holds the counts of the first draw call seen for its material. Later calls for that
         * material do not change them.
         */
        final int materialId;
        final int vertexCount;
        final int indexCount;
        
        DrawCallBatch(int materialId, int vertexCount, int indexCount) {
            this.materialId = materialId;
            this.vertexCount = vertexCount;
            this.indexCount = indexCount;
        }
    }
    
    /**
     * Keyed by material id, so there is at most one batch per material until clearFrame.
     */
    private Map<Integer, DrawCallBatch> batches = new HashMap<>();
    
    // Tracking
    private long totalDrawCalls = 0;
    private long mergedDrawCalls = 0;
    private long savedDrawCalls = 0;
    
    /**
     * Get singleton instance
     */
    public static DrawCallMinimization getInstance() {
        if (instance == null) {
            instance = new DrawCallMinimization();
        }
        return instance;
    }
    
    /**
     * Enable draw call minimization
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Draw Call Minimization enabled");
        }
    }
    
    /**
     * Disable draw call minimization
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Draw Call Minimization disabled");
        }
    }
    
    /**
     * Add draw call for batching
     */
    public void addDrawCall(int materialId, int vertexCount, int indexCount) {
        if (!enabled) {
            return;
        }
        
        totalDrawCalls++;
        
        // Every call after the first for a material counts as both merged and saved. Example: 10
        // calls over 3 materials give 7 merged and a merge ratio of 0.7.
        DrawCallBatch existing = batches.get(materialId);
        if (existing != null) {
            // Merge with existing batch
            mergedDrawCalls++;
            savedDrawCalls++;
        } else {
            // New batch
            batches.put(materialId, new DrawCallBatch(materialId, vertexCount, indexCount));
        }
    }
    
    /**
     * Get merged draw calls
     */
    public Map<Integer, DrawCallBatch> getMergedDrawCalls() {
        // Returns the live map, which the next clearFrame empties.
        return batches;
    }
    
    /**
     * Clear frame data
     */
    public void clearFrame() {
        // Only the batches are cleared. The counters keep accumulating across frames until
        // resetStats.
        batches.clear();
    }
    
    /**
     * Get merge ratio
     */
    public float getMergeRatio() {
        if (totalDrawCalls == 0) {
            return 0.0f;
        }
        return (float) mergedDrawCalls / totalDrawCalls;
    }
    
    /**
     * Get saved draw calls
     */
    public long getSavedDrawCalls() {
        return savedDrawCalls;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalDrawCalls = 0;
        mergedDrawCalls = 0;
        savedDrawCalls = 0;
    }
    
    /**
     * Print statistics
     */
    private void logStats() {
        float mergeRatio = getMergeRatio() * 100.0f;
        log(String.format("Stats: total=%d, merged=%.1f%%, saved=%d", 
            totalDrawCalls, mergeRatio, savedDrawCalls));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Draw Call Minimization] " + message);
    }
}
