package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6;

import java.util.HashMap;
import java.util.Map;

/**
 * V6 Particle Frame Cache - Pre-computed distance cache per frame.
 * 
 * Strategy:
 * - Cache particle distances per chunk per frame
 * - Invalidate every frame
 * - Max size: 4096 particles
 */
public class ParticleFrameCache {
    /**
     * Created lazily on the first getInstance call; every caller after that shares this one cache.
     */
    private static ParticleFrameCache INSTANCE;
    
    // Master switches
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Particle key for hash map lookup
    private static class ParticleKey {
        final int particleId;
        /**
         * The key has no y and uses chunk columns, so two positions with the same id in one column
         * share an entry for the frame, whatever their heights.
         */
        final int chunkX, chunkZ;
        
        ParticleKey(int particleId, int chunkX, int chunkZ) {
            this.particleId = particleId;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ParticleKey other = (ParticleKey) obj;
            return particleId == other.particleId && chunkX == other.chunkX && chunkZ == other.chunkZ;
        }
        
        @Override
        public int hashCode() {
            // Combines exactly the fields compared in equals, so equal keys always hash alike.
            int result = particleId;
            result = 31 * result + chunkX;
            result = 31 * result + chunkZ;
            return result;
        }
    }
    
    // Cache entry
    public static class CacheEntry {
        float squaredDistance;
        float posX, posY, posZ;
        long frameNumber;
        boolean valid;
        
        CacheEntry() {
            this.valid = false;
        }
    }
    
    // Cache storage
    private Map<ParticleKey, CacheEntry> cache = new HashMap<>();
    private static final int MAX_CACHE_SIZE = 4096;
    
    // Current frame
    private long currentFrame = 0;
    
    // Camera position (for distance calculation)
    private float cameraX = 0, cameraY = 0, cameraZ = 0;
    
    // Statistics
    private long totalLookups = 0;
    private long cacheHits = 0;
    private long cacheMisses = 0;
    
    public static ParticleFrameCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ParticleFrameCache();
        }
        return INSTANCE;
    }
    
    /**
     * Enable the particle frame cache
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("V6 Particle Frame Cache enabled (max=" + MAX_CACHE_SIZE + ")");
        }
    }
    
    /**
     * Disable the particle frame cache
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V6 Particle Frame Cache disabled");
        }
    }
    
    /**
     * Start a new frame - invalidate all cached distances
     */
    public void beginFrame() {
        if (!enabled) return;
        
        // Increment before sweeping so the age test below compares against the new frame.
        currentFrame++;
        
        // Clear old entries (older than 1 frame)
        cache.entrySet().removeIf(entry -> {
            CacheEntry cacheEntry = entry.getValue();
            // An entry stamped with the previous frame survives one more sweep. At frame 6,
            // entries from 5 stay (6-5=1) and go at frame 7. Survivors never produce a hit, since
            // lookups also require frameNumber == currentFrame.
            if (currentFrame - cacheEntry.frameNumber > 1) {
                cacheEntry.valid = false;
                return true;
            }
            return false;
        });
    }
    
    /**
     * Update camera position for distance calculations
     */
    public void updateCamera(float x, float y, float z) {
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
    }
    
    /**
     * Get cached distance or compute and cache
     */
    public float getSquaredDistance(int particleId, float x, float y, float z) {
        // When disabled, the distance is computed directly, and neither the map nor the statistics
        // are touched.
        if (!enabled) {
            return computeSquaredDistance(x, y, z);
        }
        
        totalLookups++;
        
        // Create cache key (use integer chunk coordinates)
        int chunkX = (int)(x / 16.0f);
        int chunkZ = (int)(z / 16.0f);
        ParticleKey key = new ParticleKey(particleId, chunkX, chunkZ);
        
        // Try to get from cache
        CacheEntry entry = cache.get(key);
        
        // A stale entry kept from the previous frame fails the frame test and is recomputed below.
        if (entry != null && entry.valid && entry.frameNumber == currentFrame
                && entry.posX == x && entry.posY == y && entry.posZ == z) {
            // Cache hit
            cacheHits++;
            return entry.squaredDistance;
        }
        
        // Cache miss - compute distance
        cacheMisses++;
        // Uses the camera from the last updateCamera call. A hit returns the value stored earlier
        // in this frame, even if the camera has moved since.
        float distanceSq = computeSquaredDistance(x, y, z);
        
        // Add to cache (evict if full)
        if (cache.size() >= MAX_CACHE_SIZE) {
            // Remove an arbitrary entry (first in iteration order)
            ParticleKey firstKey = cache.keySet().iterator().next();
            // HashMap iteration order is unspecified, so which entry is evicted is arbitrary.
            cache.remove(firstKey);
        }
        
        // An existing stale entry is reused in place rather than reallocated.
        if (entry == null) {
            entry = new CacheEntry();
            cache.put(key, entry);
        }
        
        // Update entry
        entry.squaredDistance = distanceSq;
        entry.posX = x;
        entry.posY = y;
        entry.posZ = z;
        entry.frameNumber = currentFrame;
        entry.valid = true;
        
        return distanceSq;
    }
    
    /**
     * Compute squared distance from particle to camera
     */
    private float computeSquaredDistance(float x, float y, float z) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return dx * dx + dy * dy + dz * dz;
    }
    
    /**
     * Get cache hit ratio
     */
    public float getCacheHitRatio() {
        // With no lookups yet this returns 0 instead of dividing by zero. Otherwise, 30 hits over
        // 40 lookups gives 0.75.
        if (totalLookups == 0) return 0;
        return (float) cacheHits / totalLookups;
    }
    
    /**
     * Get cache size
     */
    public int getCacheSize() {
        return cache.size();
    }
    
    /**
     * Clear the cache
     */
    public void clearCache() {
        // Leaves the frame counter and statistics unchanged.
        cache.clear();
    }
    
    /**
     * Reset statistics
     */
    public void resetStats() {
        totalLookups = 0;
        cacheHits = 0;
        cacheMisses = 0;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V6 Particle Frame Cache] " + message);
    }
}
