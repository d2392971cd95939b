/*
 * Tracks chunks by coordinate and sorts them into HOT, WARM or COLD bands by their distance to a
 * given player position, so COLD ones can be queried or dropped. registerChunk creates or
 * refreshes an entry and assigns its band. shouldEvict reads the band stored at that last
 * registration, and evictColdChunks recomputes every band against a new position before removing
 * the COLD entries. All entries live in one shared map held by the singleton; the enabled flag
 * gates registration, lookup and eviction, while size and clear act regardless of it.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.memory;

import java.util.HashMap;
import java.util.Map;

public class AdaptiveCachePressure {
    private static AdaptiveCachePressure instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    public enum CachePriority {
        HOT,
        WARM,
        COLD
    }
    
    /**
     * Per-chunk record; a new entry starts COLD with zero accesses until registerChunk refreshes
     * it and recomputes its band.
     */
    public static class CacheEntry {
        int chunkX;
        int chunkZ;
        CachePriority priority;
        long lastAccessTime;
        long accessCount;
        
        CacheEntry(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.priority = CachePriority.COLD;
            this.lastAccessTime = System.currentTimeMillis();
            this.accessCount = 0;
        }
        
        void updateAccess() {
            this.lastAccessTime = System.currentTimeMillis();
            this.accessCount++;
        }
    }
    
    /**
     * Keyed by the string "chunkX,chunkZ", so each coordinate pair maps to exactly one entry and
     * repeated registration reuses it.
     */
    private Map<String, CacheEntry> cacheEntries = new HashMap<>();
    
    public static AdaptiveCachePressure getInstance() {
        if (instance == null) {
            instance = new AdaptiveCachePressure();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        if (debugMode) {
            log("Adaptive Cache Pressure enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Adaptive Cache Pressure disabled");
        }
    }
    
    /**
     * playerX and playerZ are subtracted directly from the chunk coordinates in updatePriority, so
     * they must be given in the same unit. Does nothing while disabled, so chunks seen then are
     * not tracked.
     */
    public void registerChunk(int chunkX, int chunkZ, int playerX, int playerZ) {
        if (!enabled) {
            return;
        }
        
        String key = chunkX + "," + chunkZ;
        CacheEntry entry = cacheEntries.get(key);
        
        if (entry == null) {
            entry = new CacheEntry(chunkX, chunkZ);
            cacheEntries.put(key, entry);
        }
        
        entry.updateAccess();
        
        updatePriority(entry, playerX, playerZ);
    }
    
    /**
     * Uses the larger of the two axis distances, so the bands are squares around the player.
     * Example: chunk (10, 3) with player (4, 0) gives dx 6, dz 3 and a maximum of 6, which is
     * above 4 but at most 8, so WARM.
     */
    private void updatePriority(CacheEntry entry, int playerX, int playerZ) {
        int dx = Math.abs(entry.chunkX - playerX);
        int dz = Math.abs(entry.chunkZ - playerZ);
        int maxDist = Math.max(dx, dz);
        
        if (maxDist <= 4) {
            entry.priority = CachePriority.HOT;
        } else if (maxDist <= 8) {
            entry.priority = CachePriority.WARM;
        } else {
            entry.priority = CachePriority.COLD;
        }
    }
    
    public CacheEntry getCacheEntry(int chunkX, int chunkZ) {
        if (!enabled) {
            return null;
        }
        
        String key = chunkX + "," + chunkZ;
        return cacheEntries.get(key);
    }
    
    /**
     * Reads the band from the last registerChunk or evictColdChunks call without recomputing it,
     * so a moving player can leave it stale; untracked chunks are never reported for eviction.
     */
    public boolean shouldEvict(int chunkX, int chunkZ) {
        if (!enabled) {
            return false;
        }
        
        CacheEntry entry = getCacheEntry(chunkX, chunkZ);
        if (entry == null) {
            return false;
        }
        
        return entry.priority == CachePriority.COLD;
    }
    
    public void evictColdChunks(int playerX, int playerZ) {
        if (!enabled) {
            return;
        }
        
        // Priorities are refreshed inside the removal predicate so every entry is judged against
        // this position, not the one it was registered with.
        cacheEntries.entrySet().removeIf(entry -> {
            CacheEntry cacheEntry = entry.getValue();
            updatePriority(cacheEntry, playerX, playerZ);
            return cacheEntry.priority == CachePriority.COLD;
        });
        
        if (debugMode) {
            log("Evicted cold chunks");
        }
    }
    
    public int getCacheSize() {
        return cacheEntries.size();
    }
    
    public void clearCache() {
        cacheEntries.clear();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Adaptive Cache Pressure] " + message);
    }
}
