package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared Visibility System - V5 Optimization
 * Pre-computes visibility data once
 * All systems use shared data
 * Eliminates redundant calculations
 */
public class SharedVisibilitySystem {
    
    private static SharedVisibilitySystem instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Per-chunk visibility data
    public static class VisibilityData {
        // Visibility info
        float distanceToCamera;
        int distanceLevel;           // 0=close, 1=far, 2=very far, 3=extreme
        
        // Frustum culling
        boolean inFrustum;
        
        // Importance score (0.0 = not important, 1.0 = very important)
        float importance;
        
        // Optimization flags
        int qualityLevel;            // 0-3 based on distance
        
        // Cache info
        int frameNumber;             // Frame when data was computed
        boolean valid;               // Is data valid for current frame
    }
    
    // Per-chunk visibility cache
    private Map<Long, VisibilityData> visibilityCache = new HashMap<>();
    
    // Current frame number
    private int currentFrame = 0;
    
    // Camera position (needed for distance calculations)
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    public static SharedVisibilitySystem getInstance() {
        if (instance == null) {
            instance = new SharedVisibilitySystem();
        }
        return instance;
    }
    
    /**
     * Enable Shared Visibility System
     */
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Shared Visibility System enabled");
        }
    }
    
    /**
     * Disable Shared Visibility System
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Shared Visibility System disabled");
        }
    }
    
    /**
     * Begin new frame
     * Drops stale cache entries
     */
    public void beginFrame() {
        // This runs even when disabled. At frame 10, entries from frame 7 or earlier are removed,
        // while frames 8 and 9 stay even though only current-frame entries are reused.
        currentFrame++;
        
        // Clear old cache entries (older than 2 frames)
        visibilityCache.entrySet().removeIf(entry -> currentFrame - entry.getValue().frameNumber > 2);
    }
    
    /**
     * All distances are measured from the position set here. It stays at the origin until this is
     * first called.
     */
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
    
    /**
     * Get visibility data for chunk
     * Computes once, reuses for all systems
     * 
     * @param chunkX Chunk X position
     * @param chunkY Chunk Y position
     * @param chunkZ Chunk Z position
     * @return Visibility data
     */
    public VisibilityData getVisibilityData(int chunkX, int chunkY, int chunkZ) {
        if (!enabled) {
            // When disabled this returns null and leaves the cache untouched.
            return null;
        }
        
        // x and z keep their low 24 bits and y its low 16, so coordinates differing by a multiple
        // of 2^24 (2^16 for y) share a key. Negative values map through two's complement, so x =
        // -1 becomes 0xFFFFFF.
        long chunkKey = getChunkKey(chunkX, chunkY, chunkZ);
        
        // Check cache
        VisibilityData data = visibilityCache.get(chunkKey);
        // An entry is reused only within the same frame and only if it has not been invalidated.
        // Otherwise it is recomputed and replaced.
        if (data != null && data.valid && data.frameNumber == currentFrame) {
            // Data still valid for current frame
            return data;
        }
        
        // Compute visibility data
        data = computeVisibilityData(chunkX, chunkY, chunkZ);
        
        // Store in cache
        visibilityCache.put(chunkKey, data);
        
        return data;
    }
    
    /**
     * Compute visibility data for chunk
     * Single pass computation
     */
    private VisibilityData computeVisibilityData(int chunkX, int chunkY, int chunkZ) {
        VisibilityData data = new VisibilityData();
        // Stamping the current frame lets beginFrame age this entry out.
        data.frameNumber = currentFrame;
        data.valid = true;
        
        // Compute distance (simplified, from the chunk's corner to the camera)
        float dx = chunkX * 16 - cameraX;
        float dy = chunkY * 16 - cameraY;
        float dz = chunkZ * 16 - cameraZ;
        data.distanceToCamera = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // Compute distance level
        if (data.distanceToCamera < 32) {
            data.distanceLevel = 0;      // Close
        } else if (data.distanceToCamera < 64) {
            data.distanceLevel = 1;      // Far
        } else if (data.distanceToCamera < 96) {
            data.distanceLevel = 2;      // Very far
        } else {
            data.distanceLevel = 3;      // Extreme
        }
        
        // Frustum culling (simplified: every chunk is treated as in frustum)
        data.inFrustum = true;
        
        // Compute importance (inversely proportional to distance)
        if (!data.inFrustum) {
            data.importance = 0.0f;
        } else {
            // Importance always lies in (0, 1]. A distance of 100 gives 0.5.
            data.importance = 1.0f / (1.0f + data.distanceToCamera / 100.0f);
        }
        
        // Quality level based on distance
        data.qualityLevel = data.distanceLevel;
        
        return data;
    }
    
    /**
     * Get unique key for chunk
     * Layout: x in bits 40-63 (24 bits), y in bits 24-39 (16 bits), z in bits 0-23 (24 bits)
     */
    private long getChunkKey(int x, int y, int z) {
        // Each value is masked before widening, so negatives do not sign-extend over the other
        // fields. x can set bit 63, which makes the key negative.
        return ((long)(x & 0xFFFFFF) << 40) | ((long)(y & 0xFFFF) << 24) | ((long)(z & 0xFFFFFF));
    }
    
    /**
     * Invalidate chunk data
     * Called when chunk is modified
     */
    public void invalidateChunk(int chunkX, int chunkY, int chunkZ) {
        long chunkKey = getChunkKey(chunkX, chunkY, chunkZ);
        VisibilityData data = visibilityCache.get(chunkKey);
        if (data != null) {
            // This only marks the entry. It stays cached until beginFrame ages it out, and the
            // next lookup recomputes it. If there is no entry, nothing happens.
            data.valid = false;
        }
    }
    
    /**
     * Clear all cached data
     */
    public void clearCache() {
        visibilityCache.clear();
    }
    
    /**
     * Get cache size
     */
    public int getCacheSize() {
        return visibilityCache.size();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Shared Visibility System] " + message);
    }
}
