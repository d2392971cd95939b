/*
 * Accumulates timing samples for five fixed hot-path categories, each in its own HotPathMetric,
 * and turns them into bottleneck flags and keep-or-remove recommendations. The record methods feed
 * raw nanosecond durations while enabled. setGPUSaved() adds an overhead ratio,
 * analyzeBottlenecks() sets the flags, and generateReport() prints whatever those steps last
 * produced. getMetric() maps a name to its metric object, which is the handle setGPUSaved() takes.
 * resetMetrics() swaps in fresh objects for all five categories.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

/**
 * Real Hot Path Profiler
 * 
 * Profiling around:
 * - transparency passes
 * - foliage alpha evaluation
 * - particle blending
 * - upload stalls
 * - chunk rebuild spikes
 *
 * Identify which ones are:
 * - actually hot
 * - actually useful
 * - actually removable
 */
public class RealHotPathProfiler {
    
    private static RealHotPathProfiler instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Hot path metrics
    public static class HotPathMetric {
        String name;
        /**
         * Running totals are updated by recordCall(). minTimeNs starts at Long.MAX_VALUE so the
         * first sample always becomes the minimum; it keeps that value while callCount is 0.
         */
        long totalTimeNs;
        long callCount;
        long maxTimeNs;
        long minTimeNs;
        double avgTimeMs;
        double p99TimeMs;
        /**
         * Set only by analyzeBottlenecks(); it stays false until that runs.
         */
        boolean isBottleneck;
        double overheadRatio; // CPU cost vs GPU saved
        
        HotPathMetric(String name) {
            this.name = name;
            this.totalTimeNs = 0;
            this.callCount = 0;
            this.maxTimeNs = 0;
            this.minTimeNs = Long.MAX_VALUE;
            this.avgTimeMs = 0.0;
            this.p99TimeMs = 0.0;
            this.isBottleneck = false;
            this.overheadRatio = 0.0;
        }
        
        /**
         * Keeps avgTimeMs current after every sample by converting the nanosecond total to
         * milliseconds and dividing by the call count. Example: samples of 200_000 ns and 600_000
         * ns give a total of 800_000, a count of 2, an average of 0.4 ms, a max of 600_000 and a
         * min of 200_000.
         */
        void recordCall(long timeNs) {
            totalTimeNs += timeNs;
            callCount++;
            maxTimeNs = Math.max(maxTimeNs, timeNs);
            minTimeNs = Math.min(minTimeNs, timeNs);
            avgTimeMs = (totalTimeNs / 1_000_000.0) / callCount;
        }
        
        /**
         * Either condition is enough to keep. overheadRatio starts at 0.0, so a metric stays KEEP
         * until setGPUSaved() stores a ratio of 1.0 or more and its average is at least 0.3 ms.
         * Example: average 0.4 ms with ratio 0.5 is kept, and average 0.4 ms with ratio 2.0 is
         * removed.
         */
        boolean isWorthKeeping() {
            // Simple decision: keep it if avg time is low or overhead ratio is good
            return avgTimeMs < 0.3 || overheadRatio < 1.0;
        }
    }
    
    /**
     * One metric per category; these names are the keys that getMetric() accepts.
     */
    private HotPathMetric transparencyMetric = new HotPathMetric("Transparency");
    private HotPathMetric foliageAlphaMetric = new HotPathMetric("FoliageAlpha");
    private HotPathMetric particleBlendingMetric = new HotPathMetric("ParticleBlending");
    private HotPathMetric uploadStallsMetric = new HotPathMetric("UploadStalls");
    private HotPathMetric chunkRebuildSpikesMetric = new HotPathMetric("ChunkRebuildSpikes");
    
    public static RealHotPathProfiler getInstance() {
        if (instance == null) {
            instance = new RealHotPathProfiler();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Real Hot Path Profiler enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Real Hot Path Profiler disabled");
        }
    }
    
    /**
     * Each record method drops the sample while disabled; otherwise it adds the sample to the
     * matching metric.
     */
    public void recordTransparency(long timeNs) {
        if (!enabled) return;
        
        transparencyMetric.recordCall(timeNs);
    }
    
    public void recordFoliageAlpha(long timeNs) {
        if (!enabled) return;
        
        foliageAlphaMetric.recordCall(timeNs);
    }
    
    public void recordParticleBlending(long timeNs) {
        if (!enabled) return;
        
        particleBlendingMetric.recordCall(timeNs);
    }
    
    public void recordUploadStall(long timeNs) {
        if (!enabled) return;
        
        uploadStallsMetric.recordCall(timeNs);
    }
    
    public void recordChunkRebuildSpike(long timeNs) {
        if (!enabled) return;
        
        chunkRebuildSpikesMetric.recordCall(timeNs);
    }
    
    /**
     * The ratio is average CPU time divided by gpuSavedMs, so an average of 0.4 ms against 0.8 ms
     * saved gives 0.5. It is left untouched while no time has been recorded (avgTimeMs of 0), and
     * a later call overwrites it. The metric argument comes from getMetric().
     */
    public void setGPUSaved(HotPathMetric metric, double gpuSavedMs) {
        if (!enabled) return;
        
        // Calculate overhead ratio: CPU cost vs GPU saved
        if (metric.avgTimeMs > 0) {
            metric.overheadRatio = metric.avgTimeMs / gpuSavedMs;
        }
    }
    
    /**
     * Flags are recomputed from the current averages only when this runs. The limit is strict, so
     * an average of exactly 0.3 ms is not a bottleneck.
     */
    public void analyzeBottlenecks() {
        if (!enabled) return;
        
        // Identify bottlenecks based on avg time > 0.3ms
        transparencyMetric.isBottleneck = transparencyMetric.avgTimeMs > 0.3;
        foliageAlphaMetric.isBottleneck = foliageAlphaMetric.avgTimeMs > 0.3;
        particleBlendingMetric.isBottleneck = particleBlendingMetric.avgTimeMs > 0.3;
        uploadStallsMetric.isBottleneck = uploadStallsMetric.avgTimeMs > 0.3;
        chunkRebuildSpikesMetric.isBottleneck = chunkRebuildSpikesMetric.avgTimeMs > 0.3;
        
        if (debugMode) {
            log("Bottleneck analysis complete");
        }
    }
    
    /**
     * Names must match exactly, case included; anything else returns null. The returned object is
     * live and keeps receiving samples until resetMetrics() replaces it.
     */
    public HotPathMetric getMetric(String name) {
        switch (name) {
            case "Transparency": return transparencyMetric;
            case "FoliageAlpha": return foliageAlphaMetric;
            case "ParticleBlending": return particleBlendingMetric;
            case "UploadStalls": return uploadStallsMetric;
            case "ChunkRebuildSpikes": return chunkRebuildSpikesMetric;
            default: return null;
        }
    }
    
    /**
     * Reads the metrics without checking enabled or re-running the analysis, so the bottleneck
     * flags reflect the last analyzeBottlenecks() call.
     */
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== SmoothGL V5 Real Hot Path Profiler Report ===\n\n");
        
        report.append("--- REAL HOT PATH ---\n");
        report.append(String.format("Transparency: avg=%.3fms, calls=%d, bottleneck=%s, overhead=%.2fx\n", 
            transparencyMetric.avgTimeMs, transparencyMetric.callCount, 
            transparencyMetric.isBottleneck, transparencyMetric.overheadRatio));
        
        report.append(String.format("Foliage Alpha: avg=%.3fms, calls=%d, bottleneck=%s, overhead=%.2fx\n", 
            foliageAlphaMetric.avgTimeMs, foliageAlphaMetric.callCount, 
            foliageAlphaMetric.isBottleneck, foliageAlphaMetric.overheadRatio));
        
        report.append(String.format("Particle Blending: avg=%.3fms, calls=%d, bottleneck=%s, overhead=%.2fx\n", 
            particleBlendingMetric.avgTimeMs, particleBlendingMetric.callCount, 
            particleBlendingMetric.isBottleneck, particleBlendingMetric.overheadRatio));
        
        report.append(String.format("Upload Stalls: avg=%.3fms, calls=%d, bottleneck=%s, overhead=%.2fx\n", 
            uploadStallsMetric.avgTimeMs, uploadStallsMetric.callCount, 
            uploadStallsMetric.isBottleneck, uploadStallsMetric.overheadRatio));
        
        report.append(String.format("Chunk Rebuild Spikes: avg=%.3fms, calls=%d, bottleneck=%s, overhead=%.2fx\n\n", 
            chunkRebuildSpikesMetric.avgTimeMs, chunkRebuildSpikesMetric.callCount, 
            chunkRebuildSpikesMetric.isBottleneck, chunkRebuildSpikesMetric.overheadRatio));
        
        report.append("--- RECOMMENDATIONS ---\n");
        report.append(String.format("Transparency: %s\n", transparencyMetric.isWorthKeeping() ? "KEEP" : "REMOVE"));
        report.append(String.format("Foliage Alpha: %s\n", foliageAlphaMetric.isWorthKeeping() ? "KEEP" : "REMOVE"));
        report.append(String.format("Particle Blending: %s\n", particleBlendingMetric.isWorthKeeping() ? "KEEP" : "REMOVE"));
        report.append(String.format("Upload Stalls: %s\n", uploadStallsMetric.isWorthKeeping() ? "KEEP" : "REMOVE"));
        report.append(String.format("Chunk Rebuild Spikes: %s\n", chunkRebuildSpikesMetric.isWorthKeeping() ? "KEEP" : "REMOVE"));
        
        return report.toString();
    }
    
    /**
     * Replaces every metric with a fresh object instead of clearing fields. References obtained
     * earlier from getMetric() keep their old data and no longer receive samples.
     */
    public void resetMetrics() {
        transparencyMetric = new HotPathMetric("Transparency");
        foliageAlphaMetric = new HotPathMetric("FoliageAlpha");
        particleBlendingMetric = new HotPathMetric("ParticleBlending");
        uploadStallsMetric = new HotPathMetric("UploadStalls");
        chunkRebuildSpikesMetric = new HotPathMetric("ChunkRebuildSpikes");
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Real Hot Path Profiler] " + message);
    }
}
