package net.caffeinemc.mods.sodium.client.smoothgl.v5.pipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * V5 Pipeline Trace - Focused mesh ↔ upload ↔ render consistency checker.
 * 
 * Tracks each chunk's progress through the mesh, upload and render stages.
 */
public class PipelineTrace {
    /**
     * volatile is what makes the double-checked lock in getInstance publish a fully built
     * instance.
     */
    private static volatile PipelineTrace INSTANCE;
    
    // Master switches
    private volatile boolean enabled = false;
    private boolean debugMode = false;
    
    // Chunk state tracking
    public static class ChunkState {
        public boolean meshValid = false;
        public boolean uploadValid = false;
        public boolean renderReady = false;
        public Stage lastStage = null;
        public long lastStageTime = 0;
    }
    
    // Pipeline stages
    public enum Stage {
        ENTERED_MESHING,      // Chunk entered meshing stage
        MESH_CREATED,         // Mesh data created
        UPLOAD_QUEUED,        // Added to upload queue
        UPLOAD_COMPLETED,     // GPU upload completed
        RENDER_SUBMITTED      // Submitted to render list
    }
    
    // Chunk tracking by id - use ConcurrentHashMap for thread safety
    private Map<Long, ChunkState> chunkStates = new ConcurrentHashMap<>();
    
    // Statistics
    private final AtomicLong totalChunks = new AtomicLong(0);
    private final AtomicLong invalidChunks = new AtomicLong(0);
    
    public static PipelineTrace getInstance() {
        // Reads the volatile field once on the fast path, then re-checks it under the lock so only
        // one instance is ever created.
        PipelineTrace local = INSTANCE;
        if (local == null) {
            synchronized (PipelineTrace.class) {
                local = INSTANCE;
                if (local == null) {
                    local = new PipelineTrace();
                    INSTANCE = local;
                }
            }
        }
        return local;
    }
    
    /**
     * Enable the pipeline trace
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Pipeline Trace enabled");
        }
    }
    
    /**
     * Disable the pipeline trace
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Pipeline Trace disabled");
        }
    }
    
    /**
     * Record that a chunk has reached the given pipeline stage.
     */
    public void markStage(long chunkId, Stage stage) {
        if (!enabled) return;
        
        // A chunk first seen here gets a fresh state, but totalChunks is not incremented; only
        // beginChunk counts.
        ChunkState state = chunkStates.computeIfAbsent(chunkId, k -> new ChunkState());
        state.lastStage = stage;
        state.lastStageTime = System.nanoTime();
        
        switch (stage) {
            case MESH_CREATED:
                state.meshValid = true;
                break;
            case UPLOAD_COMPLETED:
                state.uploadValid = true;
                break;
            // The entry stays until endChunk stops tracking it.
            case RENDER_SUBMITTED:
                state.renderReady = true;
                break;
        }
        
        // Periodic stats logging
        if (debugMode && (totalChunks.get() & 0xFFF) == 0) {
            // Logs whenever totalChunks is a multiple of 4096 (0, 4096, 8192 and so on), which
            // includes every call before any chunk has begun.
            logStats();
        }
    }
    
    /**
     * Check if a chunk is in valid state for rendering.
     * Returns true only if mesh, upload and render stages are all marked.
     */
    public boolean isChunkValid(long chunkId) {
        // Disabled means every chunk counts as valid.
        if (!enabled) return true;  // Guard: If disabled, assume valid
        
        ChunkState state = chunkStates.get(chunkId);
        if (state == null) {
            // Unknown chunk
            return false;
        }
        
        // STRICT: All 3 stages must be valid before rendering!
        boolean valid = state.meshValid && state.uploadValid && state.renderReady;
        
        if (!valid) {
            // Counted per failed check, not per chunk. Repeated queries count again, so the
            // invalid rate can exceed 100%.
            invalidChunks.incrementAndGet();
            if (debugMode) {
                log("INVALID chunk " + chunkId + ": mesh=" + state.meshValid + 
                    ", upload=" + state.uploadValid + ", render=" + state.renderReady);
            }
        }
        
        return valid;
    }
    
    /**
     * Begin tracking a new chunk
     */
    public void beginChunk(long chunkId) {
        if (!enabled) return;
        
        // Replaces any existing state, so all three flags restart as false.
        chunkStates.put(chunkId, new ChunkState());
        totalChunks.incrementAndGet();
    }
    
    /**
     * Stop tracking a chunk
     */
    public void endChunk(long chunkId) {
        if (!enabled) return;
        
        chunkStates.remove(chunkId);
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        // Tracked chunk states are kept; only the counters reset.
        totalChunks.set(0);
        invalidChunks.set(0);
    }
    
    private void logStats() {
        long total = totalChunks.get();
        long invalid = invalidChunks.get();
        // Guarded against zero chunks; for example, 5 invalid out of 200 logs 2.5%.
        float invalidRate = total > 0 ? (float) invalid / total * 100 : 0;
        
        log(String.format("Stats: total=%d, invalid=%d (%.1f%%)", 
            total, invalid, invalidRate));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Pipeline] " + message);
    }
}
