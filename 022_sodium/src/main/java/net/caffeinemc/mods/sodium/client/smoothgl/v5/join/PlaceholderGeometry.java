package net.caffeinemc.mods.sodium.client.smoothgl.v5.join;

/**
 * Placeholder Geometry: Low-quality placeholder rendering for distant chunks.
 * 
 * Placeholder chunks are rendered with solid colors (no textures).
 */
public class PlaceholderGeometry {
    private static PlaceholderGeometry instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Placeholder quality.
     */
    public enum PlaceholderQuality {
        SOLID_COLOR,     // Single color, no texture
        BASIC_LIGHTING,  // Solid color with simple lighting
        NORMAL           // Full quality
    }
    
    /**
     * Get singleton instance.
     */
    public static PlaceholderGeometry getInstance() {
        if (instance == null) {
            instance = new PlaceholderGeometry();
        }
        return instance;
    }
    
    /**
     * Enable the Placeholder Geometry.
     */
    public void enable() {
        this.enabled = true;
        if (debugMode) log("Placeholder Geometry enabled");
    }
    
    /**
     * Disable the Placeholder Geometry.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) log("Placeholder Geometry disabled");
    }
    
    /**
     * Get placeholder quality for a chunk.
     * 
     * Non-placeholder chunks get full quality.
     */
    public PlaceholderQuality getPlaceholderQuality(boolean isPlaceholder) {
        // Only NORMAL or SOLID_COLOR is returned here; BASIC_LIGHTING is never produced.
        if (!enabled || !isPlaceholder) {
            return PlaceholderQuality.NORMAL;
        }
        
        // Placeholder mode: solid color only
        return PlaceholderQuality.SOLID_COLOR;
    }
    
    /**
     * Check if chunk should use placeholder geometry.
     * 
     * Chunks more than 3 chunks away from the player use placeholder.
     */
    public boolean shouldUsePlaceholder(int chunkX, int chunkZ, int playerX, int playerZ) {
        // When disabled, no chunk is a placeholder, whatever its distance.
        if (!enabled) return false;
        
        int dx = Math.abs(chunkX - playerX);
        int dz = Math.abs(chunkZ - playerZ);
        // Chebyshev distance: chunks within 3 on both axes, a 7x7 block, are never placeholders.
        // Example: offset (4,0) is a placeholder and (3,3) is not.
        int maxDist = Math.max(dx, dz);
        
        // Placeholder for chunks beyond spawn radius
        return maxDist > 3;
    }
    
    /**
     * Log a message.
     */
    private void log(String message) {
        System.out.println("[SmoothGL V5 Placeholder Geometry] " + message);
    }
}
