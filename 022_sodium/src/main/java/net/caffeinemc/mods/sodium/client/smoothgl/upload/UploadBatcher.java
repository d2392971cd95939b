package net.caffeinemc.mods.sodium.client.smoothgl.upload;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Upload Batching Manager
 * 
 * Collects buffer updates that occur within the same frame, up to a per-frame cap.
 */
public class UploadBatcher {
    // Configuration
    // Volatile for thread safety with config updates
    private static volatile int MAX_BYTES_PER_FRAME = 16 * 1024 * 1024; // 16MB default
    private static volatile int SMALL_BUFFER_THRESHOLD = 64 * 1024; // 64KB
    
    // Per-frame state
    private final List<PendingUpload> pendingUploads = new ArrayList<>();
    /**
     * The sum of the sizes of the queued uploads. Only clear() resets it.
     */
    private int currentFrameBytes = 0;
    
    // Toggle state - Volatile for thread safety with config updates
    private static volatile boolean enabled = false;
    
    /**
     * Represents a pending upload operation.
     */
    public static class PendingUpload {
        public final ByteBuffer data;
        public final long targetOffset;
        public final int size;
        
        public PendingUpload(ByteBuffer data, long targetOffset) {
            this.data = data;
            this.targetOffset = targetOffset;
            // The size is taken when the upload is queued. Moving the buffer's position afterwards
            // does not update it.
            this.size = data.remaining();
        }
    }
    
    /**
     * Adds an upload operation to the batch, respecting the per-frame cap.
     * 
     * @param data   The data to upload
     * @param targetOffset The offset in the target buffer
     * @return true if the upload was added, false if batching is disabled or the per-frame cap was reached
     */
    public boolean addUpload(ByteBuffer data, long targetOffset) {
        // False here means nothing was queued and the caller uploads directly.
        if (!enabled) {
            // Batching disabled - return false to indicate immediate upload
            return false;
        }
        
        int size = data.remaining();
        
        // Check per-frame cap
        if (currentFrameBytes + size > MAX_BYTES_PER_FRAME) {
            // Reaching the cap exactly is allowed. With a 16 MiB cap and 15 MiB queued, a 2 MiB
            // upload is rejected and the counter is unchanged.
            return false; // Signal to caller: upload immediately
        }
        
        pendingUploads.add(new PendingUpload(data, targetOffset));
        currentFrameBytes += size;
        return true;
    }
    
    /**
     * Returns a sorted list of pending uploads (largest first).
     * The caller should process these in order.
     * 
     * @return Sorted list of pending uploads
     */
    public List<PendingUpload> getSortedUploads() {
        // Sort by size descending (largest first)
        pendingUploads.sort(Comparator.comparingInt((PendingUpload u) -> -u.size));
        // Sorting reorders the internal list in place, and equal sizes keep insertion order. The
        // returned list is a copy, but its entries are shared.
        return new ArrayList<>(pendingUploads);
    }
    
    /**
     * Clears all pending uploads and resets frame state.
     */
    public void clear() {
        pendingUploads.clear();
        currentFrameBytes = 0;
    }
    
    /**
     * Returns the number of pending uploads.
     */
    public int getUploadCount() {
        return pendingUploads.size();
    }
    
    /**
     * Returns the total bytes pending for this frame.
     */
    public int getCurrentFrameBytes() {
        return currentFrameBytes;
    }
    
    // Configuration methods
    
    /**
     * Sets the maximum bytes to upload per frame.
     * @param bytes Maximum bytes per frame
     */
    public static void setMaxBytesPerFrame(int bytes) {
        // Static, so this affects every instance. Lowering it never drops queued uploads; it only
        // rejects further adds.
        MAX_BYTES_PER_FRAME = Math.max(1024, bytes); // Minimum 1KB
    }
    
    /**
     * Gets the maximum bytes to upload per frame.
     */
    public static int getMaxBytesPerFrame() {
        return MAX_BYTES_PER_FRAME;
    }
    
    /**
     * Sets the threshold for considering a buffer "small" for batching.
     * @param bytes Small buffer threshold in bytes
     */
    public static void setSmallBufferThreshold(int bytes) {
        // Clamped to at least 1024, like the per-frame cap.
        SMALL_BUFFER_THRESHOLD = Math.max(1024, bytes); // Minimum 1KB
    }
    
    /**
     * Gets the small buffer threshold.
     */
    public static int getSmallBufferThreshold() {
        return SMALL_BUFFER_THRESHOLD;
    }
    
    /**
     * Enables or disables upload batching.
     * @param enabled true to enable batching
     */
    public static void setEnabled(boolean enabled) {
        // Shared by all instances. Disabling does not clear uploads that are already queued.
        UploadBatcher.enabled = enabled;
    }
    
    /**
     * Checks if upload batching is enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
