package net.caffeinemc.mods.sodium.client.smoothgl.v6.gpu;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

import org.joml.Vector3dc;

/**
 * Classifies render sections into visibility tiers based on distance to the
 * camera and view direction, caching the results for a short, speed-dependent time.
 */
public final class GpuDrivenVisibilityPlanner {
    private static volatile GpuDrivenVisibilityPlanner instance;
    
    private boolean enabled = true;
    private double cameraX, cameraY, cameraZ;
    private double dirX, dirY, dirZ;
    private boolean hasCamera;
    
    // Cache visibility tier hints for sections
    private final Long2IntOpenHashMap tierCache = new Long2IntOpenHashMap();
    
    // Camera state for adaptive cache invalidation
    private double lastCameraX, lastCameraY, lastCameraZ;
    private double cameraSpeed;
    private long lastCacheClearNs;
    
    private GpuDrivenVisibilityPlanner() {}
    
    public static GpuDrivenVisibilityPlanner getInstance() {
        GpuDrivenVisibilityPlanner local = instance;
        if (local == null) {
            synchronized (GpuDrivenVisibilityPlanner.class) {
                local = instance;
                if (local == null) {
                    local = new GpuDrivenVisibilityPlanner();
                    instance = local;
                }
            }
        }
        return local;
    }
    
    /**
     * Update camera position and track its movement speed.
     */
    public void updateCamera(Vector3dc cameraPosition) {
        // Speed is the distance moved between consecutive calls, so it depends on how often this
        // is called. It stays 0 until the second call.
        if (!enabled || cameraPosition == null) {
            return;
        }
        
        lastCameraX = this.cameraX;
        lastCameraY = this.cameraY;
        lastCameraZ = this.cameraZ;
        
        this.cameraX = cameraPosition.x();
        this.cameraY = cameraPosition.y();
        this.cameraZ = cameraPosition.z();
        
        // Calculate camera movement speed for adaptive cache invalidation
        if (hasCamera) {
            double dx = this.cameraX - lastCameraX;
            double dy = this.cameraY - lastCameraY;
            double dz = this.cameraZ - lastCameraZ;
            cameraSpeed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        
        this.hasCamera = true;
    }

    /**
     * Not normalized here. Its length scales the dot product in getVisibilityTier.
     */
    public void updateCameraDirection(float dx, float dy, float dz) {
        this.dirX = dx;
        this.dirY = dy;
        this.dirZ = dz;
    }
    
    /**
     * Get visibility tier hint for a section.
     * 
     * Tiers:
     * 0 = Culled (behind camera, very far)
     * 1 = Far (beyond comfortable render distance)
     * 2 = Medium (within comfort zone but low priority)
     * 3 = Near (in comfort zone, high priority)
     * 
     * @param section The section to classify
     * @return Visibility tier hint (0-3)
     */
    public int getVisibilityTier(RenderSection section) {
        // Disabled, no camera yet and a null section all report tier 0.
        if (!enabled || !hasCamera || section == null) {
            return 0;
        }

        long sectionPos = section.getPosition().method_18694();
        long now = System.nanoTime();

        // Fast movement = clear more often; slow = can afford to cache longer
        long cacheTtlNs;
        if (cameraSpeed > 2.0) {
            cacheTtlNs = 50_000_000L;  // 50ms
        } else if (cameraSpeed > 0.5) {
            cacheTtlNs = 100_000_000L;  // 100ms
        } else {
            cacheTtlNs = 250_000_000L;  // 250ms
        }

        // The TTL is shared by the whole cache, not kept per entry. On expiry everything is
        // dropped and this section is recomputed without a lookup. Cached tiers also ignore
        // direction changes until then.
        if (now - lastCacheClearNs > cacheTtlNs) {
            tierCache.clear();
            lastCacheClearNs = now;
        } else {
            // -1 cannot collide with a stored tier, since only 0 to 3 are put.
            int cached = tierCache.getOrDefault(sectionPos, -1);
            if (cached != -1) {
                return cached;
            }

            // Limit cache size to prevent unbounded growth
            if (tierCache.size() > 65536) {
                // The clear happens before the new entry is put, so the map never holds more than
                // 65,537 entries.
                tierCache.clear();
            }
        }

        // Calculate distance and view alignment
        double dx = section.getCenterX() - cameraX;
        double dy = section.getCenterY() - cameraY;
        double dz = section.getCenterZ() - cameraZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        
        // Determine tier
        int tier = 0;

        double len = Math.sqrt(distSq);
        // Sections within 8 units skip the direction test. Close sections behind the camera are
        // never culled by it, and the division never uses a tiny length.
        if (len > 8.0) {
            double dot = (dx * dirX + dy * dirY + dz * dirZ) / len;
            // With a unit-length direction, -0.3 means more than about 107° from the view
            // direction.
            if (dot < -0.3) {
                tier = 0;
                tierCache.put(sectionPos, tier);
                return tier;
            }
        }

        // The squared limits 4096, 16384 and 65536 correspond to 64, 128 and 256 units.
        if (distSq < 64 * 64) {
            tier = 3;  // Near
        } else if (distSq < 128 * 128) {
            tier = 2;  // Medium
        } else if (distSq < 256 * 256) {
            tier = 1;  // Far
        } else {
            tier = 0;  // Culled
        }
        
        tierCache.put(sectionPos, tier);
        return tier;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
