package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SmoothGL V5 - Upload Pipeline Smoothing
 * 
 * Upload queuing with adaptive draining: the number of uploads run per frame
 * is adjusted based on the measured frame time.
 */
public class UploadPipelineSmoothing {
    private static UploadPipelineSmoothing instance;
    
    // Configuration
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Upload queue
    private Queue<UploadTask> uploadQueue;
    private AtomicInteger queueSize = new AtomicInteger(0);
    
    // Adaptive draining
    private int maxUploadsPerFrame = 8;
    private int currentFrameUploads = 0;
    private float frameTimeTarget = 16.6f; // 60 FPS target
    private float currentFrameTime = 16.6f;
    
    // Upload task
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
    
    /**
     * Get singleton instance
     */
    public static UploadPipelineSmoothing getInstance() {
        if (instance == null) {
            instance = new UploadPipelineSmoothing();
        }
        return instance;
    }
    
    /**
     * Enable upload pipeline smoothing
     */
    public void enable() {
        this.enabled = true;
        // The FIFO queue is created on first enable and kept across later enables.
        if (this.uploadQueue == null) {
            this.uploadQueue = new LinkedList<>();
        }
        if (debugMode) {
            log("Upload Pipeline Smoothing V5 enabled");
        }
    }
    
    /**
     * Disable upload pipeline smoothing
     */
    public void disable() {
        this.enabled = false;
        if (uploadQueue != null) {
            uploadQueue.clear();
            queueSize.set(0);
        }
        if (debugMode) {
            log("Upload Pipeline Smoothing V5 disabled");
        }
    }
    
    /**
     * Update frame time for adaptive draining
     */
    public void updateFrameTime(float frameTime) {
        // With the 16.6 ms target, frames over 19.92 ms lower the limit toward 4 and frames under
        // 13.28 ms raise it toward 16. Frame times in between leave it unchanged. From the default
        // of 8, four slow frames reach the floor.
        this.currentFrameTime = frameTime;
        
        // Adjust max uploads based on frame time
        if (frameTime > frameTimeTarget * 1.2f) {
            // Frame is slow, reduce uploads
            maxUploadsPerFrame = Math.max(4, maxUploadsPerFrame - 1);
        } else if (frameTime < frameTimeTarget * 0.8f) {
            // Frame is fast, increase uploads
            maxUploadsPerFrame = Math.min(16, maxUploadsPerFrame + 1);
        }
    }
    
    /**
     * Queue upload task
     */
    public void addUpload(long chunkId, int uploadSize, Runnable uploadTask) {
        if (!enabled || uploadQueue == null) {
            return;
        }
        
        UploadTask task = new UploadTask(chunkId, uploadSize, uploadTask);
        uploadQueue.add(task);
        queueSize.incrementAndGet();
    }
    
    /**
     * Process uploads for current frame
     */
    public void processFrame() {
        if (!enabled || uploadQueue == null) {
            return;
        }
        
        currentFrameUploads = 0;
        
        // Process uploads up to max limit for this frame
        while (!uploadQueue.isEmpty() && currentFrameUploads < maxUploadsPerFrame) {
            UploadTask task = uploadQueue.poll();
            if (task != null) {
                task.uploadTask.run();
                currentFrameUploads++;
                queueSize.decrementAndGet();
            }
        }
    }
    
    /**
     * Reset frame counters
     */
    public void resetFrame() {
        currentFrameUploads = 0;
    }
    
    /**
     * Get queue size
     */
    public int getQueueSize() {
        return queueSize.get();
    }
    
    /**
     * Get max uploads per frame
     */
    public int getMaxUploadsPerFrame() {
        return maxUploadsPerFrame;
    }
    
    /**
     * Set max uploads per frame
     */
    public void setMaxUploadsPerFrame(int count) {
        // Not clamped here. A value above 16 is cut to 16 by the next fast frame, and a value
        // below 4 is raised to 4 by the next slow frame.
        this.maxUploadsPerFrame = count;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Upload Smoothing] " + message);
    }
}
