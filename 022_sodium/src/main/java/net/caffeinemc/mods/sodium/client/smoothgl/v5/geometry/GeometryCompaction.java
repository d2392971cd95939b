package net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry;

import java.util.HashMap;
import java.util.Map;

/**
 * SmoothGL V5 - Geometry Compaction
 * Reduces duplicate vertices in chunk geometry.
 * 
 * This optimizer provides:
 * - Duplicate vertex elimination
 * - Compaction statistics for chunk geometry data
 */
public class GeometryCompaction {
    private static GeometryCompaction instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Compaction statistics
    private long verticesBefore = 0;
    private long verticesAfter = 0;
    private long processedChunks = 0;
    
    // Vertex deduplication cache
    private Map<Long, Integer> vertexCache;
    private long currentChunkId = -1;
    
    public static GeometryCompaction getInstance() {
        if (instance == null) {
            instance = new GeometryCompaction();
        }
        return instance;
    }
    
    /**
     * Enables the geometry compaction.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Geometry Compaction enabled");
    }
    
    /**
     * Disables the geometry compaction.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Geometry Compaction disabled");
    }
    
    /**
     * Begins processing a new chunk.
     * 
     * @param chunkId The chunk ID
     */
    public void beginChunk(long chunkId) {
        this.currentChunkId = chunkId;
        // A fresh map per chunk means vertices are deduplicated only within one chunk, never
        // across chunks.
        this.vertexCache = new HashMap<>();
    }
    
    /**
     * Processes a vertex through the deduplication system.
     * 
     * @param vertexKey A unique key for the vertex
     * @return true if the vertex should be added, false if duplicate
     */
    public boolean processVertex(long vertexKey) {
        // While disabled, every vertex is kept and the cache is not touched.
        if (!enabled) return true;
        
        // Check if vertex already exists in cache
        if (vertexCache.containsKey(vertexKey)) {
            return false; // Duplicate vertex
        }
        
        // Add new vertex to cache
        vertexCache.put(vertexKey, vertexCache.size());
        return true;
    }
    
    /**
     * Ends processing for the current chunk.
     * 
     * @param originalVertexCount The original vertex count before compaction
     * @return The compacted vertex count
     */
    public int endChunk(int originalVertexCount) {
        if (!enabled) return originalVertexCount;
        
        verticesBefore += originalVertexCount;
        // The result is the number of unique keys seen, whatever count was passed in: 600 vertices
        // with 400 distinct keys give 400.
        int compactedCount = vertexCache.size();
        verticesAfter += compactedCount;
        processedChunks++;
        
        // Stats are logged on every 10th chunk.
        if (debugMode && processedChunks % 10 == 0) {
            logStats();
        }
        
        // Clearing here lets the next chunk start empty even before beginChunk replaces the map.
        vertexCache.clear();
        return compactedCount;
    }
    
    /**
     * Gets the compaction ratio.
     * 
     * @return The ratio of final to original vertices
     */
    public float getCompactionRatio() {
        // Returns 1.0, meaning no reduction, when nothing has been processed.
        if (verticesBefore == 0) return 1.0f;
        return (float) verticesAfter / verticesBefore;
    }
    
    /**
     * Resets statistics counters.
     */
    public void resetStats() {
        verticesBefore = 0;
        verticesAfter = 0;
        processedChunks = 0;
    }
    
    private void logStats() {
        float ratio = getCompactionRatio();
        // A ratio of 0.75 logs as a 25.0% reduction.
        float reduction = (1.0f - ratio) * 100;
        
        log(String.format("Stats: chunks=%d, before=%d, after=%d, reduction=%.1f%%",
            processedChunks, verticesBefore, verticesAfter, reduction));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Geometry] " + message);
    }
}
