package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

import java.util.ArrayList;
import java.util.List;

/**
 * SmoothGL V5 - Transparent Pass Optimization
 * 
 * Pre-sorted transparent geometry list.
 * Sorts transparent geometry before rendering and culls entries beyond a maximum distance.
 */
public class TransparentPassOptimization {
    private static TransparentPassOptimization instance;
    
    // Configuration
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Pre-sorted transparent list
    public static class TransparentGeometry {
        final long chunkId;
        /**
         * Supplied by the caller and not derived from x, y, z. Sorting and culling use only this
         * value.
         */
        final float distance;
        final float x, y, z;
        final int vertexCount;
        
        TransparentGeometry(long chunkId, float distance, float x, float y, float z, int vertexCount) {
            this.chunkId = chunkId;
            this.distance = distance;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vertexCount = vertexCount;
        }
    }
    
    private List<TransparentGeometry> transparentList = new ArrayList<>();
    
    // Tracking
    private long totalTransparent = 0;
    private long sortedTransparent = 0;
    private long culledTransparent = 0;
    
    /**
     * Get singleton instance
     */
    public static TransparentPassOptimization getInstance() {
        if (instance == null) {
            instance = new TransparentPassOptimization();
        }
        return instance;
    }
    
    /**
     * Enable transparent pass optimization
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Transparent Pass Optimization enabled");
        }
    }
    
    /**
     * Disable transparent pass optimization
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Transparent Pass Optimization disabled");
        }
    }
    
    /**
     * Add transparent geometry
     */
    public void addTransparent(long chunkId, float distance, float x, float y, float z, int vertexCount) {
        if (!enabled) {
            return;
        }
        
        // totalTransparent counts every entry added since the last resetStats, across frames.
        transparentList.add(new TransparentGeometry(chunkId, distance, x, y, z, vertexCount));
        totalTransparent++;
    }
    
    /**
     * Sort transparent geometry by distance (back to front)
     */
    public void sortTransparent() {
        if (!enabled) {
            return;
        }
        
        // Sort by distance (farthest first for correct transparency)
        transparentList.sort((a, b) -> Float.compare(b.distance, a.distance));
        
        // Overwritten with the current list size. Float.compare orders NaN above every number, so
        // NaN distances sort first.
        sortedTransparent = transparentList.size();
    }
    
    /**
     * Cull transparent entries farther than maxDistance
     */
    public void cullTransparent(float maxDistance) {
        if (!enabled) {
            return;
        }
        
        // Entries exactly at maxDistance are kept, and so are NaN distances, because the
        // comparison is false for them. removeIf keeps relative order, so culling after
        // sortTransparent leaves the list sorted.
        transparentList.removeIf(g -> g.distance > maxDistance);
        // Example: 10 added and 3 farther than maxDistance give 3 culled and a cull ratio of 0.3.
        // After clearFrame, the previous frames' entries also count as culled.
        culledTransparent = totalTransparent - transparentList.size();
    }
    
    /**
     * Get transparent geometry list
     */
    public List<TransparentGeometry> getTransparentList() {
        return transparentList;
    }
    
    /**
     * Clear frame data
     */
    public void clearFrame() {
        // Only the list is cleared. Statistics are kept.
        transparentList.clear();
    }
    
    /**
     * Get sort ratio
     */
    public float getSortRatio() {
        if (totalTransparent == 0) {
            return 0.0f;
        }
        return (float) sortedTransparent / totalTransparent;
    }
    
    /**
     * Get cull ratio
     */
    public float getCullRatio() {
        if (totalTransparent == 0) {
            return 0.0f;
        }
        return (float) culledTransparent / totalTransparent;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalTransparent = 0;
        sortedTransparent = 0;
        culledTransparent = 0;
    }
    
    /**
     * Print statistics
     */
    private void logStats() {
        float sortRatio = getSortRatio() * 100.0f;
        float cullRatio = getCullRatio() * 100.0f;
        log(String.format("Stats: total=%d, sorted=%.1f%%, culled=%.1f%%", 
            totalTransparent, sortRatio, cullRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Transparent Pass] " + message);
    }
}
