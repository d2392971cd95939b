/*
 * Groups grass blades into clusters by the clusterSize-wide column their x and z fall in, so that
 * nearby blades can be processed as a batch. addBlade finds or creates the column's cluster
 * through getCluster and stores the blade only while that cluster holds fewer than 16. getClusters
 * exposes the working list for the current frame, and clearFrame empties it. Counters keep adding
 * up until resetStats, and all callers share one instance through getInstance.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage;

import java.util.ArrayList;
import java.util.List;

/**
 * Grass Clustering (V5)
 * Groups grass/foliage into clusters for batch processing.
 * 
 * Feature: Geometry & Foliage (V5)
 */
public class GrassClustering {
    private static GrassClustering instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Grass clusters
    public static class GrassCluster {
        final List<GrassBlade> blades;
        /**
         * The centre is the column's minimum x and z corner plus the y of the blade that created
         * the cluster. With size 4, a first blade at (5.5, 70, -1) gives clusterX 1 and clusterZ
         * -1, so the centre is (4, 70, -4).
         */
        final float centerX, centerY, centerZ;
        final long clusterId;
        /**
         * Set to 16 in the constructor; blades beyond that are not stored.
         */
        int maxBlades;
        
        GrassCluster(long id, float x, float y, float z) {
            this.clusterId = id;
            this.centerX = x;
            this.centerY = y;
            this.centerZ = z;
            this.blades = new ArrayList<>();
            this.maxBlades = 16;  // Max grass blades per cluster
        }
        
        boolean canAdd() {
            return blades.size() < maxBlades;
        }
        
        void add(GrassBlade blade) {
            blades.add(blade);
        }
        
        int size() {
            return blades.size();
        }
    }
    
    public static class GrassBlade {
        final float x, y, z;
        final float height;
        final int type;  // Grass type
        
        GrassBlade(float x, float y, float z, float height, int type) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.height = height;
            this.type = type;
        }
    }
    
    /**
     * Searched linearly in getCluster, so the lookup cost grows with the number of clusters
     * created since the last clearFrame.
     */
    private List<GrassCluster> clusters = new ArrayList<>();
    private int clusterSize = 4;  // Blocks per cluster
    
    // Stats
    private long totalBlades = 0;
    private long clusteredBlades = 0;
    private long savedDrawCalls = 0;
    
    public static GrassClustering getInstance() {
        if (instance == null) {
            instance = new GrassClustering();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        if (debugMode) {
            log("Grass Clustering enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Grass Clustering disabled");
        }
    }
    
    private GrassCluster getCluster(float x, float y, float z) {
        // Floored, so with size 4 x from 0 to 3.9 is column 0 and -4 to -0.1 is column -1. Height y
        // is not part of the id, so blades at any y in the same column share a cluster.
        int clusterX = (int) Math.floor(x / clusterSize);
        int clusterZ = (int) Math.floor(z / clusterSize);
        // Both columns packed into one long, so no two columns share an id.
        long clusterId = ((long) clusterX << 32) | (clusterZ & 0xFFFFFFFFL);
        
        // Find or create cluster
        for (GrassCluster cluster : clusters) {
            if (cluster.clusterId == clusterId) {
                return cluster;
            }
        }
        
        // Create new cluster
        GrassCluster newCluster = new GrassCluster(clusterId, 
            clusterX * clusterSize, y, clusterZ * clusterSize);
        clusters.add(newCluster);
        return newCluster;
    }
    
    /**
     * A disabled call, or a blade whose cluster already holds 16, is dropped without any counter
     * changing. For example, the 17th blade in one column is lost.
     */
    public void addBlade(float x, float y, float z, float height, int type) {
        if (!enabled) return;
        
        GrassCluster cluster = getCluster(x, y, z);
        if (cluster.canAdd()) {
            cluster.add(new GrassBlade(x, y, z, height, type));
            totalBlades++;
            clusteredBlades++;
        }
    }
    
    public List<GrassCluster> getClusters() {
        // The internal list itself is returned, so clearFrame also empties any list a caller is
        // still holding.
        return clusters;
    }
    
    public void clearFrame() {
        clusters.clear();
    }
    
    public float getClusterRatio() {
        if (totalBlades == 0) return 0;
        return (float) clusteredBlades / totalBlades;
    }
    
    public long getSavedDrawCalls() {
        return savedDrawCalls;
    }
    
    /**
     * Clusters that already exist keep their ids, so mixing sizes within a frame can send new
     * blades to a cluster built for a different column width.
     */
    public void setClusterSize(int size) {
        this.clusterSize = size;
    }
    
    public void resetStats() {
        totalBlades = 0;
        clusteredBlades = 0;
        savedDrawCalls = 0;
    }
    
    private void logStats() {
        float ratio = getClusterRatio() * 100;
        log(String.format("Stats: total=%d, clustered=%.1f%%, savedDrawCalls=%d, clusters=%d",
            totalBlades, ratio, savedDrawCalls, clusters.size()));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Grass Clustering] " + message);
    }
}
