/*
 * Tracks bytes claimed from a single particle buffer, a counter object that enable creates at the
 * configured size. allocate checks remaining capacity and counts the request, bind counts bindings
 * on the buffer, and resetFrame clears both the used bytes and the bind count. Because the buffer
 * exists only after the first enable, every operation on it first checks for null. Statistics on
 * successful requests drive the shared ratio and the log line.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

/**
 * SmoothGL V5 Shared Particle Buffers
 * 
 * Goal: 파티클 버퍼 통합으로 바인딩 횟수 감소
 * - 구현: 통합 버퍼 + Sub-allocation
 * 
 * 특징: 파티클별 버퍼를 하나로 통합
 */
public class SharedParticleBuffers {
    private static SharedParticleBuffers instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Single shared buffer
    public static class SharedBuffer {
        final int bufferSize;
        int used = 0;
        /**
         * bind raises this count and reset clears it.
         */
        int bindCount = 0;
        
        SharedBuffer(int size) {
            this.bufferSize = size;
        }
        
        boolean canAllocate(int bytes) {
            return (used + bytes) <= bufferSize;
        }
        
        void allocate(int bytes) {
            used += bytes;
        }
        
        void reset() {
            used = 0;
            bindCount = 0;
        }
        
        float getUsage() {
            return bufferSize != 0 ? (float) used / bufferSize : 0.0f;
        }
    }
    
    private SharedBuffer sharedBuffer;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. This value is read by enable and replaced by
     * setBufferSize.
     */
    private int defaultBufferSize = 16 * 1024 * 1024; // 16MB
    
    // Statistics
    private long totalAllocations = 0;
    private long sharedAllocations = 0;
    private long savedBinds = 0;
    
    public static SharedParticleBuffers getInstance() {
        if (instance == null) {
            instance = new SharedParticleBuffers();
        }
        return instance;
    }
    
    /**
     * Enable shared particle buffers
     */
    public void enable() {
        this.enabled = true;
        // Each enable builds a fresh buffer, so enabling again throws away earlier used bytes and
        // bind count. The log shows the size in whole megabytes, for example 16.
        this.sharedBuffer = new SharedBuffer(defaultBufferSize);
        if (debugMode) {
            log("Shared Particle Buffers enabled (size=" + (defaultBufferSize / 1024 / 1024) + "MB)");
        }
    }
    
    /**
     * Disable shared particle buffers
     */
    public void disable() {
        // The buffer is kept, so getBufferUsage still reports its last value after disabling.
        this.enabled = false;
        if (debugMode) {
            log("Shared Particle Buffers disabled");
        }
    }
    
    /**
     * Allocate from shared buffer
     */
    public boolean allocate(int bytes) {
        if (!enabled || sharedBuffer == null) return false;
        
        totalAllocations++;
        
        if (sharedBuffer.canAllocate(bytes)) {
            sharedBuffer.allocate(bytes);
            sharedAllocations++;
            // This is raised together with sharedAllocations and both are cleared by resetStats,
            // so the two stay equal.
            savedBinds++; // Each allocation saves a bind
            return true;
        }
        
        return false;
    }
    
    /**
     * Simulate buffer binding (increment counter)
     */
    public void bind() {
        if (!enabled || sharedBuffer == null) return;
        sharedBuffer.bindCount++;
    }
    
    /**
     * Reset buffer for new frame
     */
    public void resetFrame() {
        if (!enabled || sharedBuffer == null) return;
        // Only the buffer's per-frame state is cleared; the totals remain until resetStats.
        sharedBuffer.reset();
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
    public float getBufferUsage() {
        return sharedBuffer != null ? sharedBuffer.getUsage() : 0.0f;
    }
    
    /**
     * Get saved binds
     */
    public long getSavedBinds() {
        return savedBinds;
    }
    
    /**
     * Set buffer size
     */
    public void setBufferSize(int bytes) {
        // Before the first enable this only stores the size. After that it swaps in a new, empty
        // buffer, even while disabled, which drops the current used bytes and bind count.
        this.defaultBufferSize = bytes;
        if (sharedBuffer != null) {
            this.sharedBuffer = new SharedBuffer(bytes);
        }
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalAllocations = 0;
        sharedAllocations = 0;
        savedBinds = 0;
    }
    
    /**
     * Log statistics
     */
    private void logStats() {
        // Both fractions are multiplied by 100 so they print as percentages.
        float sharedRatio = getSharedRatio() * 100;
        float bufferUsage = getBufferUsage() * 100;
        log(String.format("Stats: total=%d, shared=%.1f%%, usage=%.1f%%, savedBinds=%d", 
            totalAllocations, sharedRatio, bufferUsage, savedBinds));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Shared Particle Buffers] " + message);
    }
}
