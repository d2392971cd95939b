package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

import java.util.ArrayList;
import java.util.List;

/**
 * SmoothGL V5 - GPU Upload Locality
 * 
 * Handles CPU-side chunk upload ordering and batching.
 * Sorts uploads by offset for locality and by priority for batching.
 */
public class GPUUploadLocality {
    private static GPUUploadLocality instance;
    
    // Configuration
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Upload tracking
    public static class UploadRegion {
        final long chunkId;
        final int offset;
        final int size;
        final int priority;
        
        UploadRegion(long chunkId, int offset, int size, int priority) {
            this.chunkId = chunkId;
            this.offset = offset;
            this.size = size;
            this.priority = priority;
        }
    }
    
    private List<UploadRegion> uploadQueue = new ArrayList<>();
    private int currentOffset = 0;
    
    // Tracking
    private long totalUploads = 0;
    private long contiguousUploads = 0;
    private long batchedUploads = 0;
    
    /**
     * Get singleton instance
     */
    public static GPUUploadLocality getInstance() {
        if (instance == null) {
            instance = new GPUUploadLocality();
        }
        return instance;
    }
    
    /**
     * Enable GPU upload locality
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("GPU Upload Locality enabled");
        }
    }
    
    /**
     * Disable GPU upload locality
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("GPU Upload Locality disabled");
        }
    }
    
    /**
     * Add upload region
     */
    public void addUpload(long chunkId, int size, int priority) {
        if (!enabled) {
            return;
        }
        
        // Offsets are handed out back to back in add order. Sizes 100 then 50 get offsets 0 and
        // 100, leaving currentOffset at 150.
        uploadQueue.add(new UploadRegion(chunkId, currentOffset, size, priority));
        currentOffset += size;
        totalUploads++;
    }
    
    /**
     * Sort uploads by offset for locality
     */
    public void sortUploads() {
        if (!enabled) {
            return;
        }
        
        // List.sort is stable. Sorting by offset here and then calling batchUploads leaves uploads
        // of equal priority in offset order.
        uploadQueue.sort((a, b) -> Integer.compare(a.offset, b.offset));
        // Set to the current list size rather than added to, while totalUploads keeps growing.
        // Example: two frames of 5 uploads, with a sort only in the second, give a contiguous
        // ratio of 5/10 = 0.5.
        contiguousUploads = uploadQueue.size();
    }
    
    /**
     * Batch uploads by priority
     */
    public void batchUploads() {
        if (!enabled) {
            return;
        }
        
        // Sort by priority (higher priority first)
        uploadQueue.sort((a, b) -> Integer.compare(b.priority, a.priority));
        
        // Overwritten the same way as contiguousUploads, so the batched ratio follows the same
        // rule.
        batchedUploads = uploadQueue.size();
    }
    
    /**
     * Get upload queue
     */
    public List<UploadRegion> getUploadQueue() {
        // Returns the live list, ordered by whichever sort ran last, or in add order if neither
        // ran.
        return uploadQueue;
    }
    
    /**
     * Clear frame data
     */
    public void clearFrame() {
        uploadQueue.clear();
        // The next frame's first upload starts again at offset 0. Statistics are kept.
        currentOffset = 0;
    }
    
    /**
     * Get contiguous upload ratio
     */
    public float getContiguousRatio() {
        if (totalUploads == 0) {
            return 0.0f;
        }
        return (float) contiguousUploads / totalUploads;
    }
    
    /**
     * Get batched upload ratio
     */
    public float getBatchedRatio() {
        if (totalUploads == 0) {
            return 0.0f;
        }
        return (float) batchedUploads / totalUploads;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalUploads = 0;
        contiguousUploads = 0;
        batchedUploads = 0;
    }
    
    /**
     * Print statistics
     */
    private void logStats() {
        float contiguousRatio = getContiguousRatio() * 100.0f;
        float batchedRatio = getBatchedRatio() * 100.0f;
        log(String.format("Stats: total=%d, contiguous=%.1f%%, batched=%.1f%%", 
            totalUploads, contiguousRatio, batchedRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 GPU Upload Locality] " + message);
    }
}
