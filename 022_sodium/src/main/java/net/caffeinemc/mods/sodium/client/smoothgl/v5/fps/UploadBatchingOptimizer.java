package net.caffeinemc.mods.sodium.client.smoothgl.v5.fps;

import java.util.ArrayList;
import java.util.List;

/**
 * SmoothGL V5 - Upload Batching Optimizer
 * Batches small GPU uploads up to a configurable total size.
 * 
 * Features:
 * - Batch small buffer uploads
 * - Size-based batching thresholds
 */
public class UploadBatchingOptimizer {
    /**
     * Created lazily on the first getInstance call and shared by all callers after that.
     */
    private static UploadBatchingOptimizer instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Batching configuration
    private int maxBatchSizeBytes = 16 * 1024 * 1024; // 16MB max batch size
    /**
     * Running byte total of currentBatch. flushBatch resets it, and it is then reseeded with the
     * size of the upload that did not fit.
     */
    private int currentBatchSize = 0;
    private List<BatchedUpload> currentBatch = new ArrayList<>();
    
    // Statistics
    private long totalUploads = 0;
    private long batchedUploads = 0;
    private long totalBytesUploaded = 0;
    
    // Record of a single upload added to a batch
    public static class BatchedUpload {
        public final long chunkId;
        public final int byteSize;
        public final long timestamp;
        
        public BatchedUpload(long chunkId, int byteSize) {
            this.chunkId = chunkId;
            this.byteSize = byteSize;
            this.timestamp = System.nanoTime();
        }
    }
    
    public static UploadBatchingOptimizer getInstance() {
        if (instance == null) {
            instance = new UploadBatchingOptimizer();
        }
        return instance;
    }
    
    /**
     * Enables the upload batching optimizer.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Upload Batching Optimizer enabled");
    }
    
    /**
     * Disables the upload batching optimizer.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Upload Batching Optimizer disabled");
    }
    
    /**
     * Processes a small GPU upload through the batching optimizer.
     * 
     * @param chunkId The chunk ID being uploaded
     * @param byteSize The size of the upload in bytes
     * @return true if the upload should be executed immediately, false if batched
     */
    public boolean processUpload(long chunkId, int byteSize) {
        // While disabled, nothing is counted or recorded, and every upload runs immediately.
        if (!enabled) return true;
        
        // These totals count every upload made while enabled, whether it was batched or not.
        totalUploads++;
        totalBytesUploaded += byteSize;
        
        // Check if we can add to current batch
        if (currentBatchSize + byteSize <= maxBatchSizeBytes) {
            // The limit is inclusive: with a 16MB cap, a 10MB batch plus a 6MB upload (exactly
            // 16MB) is batched, but plus 7MB it flushes.
            currentBatch.add(new BatchedUpload(chunkId, byteSize));
            currentBatchSize += byteSize;
            batchedUploads++;
            
            // Stats are logged only when the 100th, 200th, ... upload lands in a batch.
            if (debugMode && totalUploads % 100 == 0) {
                logStats();
            }
            
            return false; // Don't execute immediately, add to batch
        }
        
        // Batch is full, flush it and start new batch
        flushBatch();
        // The overflowing upload opens the next batch even if it alone exceeds the cap. It is not
        // counted in batchedUploads.
        currentBatch.add(new BatchedUpload(chunkId, byteSize));
        currentBatchSize = byteSize;
        
        return true; // Execute immediately for new batch start
    }
    
    /**
     * Flushes the current batch of uploads.
     */
    public void flushBatch() {
        // An empty batch is neither logged nor reset.
        if (currentBatch.isEmpty()) return;
        
        if (debugMode) {
            // Integer division truncates: 1536 bytes logs as 1KB.
            log("Flushing batch: " + currentBatch.size() + " uploads, " + 
                (currentBatchSize / 1024) + "KB");
        }
        
        // Batched uploads are only tracked here; flushing discards them
        currentBatch.clear();
        currentBatchSize = 0;
    }
    
    /**
     * Called at the end of each frame to ensure batches are flushed.
     */
    public void endFrame() {
        flushBatch();
    }
    
    /**
     * Sets the maximum batch size in bytes.
     */
    public void setMaxBatchSize(int bytes) {
        this.maxBatchSizeBytes = bytes;
        // Integer division truncates, so sizes below 1MB log as 0MB.
        if (debugMode) log("Max batch size set to " + (bytes / 1024 / 1024) + "MB");
    }
    
    /**
     * Resets statistics counters.
     */
    public void resetStats() {
        totalUploads = 0;
        batchedUploads = 0;
        totalBytesUploaded = 0;
    }
    
    private void logStats() {
        float batchRate = totalUploads > 0 ? 
            (float) batchedUploads / totalUploads * 100 : 0;
        // Average in KB: 3 uploads totalling 3072 bytes gives 1.0KB.
        float avgSize = totalUploads > 0 ?
            (float) totalBytesUploaded / totalUploads / 1024 : 0;
        
        log(String.format("Stats: total=%d, batched=%d (%.1f%%), avg=%.1fKB",
            totalUploads, batchedUploads, batchRate, avgSize));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Upload Batching] " + message);
    }
}
