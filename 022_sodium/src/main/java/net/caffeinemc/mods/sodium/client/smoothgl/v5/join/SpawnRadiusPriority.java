package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

/**
 * Spawn Radius Priority: Assigns priority tiers to chunks by distance from the player.
 * 
 * Prioritizes:
 * 1. Player chunk and adjacent chunks (critical)
 * 2. 2 chunk radius (high)
 * 3. Up to 8 chunks away (normal)
 * 4. Everything further (low)
 */
public class SpawnRadiusPriority {
    private static SpawnRadiusPriority instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Priority tiers
    private static final int CRITICAL_RADIUS = 1;      // Spawn chunk + adjacent
    /**
     * The radii are inclusive upper bounds and must stay ascending, because getPriorityTier tests
     * them in this order.
     */
    private static final int HIGH_RADIUS = 2;          // 2 chunk radius
    private static final int NORMAL_RADIUS = 8;        // Rest of render distance
    
    /**
     * Priority tier.
     */
    public enum PriorityTier {
        CRITICAL,   // Spawn radius
        HIGH,       // Immediate surroundings
        NORMAL,     // Rest of chunks
        LOW         // Low priority
    }
    
    /**
     * Get singleton instance.
     */
    public static SpawnRadiusPriority getInstance() {
        if (instance == null) {
            instance = new SpawnRadiusPriority();
        }
        return instance;
    }
    
    /**
     * Enable the Spawn Radius Priority.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Spawn Radius Priority enabled");
    }
    
    /**
     * Disable the Spawn Radius Priority.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Spawn Radius Priority disabled");
    }
    
    /**
     * Get priority tier for a chunk.
     */
    public PriorityTier getPriorityTier(int chunkX, int chunkZ, int playerX, int playerZ) {
        if (!enabled) {
            // When disabled, every chunk is NORMAL, so isCriticalChunk is always false.
            return PriorityTier.NORMAL;
        }
        
        int dx = Math.abs(chunkX - playerX);
        int dz = Math.abs(chunkZ - playerZ);
        // Example: offset (2,1) gives maxDist 2, which is HIGH, and (9,0) is LOW. CRITICAL covers
        // 9 chunks (3x3), HIGH extends this to 5x5 and NORMAL to 17x17.
        int maxDist = Math.max(dx, dz);
        
        if (maxDist <= CRITICAL_RADIUS) {
            return PriorityTier.CRITICAL;
        } else if (maxDist <= HIGH_RADIUS) {
            return PriorityTier.HIGH;
        } else if (maxDist <= NORMAL_RADIUS) {
            return PriorityTier.NORMAL;
        } else {
            return PriorityTier.LOW;
        }
    }
    
    /**
     * Check if chunk is in critical radius (spawn radius).
     */
    public boolean isCriticalChunk(int chunkX, int chunkZ, int playerX, int playerZ) {
        return getPriorityTier(chunkX, chunkZ, playerX, playerZ) == PriorityTier.CRITICAL;
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Spawn Radius Priority] " + message);
    }
}
