/*
 * Tracks how many bytes have been claimed in each of three typed buffer pools per frame, with no
 * real GPU storage behind them, only counters. A request goes through allocate, which lazily
 * creates the pool for its type via getBuffer and then checks capacity before adding to its used
 * count. resetFrame sets every pool's used count back to zero. Separate counters record how many
 * requests fit, and these feed the shared ratio and the log line.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

import java.util.HashMap;
import java.util.Map;

/**
 * SmoothGL V5 Shared Buffers
 * 
 * Goal: 버퍼 공유로 바인딩 횟수 감소
 * - 대상: Vertex, Index, Uniform Buffer
 * - 구현: 타입별 버퍼 + Sub-allocation
 * 
 * 특징: 프레임마다 버퍼 재사용
 */
public class SharedBuffers {
    private static SharedBuffers instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Buffer types
    public enum BufferType {
        VERTEX,
        INDEX,
        UNIFORM
    }
    
    // Buffer pool
    public static class SharedBuffer {
        final BufferType type;
        int size = 0;
        /**
         * The default capacity is 1,048,576 bytes. For example, a pool with 1,000,000 bytes used
         * rejects a 100,000-byte request because the total of 1,100,000 is over the cap.
         */
        int maxSize = 1024 * 1024; // 1MB default
        int used = 0;
        
        SharedBuffer(BufferType type) {
            this.type = type;
        }
        
        boolean canAllocate(int bytes) {
            return (used + bytes) <= maxSize;
        }
        
        void allocate(int bytes) {
            used += bytes;
        }
        
        void reset() {
            used = 0;
        }
        
        /**
         * maxSize can be set to zero through setMaxBufferSize, so the guard returns 0 instead of
         * dividing by zero.
         */
        float getUsage() {
            return maxSize != 0 ? (float) used / maxSize : 0.0f;
        }
    }
    
    /**
     * Entries are added only by getBuffer, so there is at most one pool per BufferType.
     */
    private Map<BufferType, SharedBuffer> buffers = new HashMap<>();
    
    // Statistics
    private long totalAllocations = 0;
    private long sharedAllocations = 0;
    private long drawCalls = 0;
    
    public static SharedBuffers getInstance() {
        if (instance == null) {
            instance = new SharedBuffers();
        }
        return instance;
    }
    
    /**
     * Enable shared buffers
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Shared Buffers enabled");
        }
    }
    
    /**
     * Disable shared buffers
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Shared Buffers disabled");
        }
    }
    
    /**
     * Get or create buffer
     */
    private SharedBuffer getBuffer(BufferType type) {
        SharedBuffer buffer = buffers.get(type);
        if (buffer == null) {
            buffer = new SharedBuffer(type);
            buffers.put(type, buffer);
        }
        return buffer;
    }
    
    /**
     * Allocate shared buffer space
     */
    public boolean allocate(BufferType type, int bytes) {
        // While disabled, nothing is counted and no pool is created.
        if (!enabled) return false;
        
        SharedBuffer buffer = getBuffer(type);
        // Every enabled request is counted, including ones that don't fit, so getSharedRatio is
        // the fraction that succeeded; 3 of 4 fitting gives 0.75.
        totalAllocations++;
        
        if (buffer.canAllocate(bytes)) {
            buffer.allocate(bytes);
            sharedAllocations++;
            return true;
        }
        
        // A rejected request leaves used unchanged.
        return false;
    }
    
    /**
     * Reset buffer for new frame
     */
    public void resetFrame() {
        // Only used is cleared here; maxSize and the statistics are kept.
        if (!enabled) return;
        
        for (SharedBuffer buffer : buffers.values()) {
            buffer.reset();
        }
    }
    
    /**
     * Get shared allocation ratio
     */
    public float getSharedRatio() {
        if (totalAllocations == 0) return 0.0f;
        return (float) sharedAllocations / totalAllocations;
    }
    
    /**
     * Get buffer usage
     */
    public float getBufferUsage(BufferType type) {
        // This uses buffers.get rather than getBuffer, so asking about a type does not create a
        // pool for it, and a missing pool reports 0.
        SharedBuffer buffer = buffers.get(type);
        return buffer != null ? buffer.getUsage() : 0.0f;
    }
    
    /**
     * Set buffer max size
     */
    public void setMaxBufferSize(BufferType type, int bytes) {
        SharedBuffer buffer = getBuffer(type);
        // This creates the pool if needed and works even while disabled. used is not trimmed, so
        // lowering the cap below used makes getUsage return more than 1.
        buffer.maxSize = bytes;
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // Pool usage is left as it is; resetFrame clears that instead.
        totalAllocations = 0;
        sharedAllocations = 0;
        drawCalls = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        // Ratios are scaled to percentages; the UNIFORM pool is not reported.
        float sharedRatio = getSharedRatio() * 100;
        float vertexUsage = getBufferUsage(BufferType.VERTEX) * 100;
        float indexUsage = getBufferUsage(BufferType.INDEX) * 100;
        
        log(String.format("Stats: total=%d, shared=%.1f%%, vertex=%.1f%%, index=%.1f%%", 
            totalAllocations, sharedRatio, vertexUsage, indexUsage));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Shared Buffers] " + message);
    }
}
