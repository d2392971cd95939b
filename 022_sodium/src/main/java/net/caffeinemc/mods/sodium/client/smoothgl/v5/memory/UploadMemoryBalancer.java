/*
 * Queues chunk upload tasks and hands them out in the order they were added, stopping once the
 * bytes given out in the current frame would pass a per-frame cap. A caller calls beginFrame each
 * frame to reset the count, then calls getNextUploadTask until it returns null. Without beginFrame
 * the count never falls and the queue stops draining. While disabled, new tasks are dropped and
 * none are handed out, but queued tasks stay.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.memory;

import java.util.LinkedList;
import java.util.Queue;

public class UploadMemoryBalancer {
    private static UploadMemoryBalancer instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    public static class UploadTask {
        int chunkX;
        int chunkZ;
        long sizeBytes;
        int priority;
        
        UploadTask(int chunkX, int chunkZ, long sizeBytes, int priority) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.sizeBytes = sizeBytes;
            this.priority = priority;
        }
    }
    
    private Queue<UploadTask> uploadQueue = new LinkedList<>();
    private long maxUploadPerFrame = 8 * 1024 * 1024; // 8MB default
    /**
     * Sum of sizeBytes for tasks handed out since the last beginFrame; it can exceed the cap by
     * the first task of a frame.
     */
    private long currentFrameUpload = 0;
    
    public static UploadMemoryBalancer getInstance() {
        if (instance == null) {
            instance = new UploadMemoryBalancer();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Upload Memory Balancer enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Upload Memory Balancer disabled");
        }
    }
    
    public void beginFrame() {
        if (!enabled) {
            return;
        }
        
        currentFrameUpload = 0;
    }
    
    public void addUploadTask(int chunkX, int chunkZ, long sizeBytes, int priority) {
        if (!enabled) {
            return;
        }
        
        uploadQueue.add(new UploadTask(chunkX, chunkZ, sizeBytes, priority));
    }
    
    public UploadTask getNextUploadTask() {
        if (!enabled) {
            return null;
        }
        
        UploadTask task = uploadQueue.peek();
        if (task == null) {
            return null;
        }
        
        // Only the head is considered. If it does not fit after bytes were used this frame, null is
        // returned even when a later, smaller task would fit. With a cap of 8 MB, 5 MB used and a
        // 4 MB head, nothing more is returned until the next beginFrame.
        if (currentFrameUpload > 0 && currentFrameUpload + task.sizeBytes > maxUploadPerFrame) {
            return null;
        }
        
        // Reached when nothing has been handed out yet this frame or when the head fits, so the
        // first task of each frame passes whatever its size. With the 8 MB cap, a 12 MB head at
        // frame start is returned and the frame total becomes 12 MB, which blocks the rest of that
        // frame.
        currentFrameUpload += task.sizeBytes;
        return uploadQueue.poll();
    }
    
    public int getPendingUploadCount() {
        return uploadQueue.size();
    }
    
    public long getCurrentFrameUpload() {
        return currentFrameUpload;
    }
    
    /**
     * Takes effect for the next getNextUploadTask call, including within the current frame.
     */
    public void setMaxUploadPerFrame(long bytes) {
        this.maxUploadPerFrame = bytes;
    }
    
    /**
     * Drops queued tasks without touching this frame's byte count.
     */
    public void clearQueue() {
        uploadQueue.clear();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Upload Memory Balancer] " + message);
    }
}
