/*
 * Checks single timing measurements for named code paths against per-path nanosecond thresholds.
 * For each path it keeps the latest time, a pass flag and the time-to-threshold ratio. enable
 * installs five predefined paths with their thresholds; before that, recordExecution ignores its
 * input, and afterwards an unknown name gets its own entry with a 10ms threshold. Queries treat
 * unknown names as passed, and the report summarizes pass and fail counts over every entry.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling;

import java.util.HashMap;
import java.util.Map;

/**
 * Hot-path Validation for SmoothGL V5
 * 
 * Monitors critical hot-paths to ensure no hidden bottlenecks:
 * - Chunk meshing
 * - Particle updates
 * - GPU upload
 * - Foliage culling
 * - Transparent sorting
 */
public class HotPathValidation {
    
    private static HotPathValidation instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * Holds only the most recent measurement; nothing is averaged or accumulated across calls.
     */
    public static class HotPathMetrics {
        String pathName;
        long executionTimeNs;
        long thresholdNs;
        boolean passed;
        double overheadRatio;
        
        HotPathMetrics(String pathName, long thresholdNs) {
            this.pathName = pathName;
            this.executionTimeNs = 0;
            this.thresholdNs = thresholdNs;
            this.passed = true;
            this.overheadRatio = 0.0;
        }
        
        /**
         * A time equal to the threshold passes. Example: 7,500,000ns against the 5,000,000ns chunk
         * meshing threshold fails with a ratio of 1.50. The division is in double, so a zero
         * threshold gives Infinity, or NaN for a zero time, rather than throwing.
         */
        void recordExecution(long timeNs) {
            this.executionTimeNs = timeNs;
            this.passed = timeNs <= thresholdNs;
            this.overheadRatio = (double) timeNs / (double) thresholdNs;
        }
    }
    
    /**
     * Entries are added by enable, recordExecution and setThreshold and are never removed;
     * resetMetrics clears measurements but keeps the entries.
     */
    private Map<String, HotPathMetrics> hotPaths = new HashMap<>();
    
    // Thresholds (in nanoseconds)
    private static final long CHUNK_MESH_THRESHOLD = 5_000_000; // 5ms
    private static final long PARTICLE_UPDATE_THRESHOLD = 1_000_000; // 1ms
    private static final long UPLOAD_THRESHOLD = 2_000_000; // 2ms
    private static final long FOLIAGE_CULL_THRESHOLD = 500_000; // 0.5ms
    private static final long SORT_THRESHOLD = 3_000_000; // 3ms
    
    public static HotPathValidation getInstance() {
        if (instance == null) {
            instance = new HotPathValidation();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        // Replaces the five predefined entries with fresh ones on each call, so earlier
        // measurements, and thresholds changed with setThreshold for those names, are lost;
        // entries under other names are kept.
        initializeHotPaths();
        if (debugMode) {
            log("Hot-path Validation enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("Hot-path Validation disabled");
        }
    }
    
    private void initializeHotPaths() {
        hotPaths.put("ChunkMeshing", new HotPathMetrics("ChunkMeshing", CHUNK_MESH_THRESHOLD));
        hotPaths.put("ParticleUpdate", new HotPathMetrics("ParticleUpdate", PARTICLE_UPDATE_THRESHOLD));
        hotPaths.put("GPUUpload", new HotPathMetrics("GPUUpload", UPLOAD_THRESHOLD));
        hotPaths.put("FoliageCull", new HotPathMetrics("FoliageCull", FOLIAGE_CULL_THRESHOLD));
        hotPaths.put("TransparentSort", new HotPathMetrics("TransparentSort", SORT_THRESHOLD));
    }
    
    public void recordExecution(String pathName, long timeNs) {
        if (!enabled) {
            return;
        }
        
        HotPathMetrics metrics = hotPaths.get(pathName);
        if (metrics == null) {
            // Only reached while enabled; the entry persists, so later calls for this name keep
            // the 10ms limit unless setThreshold changes it.
            metrics = new HotPathMetrics(pathName, 10_000_000); // Default 10ms threshold
            hotPaths.put(pathName, metrics);
        }
        
        metrics.recordExecution(timeNs);
        
        // Violations are detected on every call but logged only in debug mode; the stored passed
        // flag is what other callers see.
        if (!metrics.passed && debugMode) {
            log(String.format("HOT PATH VIOLATION: %s took %.3fms (threshold: %.3fms, overhead: %.2fx)",
                pathName, timeNs / 1_000_000.0, metrics.thresholdNs / 1_000_000.0, metrics.overheadRatio));
        }
    }
    
    public boolean passedValidation(String pathName) {
        HotPathMetrics metrics = hotPaths.get(pathName);
        if (metrics == null) {
            return true; // Default to passed if no data
        }
        return metrics.passed;
    }
    
    public HotPathMetrics getMetrics(String pathName) {
        return hotPaths.get(pathName);
    }
    
    public Map<String, HotPathMetrics> getAllMetrics() {
        return new HashMap<>(hotPaths);
    }
    
    /**
     * Works while disabled too. Changing an existing threshold does not recompute passed or
     * overheadRatio for the stored measurement; they update on the next recordExecution.
     */
    public void setThreshold(String pathName, long thresholdNs) {
        HotPathMetrics metrics = hotPaths.get(pathName);
        if (metrics == null) {
            metrics = new HotPathMetrics(pathName, thresholdNs);
            hotPaths.put(pathName, metrics);
        } else {
            metrics.thresholdNs = thresholdNs;
        }
    }
    
    /**
     * Restores the values a new entry starts with, but keeps each path's threshold and name.
     */
    public void resetMetrics() {
        for (HotPathMetrics metrics : hotPaths.values()) {
            metrics.executionTimeNs = 0;
            metrics.passed = true;
            metrics.overheadRatio = 0.0;
        }
    }
    
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== SmoothGL V5 Hot-path Validation Report ===\n\n");
        
        int passed = 0;
        int failed = 0;
        
        // Paths never measured still hold passed as true, so they count toward the passed total.
        for (HotPathMetrics metrics : hotPaths.values()) {
            report.append(String.format("%s:\n", metrics.pathName));
            report.append(String.format("  execution: %.3fms\n", metrics.executionTimeNs / 1_000_000.0));
            report.append(String.format("  threshold: %.3fms\n", metrics.thresholdNs / 1_000_000.0));
            report.append(String.format("  overhead: %.2fx\n", metrics.overheadRatio));
            report.append(String.format("  status: %s\n\n", metrics.passed ? "PASSED" : "FAILED"));
            
            if (metrics.passed) {
                passed++;
            } else {
                failed++;
            }
        }
        
        report.append(String.format("Summary: %d passed, %d failed\n", passed, failed));
        
        return report.toString();
    }
    
    private void logReport() {
        // Output report to console
        System.out.println(generateReport());
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Hot-path Validation] " + message);
    }
}
