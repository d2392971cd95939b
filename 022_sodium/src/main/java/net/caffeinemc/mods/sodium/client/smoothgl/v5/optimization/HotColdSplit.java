package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

import java.util.ArrayList;
import java.util.List;

/**
 * Hot/Cold Split - V5 Optimization
 * Split data into hot (frequently accessed) and cold (rarely accessed)
 * Improves CPU cache efficiency
 */
public class HotColdSplit {
    
    private static HotColdSplit instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Hot data (frequently accessed, should stay in cache)
    public static class HotData {
        // Per-frame data
        List<Integer> visibleChunkIds = new ArrayList<>();
        int currentFrame;
        float currentFPS;
        
        // Per-chunk data (accessed every frame)
        int activeParticleCount;
        float cameraX, cameraY, cameraZ;
        boolean frustumChanged;
    }
    
    // Cold data (rarely accessed, can be evicted from cache)
    public static class ColdData {
        // Debug information
        String debugInfo;
        long totalFrames;
        long totalParticles;
        List<Float> fpsHistory = new ArrayList<>();
        List<Integer> particleHistory = new ArrayList<>();
        
        // Cache statistics
        int cacheHits;
        int cacheMisses;
        double cacheHitRatio;
        
        // Profiling data
        String profilingReport;
    }
    
    // Hot data instance
    private HotData hotData = new HotData();
    
    // Cold data instance
    private ColdData coldData = new ColdData();
    
    public static HotColdSplit getInstance() {
        if (instance == null) {
            instance = new HotColdSplit();
        }
        return instance;
    }
    
    /**
     * Enable Hot/Cold Split
     */
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Hot/Cold Split enabled");
        }
    }
    
    /**
     * Disable Hot/Cold Split
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Hot/Cold Split disabled");
        }
    }
    
    /**
     * Get hot data (for frequent access)
     * Contains only essential data for rendering
     */
    public HotData getHotData() {
        // This returns the live instance rather than a copy, so caller changes show up here and in
        // getHotDataSize.
        return hotData;
    }
    
    /**
     * Get cold data (for rare access)
     * Contains debug info and statistics
     */
    public ColdData getColdData() {
        return coldData;
    }
    
    /**
     * Update hot data
     * Only essential rendering data
     */
    public void updateHotData(int frame, float fps, float camX, float camY, float camZ) {
        if (!enabled) {
            return;
        }
        
        hotData.currentFrame = frame;
        hotData.currentFPS = fps;
        hotData.cameraX = camX;
        hotData.cameraY = camY;
        hotData.cameraZ = camZ;
    }
    
    /**
     * Update cold data
     * Debug info and statistics
     */
    public void updateColdData() {
        if (!enabled) {
            return;
        }
        
        // This counts calls to updateColdData, not the frame numbers passed to updateHotData.
        coldData.totalFrames++;
        
        // Update cache hit ratio
        if (coldData.cacheHits + coldData.cacheMisses > 0) {
            // With no hits or misses, the previous ratio is kept. For example, 3 hits and 1 miss
            // give 0.75.
            coldData.cacheHitRatio = (double)coldData.cacheHits / (coldData.cacheHits + coldData.cacheMisses);
        }
        
        // Update FPS history (keep last 60 samples)
        if (hotData.currentFPS > 0) {
            coldData.fpsHistory.add(hotData.currentFPS);
            if (coldData.fpsHistory.size() > 60) {
                // Each history holds at most 60 entries. remove(0) drops the oldest entry and
                // shifts the rest.
                coldData.fpsHistory.remove(0);
            }
        }
        
        // Update particle history
        coldData.particleHistory.add(hotData.activeParticleCount);
        if (coldData.particleHistory.size() > 60) {
            coldData.particleHistory.remove(0);
        }
    }
    
    /**
     * Add visible chunk ID to hot data
     */
    public void addVisibleChunk(int chunkId) {
        if (!enabled) {
            return;
        }
        
        // contains compares Integer values with equals, so a repeated id is ignored.
        if (!hotData.visibleChunkIds.contains(chunkId)) {
            hotData.visibleChunkIds.add(chunkId);
        }
    }
    
    /**
     * Clear visible chunks
     */
    public void clearVisibleChunks() {
        if (!enabled) {
            return;
        }
        
        // When disabled even the clear is skipped, so ids added while enabled remain.
        hotData.visibleChunkIds.clear();
    }
    
    /**
     * Update active particle count
     */
    public void setActiveParticleCount(int count) {
        if (!enabled) {
            return;
        }
        
        hotData.activeParticleCount = count;
    }
    
    /**
     * Increment cache hits
     */
    public void incrementCacheHit() {
        if (!enabled) {
            return;
        }
        
        coldData.cacheHits++;
    }
    
    /**
     * Increment cache misses
     */
    public void incrementCacheMiss() {
        if (!enabled) {
            return;
        }
        
        coldData.cacheMisses++;
    }
    
    /**
     * Get hot data memory size (approximate)
     */
    public int getHotDataSize() {
        int size = 0;
        // This is a rough payload estimate that ignores object headers and boxing. For example, 10
        // ids give 40 + 25 = 65.
        size += hotData.visibleChunkIds.size() * 4;  // 4 bytes per Integer
        size += 4;  // currentFrame (4 bytes)
        size += 4;  // currentFPS (4 bytes)
        size += 4;  // activeParticleCount (4 bytes)
        size += 12; // camera position (3 floats = 12 bytes)
        size += 1;  // frustumChanged (1 byte)
        return size;
    }
    
    /**
     * Get cold data memory size (approximate)
     */
    public int getColdDataSize() {
        int size = 0;
        // Strings are counted at one byte per char.
        size += (coldData.debugInfo != null ? coldData.debugInfo.length() : 0);
        size += 8;  // totalFrames (8 bytes)
        size += 8;  // totalParticles (8 bytes)
        size += coldData.fpsHistory.size() * 4;
        size += coldData.particleHistory.size() * 4;
        size += 4;  // cacheHits (4 bytes)
        size += 4;  // cacheMisses (4 bytes)
        size += 8;  // cacheHitRatio (8 bytes)
        size += (coldData.profilingReport != null ? coldData.profilingReport.length() : 0);
        return size;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Hot/Cold Split] " + message);
    }
}
