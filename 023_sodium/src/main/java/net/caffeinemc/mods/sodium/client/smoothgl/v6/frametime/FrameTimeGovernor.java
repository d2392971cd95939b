package net.caffeinemc.mods.sodium.client.smoothgl.v6.frametime;

import java.util.Arrays;

/**
 * Frame-time governor: tracks recent frame times and derives averages,
 * estimated percentiles, spike counts and bad-frame streaks with recovery.
 */
public class FrameTimeGovernor {
    
    private static FrameTimeGovernor instance;
    
    // Frame time tracking
    private final long[] frameTimeHistory = new long[HISTORY_SIZE];  // ~4 seconds at 60fps
    private int historyIndex = 0;
    private int historyCount = 0;
    
    private long lastFrameTimeNs = System.nanoTime();
    private long totalFrameTimeNs = 0;
    private int frameCount = 0;
    
    // Statistics
    private double avgFrameMs = 0.0;
    private double p95FrameMs = 0.0;
    private double p99FrameMs = 0.0;
    private int spikeCount = 0;
    private long lastSpikeMs = 0;
    private int badFrameStreak = 0;
    private int recoveryFrames = 0;
    
    // Thresholds
    private static final double SPIKE_THRESHOLD_MS = 20.0;        // >20ms is a spike
    private static final double BAD_FRAME_THRESHOLD_MS = 16.6;    // >16.6ms on 60Hz is bad
    private static final int HISTORY_SIZE = 240;
    private static final double SPIKE_MULTIPLIER = 1.75;          // Adaptive: 1.75× avg frame time
    
    private FrameTimeGovernor() {}
    
    public static FrameTimeGovernor getInstance() {
        FrameTimeGovernor local = instance;
        if (local == null) {
            synchronized (FrameTimeGovernor.class) {
                local = instance;
                if (local == null) {
                    local = new FrameTimeGovernor();
                    instance = local;
                }
            }
        }
        return local;
    }
    
    /**
     * Update frame time tracking.
     */
    public void update() {
        // Call once per frame. Each sample is the time since the previous call, or since
        // construction on the first call.
        long currentTimeNs = System.nanoTime();
        long frameTimeNs = currentTimeNs - lastFrameTimeNs;
        lastFrameTimeNs = currentTimeNs;
        
        double frameTimeMs = frameTimeNs / 1_000_000.0;
        
        // Record in history
        frameTimeHistory[historyIndex] = frameTimeNs;
        // historyIndex wraps at 240 and historyCount stops at 240, so slots 0 to historyCount-1
        // are always filled.
        historyIndex = (historyIndex + 1) % HISTORY_SIZE;
        historyCount = Math.min(historyCount + 1, HISTORY_SIZE);
        
        // Update statistics
        totalFrameTimeNs += frameTimeNs;
        frameCount++;
        
        // Spike threshold scales with the average frame time, but never drops below 20ms
        double adaptiveSpikeThreshold = Math.max(SPIKE_THRESHOLD_MS, avgFrameMs * SPIKE_MULTIPLIER);
        
        // Detect spikes
        if (frameTimeMs > adaptiveSpikeThreshold) {
            spikeCount++;
            // The cast truncates, so a 33.9 ms spike is stored as 33.
            lastSpikeMs = (long) frameTimeMs;
        }
        
        // Track bad frame streaks
        if (frameTimeMs > BAD_FRAME_THRESHOLD_MS) {
            badFrameStreak++;
            recoveryFrames = 0;
        } else if (badFrameStreak > 0) {
            // Recovery from bad streak
            recoveryFrames++;
            // After the streak clears, recoveryFrames stays at 6 until the next bad frame, because
            // this branch is then skipped.
            if (recoveryFrames > 5) {  // more than 5 good frames needed to recover
                badFrameStreak = 0;
            }
        }
        
        // Update percentiles periodically (not every frame to save CPU)
        if (frameCount % 10 == 0) {
            // Runs on every tenth update. Between passes the averages and percentiles are stale.
            updateStatistics();
        }
    }
    
    /**
     * Calculate frame time statistics.
     */
    private void updateStatistics() {
        // The history is only read in buffer order, never sorted, so the position of the newest
        // slot does not matter.
        if (historyCount == 0) {
            return;
        }
        
        // Calculate average and max
        long sum = 0;
        long max = 0;
        int count = historyCount;
        for (int i = 0; i < count; i++) {
            long ft = frameTimeHistory[i];
            sum += ft;
            if (ft > max) {
                max = ft;
            }
        }
        // The sum is divided as a long, which drops the sub-nanosecond part before the conversion
        // to ms.
        avgFrameMs = (sum / count) / 1_000_000.0;
        
        // Estimate percentiles from the standard deviation instead of sorting
        double avgNs = (double) sum / count;
        double varianceSum = 0;
        for (int i = 0; i < count; i++) {
            double diff = frameTimeHistory[i] - avgNs;
            varianceSum += diff * diff;
        }
        double stddev = Math.sqrt(varianceSum / count);
        
        // Estimate p95 and p99 from distribution (normal approximation)
        // p95 ~= mean + 1.645*stddev, p99 ~= mean + 2.326*stddev
        p95FrameMs = (avgNs + 1.645 * stddev) / 1_000_000.0;
        // p99 is never below the largest frame in history. A mean of 16 ms and a stddev of 2 ms
        // estimates 20.652 ms, but one 40 ms frame makes p99 40 ms.
        p99FrameMs = Math.max((avgNs + 2.326 * stddev) / 1_000_000.0, max / 1_000_000.0);
    }
    
    /**
     * Get average frame time in milliseconds.
     */
    public double getAvgFrameMs() {
        return avgFrameMs;
    }
    
    /**
     * Get estimated 95th percentile frame time.
     */
    public double getP95FrameMs() {
        return p95FrameMs;
    }
    
    /**
     * Get estimated 99th percentile frame time.
     */
    public double getP99FrameMs() {
        return p99FrameMs;
    }
    
    /**
     * Get number of detected spikes.
     */
    public int getSpikeCount() {
        return spikeCount;
    }
    
    /**
     * Get frame time of the last spike (ms).
     */
    public long getLastSpikeMs() {
        return lastSpikeMs;
    }
    
    /**
     * Get count of consecutive bad frames.
     */
    public int getBadFrameStreak() {
        return badFrameStreak;
    }
    
    /**
     * Get count of good frames since the last bad frame.
     */
    public int getRecoveryFrames() {
        return recoveryFrames;
    }
    
    /**
     * Get variance in frame times (jitter indicator).
     */
    public double getVariance() {
        if (historyCount < 2) {
            return 0.0;
        }
        
        // Uses the mean from the last statistics pass rather than recomputing it. Dividing by the
        // count gives a population variance in ms².
        double mean = avgFrameMs;
        double sumSquaredDiff = 0.0;
        
        for (int i = 0; i < historyCount; i++) {
            double frameMs = frameTimeHistory[i] / 1_000_000.0;
            double diff = frameMs - mean;
            sumSquaredDiff += diff * diff;
        }
        
        return sumSquaredDiff / historyCount;
    }
    
    /**
     * Reset state.
     */
    public void reset() {
        // lastFrameTimeNs is kept, so the first update after a reset measures from the last update
        // before it.
        Arrays.fill(frameTimeHistory, 0L);
        historyIndex = 0;
        historyCount = 0;
        totalFrameTimeNs = 0;
        frameCount = 0;
        spikeCount = 0;
        lastSpikeMs = 0;
        badFrameStreak = 0;
        recoveryFrames = 0;
        avgFrameMs = 0.0;
        p95FrameMs = 0.0;
        p99FrameMs = 0.0;
    }
}
