package net.caffeinemc.mods.sodium.client.smoothgl.v5.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Geometry Cache for SmoothGL V5
 * <p>
 * Purpose: Cache mesh data per chunk.
 * <p>
 * Rules:
 * - A cached mesh is only reused while the camera moved less than the threshold
 *   and the entry has not expired
 * - Entries can be invalidated explicitly
 */
public class GeometryCacheV5
{
    /**
     * This is volatile so the double-checked lock in getInstance never hands out a half-built
     * instance.
     */
    private static volatile GeometryCacheV5 instance;

    private boolean enabled = false;
    private boolean debugMode = false;

    // Cache configuration
    private int maxCacheSize = 256; // Max cached chunks
    private long cacheTimeoutMs = 5000; // 5 seconds
    /**
     * The threshold is in the same units as the camera coordinates. It is compared with the
     * straight-line distance from the position stored at the last miss.
     */
    private float cameraMovementThreshold = 2.0f; // 2 blocks

    // Cache storage: chunkId -> CachedMesh
    private Map<Long, CachedMesh> meshCache = new ConcurrentHashMap<>();

    // Camera tracking
    private float lastCameraX = 0;
    private float lastCameraY = 0;
    private float lastCameraZ = 0;

    // Statistics
    private final AtomicLong totalRebuilds = new AtomicLong(0);
    private final AtomicLong cacheHits = new AtomicLong(0);
    private final AtomicLong cacheMisses = new AtomicLong(0);

    public static GeometryCacheV5 getInstance()
    {
        GeometryCacheV5 result = instance;
        if (result == null)
        {
            synchronized (GeometryCacheV5.class)
            {
                result = instance;
                if (result == null)
                {
                    result = new GeometryCacheV5();
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Enable geometry cache
     */
    public void enable()
    {
        this.enabled = true;

        if (debugMode)
        {
            log("Geometry Cache V5 enabled");
        }
    }

    /**
     * Disable geometry cache
     */
    public void disable()
    {
        this.enabled = false;

        if (debugMode)
        {
            log("Geometry Cache V5 disabled");
        }
    }

    /**
     * Check if can use cached mesh
     *
     * @param chunkId Chunk ID
     * @param cameraX Camera X position
     * @param cameraY Camera Y position
     * @param cameraZ Camera Z position
     * @return Cached mesh data, or null if rebuild needed
     */
    public CachedMesh getCachedMesh(long chunkId, float cameraX, float cameraY, float cameraZ)
    {
        if (!enabled)
        {
            return null;
        }

        // This counts every lookup made while enabled, hits and misses alike, so it is the
        // denominator of the hit rate.
        totalRebuilds.incrementAndGet();

        // Check if camera moved significantly
        float movement = calculateCameraMovement(cameraX, cameraY, cameraZ);

        // Movement is measured from the last miss, not the last call, so small steps add up until
        // they reach the threshold. For example, a last miss at (0,0,0) and a camera now at
        // (1,1,1) give about 1.73, under 2.0, so the cache is tried.
        if (movement < cameraMovementThreshold)
        {
            // Camera didn't move much, try cache
            CachedMesh cached = meshCache.get(chunkId);

            // Expired entries stay in the map. They leave only by eviction, invalidation or being
            // overwritten.
            if (cached != null && !cached.isExpired(cacheTimeoutMs))
            {
                long hits = cacheHits.incrementAndGet();

                if (debugMode && hits % 10 == 0)
                {
                    logStats();
                }

                return cached;
            }
        }

        // Cache miss or camera moved
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        lastCameraZ = cameraZ;

        cacheMisses.incrementAndGet();

        return null;
    }

    /**
     * Cache mesh data
     *
     * @param chunkId    Chunk ID
     * @param vertexData Vertex data
     * @param vertexCount Vertex count
     */
    public void cacheMesh(long chunkId, byte[] vertexData, int vertexCount)
    {
        // When disabled, nothing is stored. When the map is full, one entry is evicted before
        // storing. The byte array is kept by reference, so callers must not change it afterwards.
        if (!enabled)
        {
            return;
        }

        // Check cache size
        if (meshCache.size() >= maxCacheSize)
        {
            // Evict oldest entry
            evictOldest();
        }

        // Store cached mesh
        meshCache.put(chunkId, new CachedMesh(chunkId, vertexData, vertexCount));
    }

    /**
     * Invalidate cache entry
     */
    public void invalidate(long chunkId)
    {
        // This works whether or not the cache is enabled; removing an absent id does nothing.
        meshCache.remove(chunkId);
    }

    /**
     * Invalidate on move
     */
    public void invalidateOnMove(long chunkId)
    {
        invalidate(chunkId);

        if (debugMode)
        {
            log("Invalidated chunk on move: " + chunkId);
        }
    }

    /**
     * Invalidate on destroyed
     */
    public void invalidateOnDestroyed(long chunkId)
    {
        invalidate(chunkId);

        if (debugMode)
        {
            log("Invalidated chunk on destroyed: " + chunkId);
        }
    }

    /**
     * Invalidate on rebuild
     */
    public void invalidateOnRebuild(long chunkId)
    {
        invalidate(chunkId);

        if (debugMode)
        {
            log("Invalidated chunk on rebuild: " + chunkId);
        }
    }

    /**
     * Clear entire cache
     */
    public void clear()
    {
        meshCache.clear();
    }

    /**
     * Calculate camera movement
     */
    private float calculateCameraMovement(float x, float y, float z)
    {
        float dx = x - lastCameraX;
        float dy = y - lastCameraY;
        float dz = z - lastCameraZ;

        // Straight-line distance. For example, a move of (1.2, 0, 1.6) gives 2.0, which is not
        // below the threshold, so it counts as movement.
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Evict oldest cache entry
     */
    private void evictOldest()
    {
        // This is a linear scan of all entries. The oldest is the earliest-created entry, not the
        // least recently read.
        long oldestTime = Long.MAX_VALUE;
        long oldestChunk = -1;

        for (Map.Entry<Long, CachedMesh> entry : meshCache.entrySet())
        {
            if (entry.getValue().timestamp < oldestTime)
            {
                oldestTime = entry.getValue().timestamp;
                oldestChunk = entry.getKey();
            }
        }

        if (oldestChunk != -1)
        {
            meshCache.remove(oldestChunk);
        }
    }

    /**
     * Reset statistics
     */
    public void resetStats()
    {
        totalRebuilds.set(0);
        cacheHits.set(0);
        cacheMisses.set(0);
    }

    /**
     * Log current stats
     */
    private void logStats()
    {
        long total = totalRebuilds.get();
        long hits = cacheHits.get();
        long misses = cacheMisses.get();
        float hitRate = (total > 0) ? (float) hits / total * 100 : 0;

        log(String.format("Stats: total=%d, hits=%d (%.1f%%), misses=%d, cache_size=%d",
                total, hits, hitRate, misses, meshCache.size()));
    }

    private void log(String message)
    {
        System.out.println("[SmoothGL V5 Geometry Cache] " + message);
    }

    /**
     * Cached Mesh Data
     */
    public static class CachedMesh
    {
        public final long chunkId;
        public final byte[] vertexData;
        public final long timestamp;
        public final int vertexCount;

        public CachedMesh(long chunkId, byte[] vertexData, int vertexCount)
        {
            this.chunkId = chunkId;
            this.vertexData = vertexData;
            this.vertexCount = vertexCount;
            // The timestamp is set only here, so a hit never refreshes it. An entry expires a
            // fixed time after it was cached.
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isExpired(long timeoutMs)
        {
            // The check is strictly greater, so an entry exactly timeoutMs old is still fresh.
            return (System.currentTimeMillis() - timestamp) > timeoutMs;
        }
    }
}
