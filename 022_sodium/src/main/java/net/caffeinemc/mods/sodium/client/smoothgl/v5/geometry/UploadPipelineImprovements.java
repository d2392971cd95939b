package net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * SmoothGL V5 - Upload Pipeline Improvements
 * Queues chunk uploads and runs them with per-frame count and size limits.
 * 
 * This optimizer provides:
 * - Per-frame upload limits
 * - Upload queue management
 */
public class UploadPipelineImprovements {
    private static UploadPipelineImprovements instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Upload configuration
    private int maxUploadsPerFrame = 16;
    private int currentFrameUploads = 0;
    private int maxUploadSizePerFrame = 16 * 1024 * 1024; // 16MB
    private int currentFrameUploadSize = 0;
    
    // Upload tracking
    private int maxSliceSize = 4 * 1024 * 1024; // 4MB max slice
    /**
     * processFrame runs queued tasks in insertion order.
     */
    private List<UploadTask> uploadQueue = new ArrayList<>();
    /**
     * Sum of queued upload sizes since the last processFrame, reset together with the queue.
     */
    private int currentBatchSize = 0;
    
    // Statistics
    private long totalUploads = 0;
    private long slicedUploads = 0;
    private long groupedUploads = 0;
    
    /**
     * Inner class to track upload tasks.
     */
    public static class UploadTask {
        final long chunkId;
        final int uploadSize;
        final Runnable uploadTask;
        
        UploadTask(long chunkId, int uploadSize, Runnable uploadTask) {
            this.chunkId = chunkId;
            this.uploadSize = uploadSize;
            this.uploadTask = uploadTask;
        }
    }
    
    public static UploadPipelineImprovements getInstance() {
        if (instance == null) {
            instance = new UploadPipelineImprovements();
        }
        return instance;
    }
    
    /**
     * Enables the upload pipeline improvements.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Upload Pipeline Improvements enabled");
    }
    
    /**
     * Disables the upload pipeline improvements.
     */
    public void disable() {
        this.enabled = false;
        for (UploadTask task : uploadQueue) {
            task.uploadTask.run();
        }
        uploadQueue.clear();
        currentBatchSize = 0;
        if (debugMode) log("Upload Pipeline Improvements disabled");
    }
    
    /**
     * Processes an upload task through the pipeline.
     * 
     * @param chunkId The chunk ID being uploaded
     * @param uploadSize The size of the upload in bytes
     * @param uploadTask The actual upload task to execute
     */
    public void addUpload(long chunkId, int uploadSize, Runnable uploadTask) {
        // While disabled, the task runs at once on the caller's thread and is not counted.
        if (!enabled) {
            // Pass through directly if not enabled
            uploadTask.run();
            return;
        }
        
        // Add to upload queue for batch processing
        uploadQueue.add(new UploadTask(chunkId, uploadSize, uploadTask));
        currentBatchSize += uploadSize;
    }
    
    /**
     * Processes uploads for the current frame.
     */
    public void processFrame() {
        if (!enabled) return;
        
        // The per-frame counters are reset here, so calling resetFrame first is not required.
        currentFrameUploads = 0;
        currentFrameUploadSize = 0;
        
        // Process uploads up to limits
        for (UploadTask task : uploadQueue) {
            // The loop stops at the first task that does not fit; it does not skip ahead. With a
            // 16MB limit and queued tasks of 10MB, 8MB and 1MB, only the 10MB task runs. A single
            // task over the limit runs alone when it is the first task of the frame.
            if (currentFrameUploads >= maxUploadsPerFrame || 
                (currentFrameUploads > 0 && currentFrameUploadSize + task.uploadSize > maxUploadSizePerFrame)) {
                break;
            }
            
            // Uploads larger than the slice size are only counted, not split
            if (task.uploadSize > maxSliceSize) {
                slicedUploads++;
            }
            
            // The loop iterates uploadQueue directly, so a task must not call addUpload while
            // enabled. Doing so would modify the list mid-iteration and throw
            // ConcurrentModificationException.
            task.uploadTask.run();
            currentFrameUploads++;
            currentFrameUploadSize += task.uploadSize;
            totalUploads++;
            
            // Counted as grouped when several uploads were queued together
            if (uploadQueue.size() > 1) {
                // The size checked is the queue size for the whole frame, so every task run from a
                // multi-task queue counts as grouped.
                groupedUploads++;
            }
        }
        
        // Remove only the uploads that ran; the rest wait for the next frame
        uploadQueue.subList(0, currentFrameUploads).clear();
        currentBatchSize -= currentFrameUploadSize;
    }
    
    /**
     * Resets the frame tracking.
     */
    public void resetFrame() {
        currentFrameUploads = 0;
        currentFrameUploadSize = 0;
    }
    
    /**
     * Sets the maximum uploads per frame.
     * 
     * @param count Maximum uploads per frame
     */
    public void setMaxUploadsPerFrame(int count) {
        // A count of 0 or less makes processFrame run no tasks.
        this.maxUploadsPerFrame = count;
    }
    
    /**
     * Sets the maximum total upload size per frame.
     * 
     * @param bytes Maximum bytes per frame
     */
    public void setMaxUploadSizePerFrame(int bytes) {
        this.maxUploadSizePerFrame = bytes;
    }
    
    /**
     * Sets the maximum slice size for split uploads.
     * 
     * @param bytes Maximum slice size
     */
    public void setMaxSliceSize(int bytes) {
        this.maxSliceSize = bytes;
    }
    
    /**
     * Gets the ratio of uploads that were sliced.
     * 
     * @return Sliced upload ratio
     */
    public float getSliceRatio() {
        // Returns 0 instead of dividing by zero when no uploads are recorded.
        if (totalUploads == 0) return 0.0f;
        return (float) slicedUploads / totalUploads;
    }
    
    /**
     * Gets the ratio of uploads that were grouped.
     * 
     * @return Grouped upload ratio
     */
    public float getGroupRatio() {
        if (totalUploads == 0) return 0.0f;
        return (float) groupedUploads / totalUploads;
    }
    
    /**
     * Resets statistics counters.
     */
    public void resetStats() {
        totalUploads = 0;
        slicedUploads = 0;
        groupedUploads = 0;
    }
    
    private void logStats() {
        float sliceRatio = getSliceRatio() * 100;
        float groupRatio = getGroupRatio() * 100;
        
        // The frame size is printed in whole MB, so anything under 1MB shows as 0.
        log(String.format("Stats: total=%d, sliced=%.1f%%, grouped=%.1f%%, frame=%d/%d (%dMB)",
            totalUploads, sliceRatio, groupRatio, 
            currentFrameUploads, maxUploadsPerFrame, currentFrameUploadSize / (1024 * 1024)));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Upload] " + message);
    }
}
