/*
 * Buckets particle positions into a cubic grid, stores at most eight per cell, and turns each
 * occupied cell into one averaged particle. When enabled, addParticle maps a position to a string
 * cell key and either stores the position in that cell or counts it as saved when the cell is
 * full. getMergedParticles reads every cell without emptying it, so clearFrame must run between
 * frames to start a fresh grid. The three counters survive clearFrame and are zeroed only by
 * resetStats. getInstance lazily creates one shared instance.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ParticleMerging - Merges nearby particles for performance
 */
public class ParticleMerging {
    private static ParticleMerging instance;

    private boolean enabled = false;
    private boolean debugMode = false;

    public ParticleMerging() {
        // Default constructor
    }

    public static ParticleMerging getInstance() {
        if (instance == null) {
            instance = new ParticleMerging();
        }
        return instance;
    }

    public void enable() {
        enabled = true;
        if (debugMode) log("Particle Merging enabled");
    }

    public void disable() {
        enabled = false;
        if (debugMode) log("Particle Merging disabled");
    }

    // Merge region
    public static class MergeRegion {
        /**
         * Cell indices, i.e. position divided by regionSize and floored, not block coordinates.
         */
        final int x, y, z;
        final List<ParticleData> particles = new ArrayList<>();
        /**
         * Cap checked by canAdd; a ninth particle aimed at the same cell is counted as saved
         * instead of being stored.
         */
        final int maxParticles = 8; // Max particles per region

        MergeRegion(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        boolean canAdd() {
            return particles.size() < maxParticles;
        }

        void add(ParticleData data) {
            particles.add(data);
        }

        int size() {
            return particles.size();
        }
    }

    // Particle data for merging
    public static class ParticleData {
        final float x, y, z;
        final int type;

        ParticleData(float x, float y, float z, int type) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
        }
    }

    /**
     * Keyed by strings such as "2_-1_0"; entries stay until clearFrame.
     */
    private Map<String, MergeRegion> regions = new HashMap<>();
    private int regionSize = 4; // 4x4x4 blocks per region

    // Statistics
    private long totalParticles = 0;
    private long mergedParticles = 0;
    /**
     * Counts particles turned away because their cell already held maxParticles.
     */
    private long savedParticles = 0;

    /**
     * Rounds down. With regionSize 4, x = 5.5 gives 1 and x = -3.9 gives -1, so every cell is
     * regionSize wide on each axis.
     */
    private String getRegionKey(float x, float y, float z) {
        int regionX = (int)Math.floor(x / regionSize);
        int regionY = (int)Math.floor(y / regionSize);
        int regionZ = (int)Math.floor(z / regionSize);
        return regionX + "_" + regionY + "_" + regionZ;
    }

    // Add particle for merging
    public void addParticle(float x, float y, float z, int type) {
        // When disabled nothing is counted, so the ratios only cover enabled periods.
        if (!enabled) return;

        totalParticles++;
        String key = getRegionKey(x, y, z);

        MergeRegion region = regions.get(key);
        if (region == null) {
            // Recomputes the same floored indices that built the key, so a region's fields always
            // match its map key; e.g. regionSize 4 and position (8, -0.5, 3) give cell (2, -1, 0)
            // and key "2_-1_0".
            region = new MergeRegion(
                (int)Math.floor(x / regionSize),
                (int)Math.floor(y / regionSize),
                (int)Math.floor(z / regionSize)
            );
            regions.put(key, region);
        }

        // Either branch keeps totalParticles equal to mergedParticles plus savedParticles; ten
        // particles into one empty cell give merged 8 and saved 2.
        if (region.canAdd()) {
            region.add(new ParticleData(x, y, z, type));
            mergedParticles++;
        } else {
            savedParticles++;
        }
    }

    // Get merged particles for rendering
    public java.util.List<MergedParticle> getMergedParticles() {
        java.util.List<MergedParticle> merged = new java.util.ArrayList<>();

        // Output order follows HashMap iteration, not the order particles were added.
        for (MergeRegion region : regions.values()) {
            if (region.size() > 0) {
                // Average position for merged particle
                float avgX = 0, avgY = 0, avgZ = 0;
                int type = 0;

                for (ParticleData p : region.particles) {
                    avgX += p.x;
                    avgY += p.y;
                    avgZ += p.z;
                    // Overwritten on each pass, so the merged particle carries the type of the
                    // last particle stored in the cell, even if the cell mixed types.
                    type = p.type;
                }

                // Sum divided by count gives the centroid; two particles at x = 4 and x = 6 yield
                // x = 5.
                avgX /= region.size();
                avgY /= region.size();
                avgZ /= region.size();

                merged.add(new MergedParticle(avgX, avgY, avgZ, region.size(), type));
            }
        }

        return merged;
    }

    public static class MergedParticle {
        final float x, y, z;
        final int particleCount;
        final int particleType;

        MergedParticle(float x, float y, float z, int count, int type) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.particleCount = count;
            this.particleType = type;
        }
    }

    // Clear regions for next frame
    public void clearFrame() {
        // Counters are left untouched, so ratios keep accumulating across frames.
        regions.clear();
    }

    // Get merge ratio
    public float getMergeRatio() {
        if (totalParticles == 0) return 0;
        // Share of counted particles that were stored in a cell; the ten-particle example gives
        // 0.8.
        return (float)mergedParticles / totalParticles;
    }

    public long getSavedParticles() {
        return savedParticles;
    }

    // Set region size
    public void setRegionSize(int size) {
        // Applies from the next key computed; regions already keyed under the old size stay in the
        // map until clearFrame.
        this.regionSize = size;
    }

    // Statistics
    public void resetStats() {
        totalParticles = 0;
        mergedParticles = 0;
        savedParticles = 0;
    }

    private void logStats() {
        float mergeRatio = getMergeRatio() * 100;
        log(String.format("Stats: total=%d, merged=%.1f%%, saved=%d, regions=%d",
            totalParticles, mergeRatio,
            savedParticles, regions.size()));
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Particle Merging] " + message);
    }
}
