package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ParticleCoreSystem - V6 Particle Performance Core
 * Object Pool + Batch Rendering + Merge Region Optimization
 */
public class ParticleCoreSystem {
    /**
     * The pool is filled by enable, not by the constructor, so nothing is pooled until enable
     * runs.
     */
    private static ParticleCoreSystem instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Particle types for batching
    public enum ParticleType {
        SMOKE,      // Smoke particles
        FIRE,        // Fire/flame particles  
        RAIN,        // Rain particles
        EXPLOSION,   // Explosion particles
        MISC         // Other particles
    }
    
    // Particle data (GC-optimized)
    public static class ParticleData {
        float x, y, z;
        float size;
        int color;
        float lifetime;
        int particleId;
        boolean inUse;
        
        /**
         * Zeroes every field so a reused object carries nothing from its previous use.
         */
        void reset() {
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.size = 0;
            this.color = 0;
            this.lifetime = 0;
            this.particleId = 0;
            this.inUse = false;
        }
    }
    
    // Particle Object Pool
    private ConcurrentLinkedQueue<ParticleData> particlePool = new ConcurrentLinkedQueue<>();
    /**
     * Target pool size. enable tops the pool up to it, and release stops adding once it is
     * reached.
     */
    private static final int POOL_SIZE = 4096;
    
    // Batch groups by particle type
    public static class ParticleBatch {
        final ParticleType type;
        final ParticleData[] particles;
        int count = 0;
        final int maxSize;
        
        ParticleBatch(ParticleType type, int maxSize) {
            this.type = type;
            this.maxSize = maxSize;
            this.particles = new ParticleData[maxSize];
        }
        
        boolean canAdd() {
            return count < maxSize;
        }
        
        /**
         * Past maxSize this does nothing. Callers check canAdd before acquiring so that no pooled
         * object is taken and then lost.
         */
        void add(ParticleData data) {
            if (count < maxSize) {
                particles[count++] = data;
            }
        }
        
        void reset() {
            for (int i = 0; i < count; i++) {
                particles[i] = null;
            }
            count = 0;
        }
    }
    
    // Merge region with a fixed-size particle array
    public static class MergeRegion {
        final int regionX, regionY, regionZ;
        final ParticleData[] particles;
        int count = 0;
        final int maxParticles = 8;
        
        MergeRegion(int x, int y, int z) {
            this.regionX = x;
            this.regionY = y;
            this.regionZ = z;
            this.particles = new ParticleData[maxParticles];
        }
        
        boolean canAdd() {
            return count < maxParticles;
        }
        
        void add(ParticleData data) {
            if (count < maxParticles) {
                particles[count++] = data;
            }
        }
        
        void reset() {
            for (int i = 0; i < count; i++) {
                particles[i] = null;
            }
            count = 0;
        }
    }
    
    // Batch groups
    private Map<ParticleType, ParticleBatch> batches = new HashMap<>();
    
    // Merge regions keyed by region coordinates
    private Map<String, MergeRegion> mergeRegions = new HashMap<>();
    /**
     * Eviction threshold for mergeRegions, checked before each lookup.
     */
    private static final int MAX_MERGE_REGIONS = 256; // Max regions per frame
    private int regionSize = 4; // 4x4x4 blocks per region
    
    // Statistics
    private long totalParticles = 0;
    private long batchedParticles = 0;
    private long mergedParticles = 0;
    private long poolHits = 0;
    private long poolMisses = 0;
    
    public ParticleCoreSystem() {
        // Default constructor
    }
    
    public static ParticleCoreSystem getInstance() {
        if (instance == null) {
            instance = new ParticleCoreSystem();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        // Initialize particle pool
        initializePool();
        if (debugMode) log("V6 Particle Core System enabled (pool=" + POOL_SIZE + ", zero-GC)");
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) log("V6 Particle Core System disabled");
    }
    
    // Fill particle pool up to its capacity
    private void initializePool() {
        // Starts from the current size, so repeated enable calls top the pool up to POOL_SIZE
        // rather than growing it further.
        for (int i = particlePool.size(); i < POOL_SIZE; i++) {
            particlePool.add(new ParticleData());
        }
    }
    
    // Acquire particle from pool
    private ParticleData acquireParticleData() {
        ParticleData data = particlePool.poll();
        if (data != null) {
            poolHits++;
            data.inUse = true;
            return data;
        }
        // Pool exhausted, create new (should be rare)
        poolMisses++;
        // Allocated on a miss. On release it joins the pool only if there is room.
        return new ParticleData();
    }
    
    // Release particle back to pool
    private void releaseParticleData(ParticleData data) {
        if (data != null) {
            data.reset();
            // ConcurrentLinkedQueue.size() walks the whole queue, so each release costs time
            // linear in the pool size.
            if (particlePool.size() < POOL_SIZE) {
                particlePool.add(data);
            }
        }
    }
    
    // Determine particle type from particle ID
    private ParticleType determineParticleType(int particleId) {
        // Simplified: use particle ID ranges
        if (particleId >= 0 && particleId < 10) {
            // IDs 0-9 map to SMOKE, 10-19 to FIRE, 20-29 to RAIN and 30-39 to EXPLOSION; negatives
            // and 40 up map to MISC. ParticleCullingSystem uses the same table, and the two must
            // match.
            return ParticleType.SMOKE;
        } else if (particleId >= 10 && particleId < 20) {
            return ParticleType.FIRE;
        } else if (particleId >= 20 && particleId < 30) {
            return ParticleType.RAIN;
        } else if (particleId >= 30 && particleId < 40) {
            return ParticleType.EXPLOSION;
        } else {
            return ParticleType.MISC;
        }
    }
    
    // Add particle to batch
    public void addParticle(int particleId, float x, float y, float z, float size, int color, float lifetime) {
        if (!enabled) return;
        
        totalParticles++;
        
        // Determine type
        ParticleType type = determineParticleType(particleId);
        
        // Get or create batch
        ParticleBatch batch = batches.get(type);
        // Batches are created lazily per type and kept for the life of the instance. clearFrame
        // empties them but never removes them.
        if (batch == null) {
            batch = new ParticleBatch(type, 512); // Max 512 particles per batch
            batches.put(type, batch);
        }
        
        // A full batch drops the particle, which still counts in totalParticles. Example: 600
        // SMOKE particles in one frame give 512 batched and a batch ratio near 0.85.
        if (batch.canAdd()) {
            ParticleData data = acquireParticleData();
            data.x = x;
            data.y = y;
            data.z = z;
            data.size = size;
            data.color = color;
            data.lifetime = lifetime;
            data.particleId = particleId;
            batch.add(data);
            batchedParticles++;
        }
    }
    
    // Add particle for merge
    public void addParticleForMerge(int particleId, float x, float y, float z) {
        // Merge insertions never touch totalParticles, so getBatchRatio ignores them.
        if (!enabled) return;
        
        // Region key calculation
        int regionX = (int)Math.floor(x / regionSize);
        int regionY = (int)Math.floor(y / regionSize);
        int regionZ = (int)Math.floor(z / regionSize);
        
        // Use string key but limit region count
        String key = regionX + "_" + regionY + "_" + regionZ;
        
        // Limit max regions
        if (mergeRegions.size() >= MAX_MERGE_REGIONS && !mergeRegions.containsKey(key)) {
            // Evict an arbitrary region
            mergeRegions.remove(mergeRegions.keySet().iterator().next());
        }
        
        // The size check above evicts only when the key is new, so an existing region never
        // triggers an eviction. An evicted region's ParticleData objects are dropped with
        // it, not released to the pool.
        MergeRegion region = mergeRegions.get(key);
        if (region == null) {
            region = new MergeRegion(regionX, regionY, regionZ);
            mergeRegions.put(key, region);
        }
        
        // A full region drops the particle without counting it anywhere.
        if (region.canAdd()) {
            ParticleData data = acquireParticleData();
            data.x = x;
            data.y = y;
            data.z = z;
            data.particleId = particleId;
            region.add(data);
            mergedParticles++;
        }
    }
    
    // Render batches
    public void renderBatches() {
        // While disabled, nothing is released. Batch contents stay until clearFrame, which resets
        // them without releasing.
        if (!enabled) return;
        
        // Release particles back to pool
        for (ParticleBatch batch : batches.values()) {
            if (batch.count > 0) {
                for (int i = 0; i < batch.count; i++) {
                    // Release must come before reset below, because reset nulls the slots and the
                    // objects would otherwise never return to the pool.
                    releaseParticleData(batch.particles[i]);
                }
            }
        }
        
        // Clear batches
        for (ParticleBatch batch : batches.values()) {
            batch.reset();
        }
    }
    
    // Get merged particles as float arrays {x, y, z, count, type}
    public List<float[]> getMergedParticles() {
        List<float[]> merged = new ArrayList<>();
        
        // This is not gated by enabled. It drains every region and releases its entries, but
        // emptied regions stay in the map and count toward MAX_MERGE_REGIONS until clearFrame.
        for (MergeRegion region : mergeRegions.values()) {
            if (region.count > 0) {
                // Average position
                float avgX = 0, avgY = 0, avgZ = 0;
                int type = 0;
                
                for (int i = 0; i < region.count; i++) {
                    // Read each entry before releaseParticleData zeroes it. Reversing the order
                    // would average zeros.
                    ParticleData p = region.particles[i];
                    avgX += p.x;
                    avgY += p.y;
                    avgZ += p.z;
                    // The type slot holds the last entry's particleId, stored as a float.
                    type = p.particleId;
                    
                    // Release particle back to pool
                    releaseParticleData(p);
                }
                
                avgX /= region.count;
                avgY /= region.count;
                avgZ /= region.count;
                
                // Count is at most 8.
                merged.add(new float[]{avgX, avgY, avgZ, region.count, type});
            }
        }
        
        // Clear regions
        for (MergeRegion region : mergeRegions.values()) {
            region.reset();
        }
        
        return merged;
    }
    
    // Clear frame
    public void clearFrame() {
        // Clear all batches
        for (ParticleBatch batch : batches.values()) {
            // Entries are dropped here without being released, so the pool shrinks unless
            // renderBatches and getMergedParticles ran first. The next enable tops it back up.
            batch.reset();
        }
        // Clear merge regions
        for (MergeRegion region : mergeRegions.values()) {
            region.reset();
        }
        mergeRegions.clear();
    }
    
    // Statistics
    public float getBatchRatio() {
        if (totalParticles == 0) return 0;
        return (float)batchedParticles / totalParticles;
    }
    
    public float getPoolHitRatio() {
        long total = poolHits + poolMisses;
        if (total == 0) return 0;
        // Example: 4096 hits and 904 misses give about 0.82.
        return (float)poolHits / total;
    }
    
    public void resetStats() {
        totalParticles = 0;
        batchedParticles = 0;
        mergedParticles = 0;
        poolHits = 0;
        poolMisses = 0;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V6 Particle Core] " + message);
    }
}
