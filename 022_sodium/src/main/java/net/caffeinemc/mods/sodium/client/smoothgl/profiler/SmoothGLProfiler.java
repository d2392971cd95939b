package net.caffeinemc.mods.sodium.client.smoothgl.profiler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Built-in profiling system for SmoothGL performance measurement.
 * <p>
 * Collects performance metrics without external tools:
 * - Chunk build time
 * - GPU upload time
 * - Draw submission time
 * - Visibility calculation time
 * - Driver stalls
 * - GC pauses
 * - Min/max/1% low FPS
 */
public class SmoothGLProfiler {
    
    /**
     * Compile-time switch. Every begin, end and record method returns at once when it is false,
     * while getters and reset() still run.
     */
    private static final boolean ENABLED = true;
    
    private final AtomicLong chunkBuildTime = new AtomicLong();
    private final AtomicLong uploadTime = new AtomicLong();
    private final AtomicLong drawTime = new AtomicLong();
    private final AtomicLong visibilityTime = new AtomicLong();
    private final AtomicLong driverStallTime = new AtomicLong();
    private final AtomicLong gcPauseTime = new AtomicLong();
    
    private final AtomicLong frameCount = new AtomicLong();
    private final AtomicLong totalFrameTime = new AtomicLong();
    private final AtomicLong minFrameTime = new AtomicLong(Long.MAX_VALUE);
    private final AtomicLong maxFrameTime = new AtomicLong(0);
    
    // Rolling buffer for 1% low calculation
    private final long[] frameTimes = new long[1000];
    /**
     * Next slot to write in frameTimes. It wraps to 0 after 999, so the buffer keeps the latest
     * 1000 recorded frame times.
     */
    private int frameTimeIndex = 0;
    
    private static SmoothGLProfiler instance;
    
    /**
     * Creates one shared profiler lazily on the first call and returns the same object after that.
     */
    public static SmoothGLProfiler getInstance() {
        if (instance == null) {
            instance = new SmoothGLProfiler();
        }
        return instance;
    }
    
    /**
     * The frame timer is static and separate from the per-instance counters. endFrame() measures
     * from the most recent beginFrame().
     */
    private static long frameStartNs;
    private static long frameTimeNs;
    
    public static void beginFrame() {
        if (ENABLED) frameStartNs = System.nanoTime();
    }
    
    /** Ends the frame begun last and records it; before the first beginFrame there is none. */
    public static void endFrame() {
        if (!ENABLED || frameStartNs == 0) return;
        frameTimeNs = System.nanoTime() - frameStartNs;
        getInstance().recordFrame(frameTimeNs);
    }
    
    public static float getFrameMs() {
        // Nanoseconds to milliseconds, e.g. 16_666_667 ns gives about 16.67 ms.
        return frameTimeNs / 1_000_000f;
    }
    
    public float getChunkBuildMs() {
        return chunkBuildTime.get() / 1_000_000f;
    }
    
    public float getUploadMs() {
        return uploadTime.get() / 1_000_000f;
    }
    
    public float getRenderMs() {
        return drawTime.get() / 1_000_000f;
    }
    
    /**
     * Begin chunk build timing.
     */
    public void beginChunkBuild() {
        if (!ENABLED) return;
        // This field holds the start timestamp until endChunkBuild() replaces it with the elapsed
        // nanoseconds. getChunkBuildMs() reports a duration only after the end call.
        chunkBuildTime.set(System.nanoTime());
    }
    
    /**
     * End chunk build timing.
     */
    public void endChunkBuild() {
        if (!ENABLED) return;
        long elapsed = System.nanoTime() - chunkBuildTime.get();
        chunkBuildTime.set(elapsed);
    }
    
    /**
     * Begin upload timing.
     */
    public void beginUpload() {
        if (!ENABLED) return;
        uploadTime.set(System.nanoTime());
    }
    
    /**
     * End upload timing.
     */
    public void endUpload() {
        if (!ENABLED) return;
        long elapsed = System.nanoTime() - uploadTime.get();
        uploadTime.set(elapsed);
    }
    
    /**
     * Begin draw timing.
     */
    public void beginDraw() {
        if (!ENABLED) return;
        drawTime.set(System.nanoTime());
    }
    
    /**
     * End draw timing.
     */
    public void endDraw() {
        if (!ENABLED) return;
        long elapsed = System.nanoTime() - drawTime.get();
        drawTime.set(elapsed);
    }
    
    /**
     * Begin visibility timing.
     */
    public void beginVisibility() {
        if (!ENABLED) return;
        visibilityTime.set(System.nanoTime());
    }
    
    /**
     * End visibility timing.
     */
    public void endVisibility() {
        if (!ENABLED) return;
        long elapsed = System.nanoTime() - visibilityTime.get();
        visibilityTime.set(elapsed);
    }
    
    /**
     * Record driver stall time.
     */
    public void recordDriverStall(long nanos) {
        if (!ENABLED) return;
        driverStallTime.addAndGet(nanos);
    }
    
    /**
     * Record GC pause time.
     */
    public void recordGCPause(long nanos) {
        if (!ENABLED) return;
        gcPauseTime.addAndGet(nanos);
    }
    
    /**
     * Record frame time.
     */
    public void recordFrame(long frameTimeNanos) {
        if (!ENABLED) return;
        
        frameCount.incrementAndGet();
        totalFrameTime.addAndGet(frameTimeNanos);
        
        // Update min/max
        long currentMin = minFrameTime.get();
        // Retries only while the new time is still below the stored minimum, so a concurrent
        // caller cannot replace a smaller minimum with a larger one.
        while (frameTimeNanos < currentMin && !minFrameTime.compareAndSet(currentMin, frameTimeNanos)) {
            currentMin = minFrameTime.get();
        }
        
        long currentMax = maxFrameTime.get();
        // Same compare-and-set pattern for the maximum. It stops once the stored value is already
        // at least frameTimeNanos.
        while (frameTimeNanos > currentMax && !maxFrameTime.compareAndSet(currentMax, frameTimeNanos)) {
            currentMax = maxFrameTime.get();
        }
        
        // Store in rolling buffer
        frameTimes[frameTimeIndex] = frameTimeNanos;
        // Ring-buffer advance, e.g. index 999 wraps to 0.
        frameTimeIndex = (frameTimeIndex + 1) % frameTimes.length;
    }
    
    /**
     * Get average FPS.
     */
    public float getAverageFPS() {
        long count = frameCount.get();
        if (count == 0) return 0.0f;
        
        long avgNanos = totalFrameTime.get() / count;
        // E.g. an average of 16_666_667 ns gives 60 FPS.
        return 1_000_000_000.0f / avgNanos;
    }
    
    /**
     * Get average frame time in nanoseconds.
     */
    public long getAverageFrameTimeNs() {
        long count = frameCount.get();
        if (count == 0) return 0;
        return totalFrameTime.get() / count;
    }
    
    /**
     * Get 1% low FPS.
     */
    public float getOnePercentLowFPS() {
        // Falls back to the average until 100 frames were recorded.
        if (frameCount.get() < 100) return getAverageFPS();
        
        // Copy and sort the recorded frame times
        long[] sorted = Arrays.copyOf(frameTimes, (int) Math.min(frameCount.get(), frameTimes.length));
        // Sorting the clone puts the longest frame times at the end and leaves the ring order in
        // frameTimes untouched.
        Arrays.sort(sorted);
        
        // Take worst 1%
        int onePercentIndex = (int) (sorted.length * 0.01);
        // With a full buffer, onePercentIndex = (int)(1000 * 0.01) = 10, so this reads sorted[989], the 11th-longest
        // frame time.
        long worstFrameTime = sorted[sorted.length - 1 - onePercentIndex];
        
        return 1_000_000_000.0f / worstFrameTime;
    }
    
    /**
     * Get diagnostic string for debugging.
     */
    public String getDebugString() {
        return String.format(
            "SmoothGL Profiler | FPS: %.1f | 1%% Low: %.1f | Build: %.2fms | Upload: %.2fms | Draw: %.2fms | GC: %.2fms",
            getAverageFPS(),
            getOnePercentLowFPS(),
            chunkBuildTime.get() / 1_000_000.0,
            uploadTime.get() / 1_000_000.0,
            drawTime.get() / 1_000_000.0,
            gcPauseTime.get() / 1_000_000.0
        );
    }
    
    /**
     * Reset all metrics.
     */
    public void reset() {
        chunkBuildTime.set(0);
        uploadTime.set(0);
        drawTime.set(0);
        visibilityTime.set(0);
        driverStallTime.set(0);
        gcPauseTime.set(0);
        
        frameCount.set(0);
        totalFrameTime.set(0);
        minFrameTime.set(Long.MAX_VALUE);
        maxFrameTime.set(0);
        
        // The write index rewinds and the old frameTimes entries are cleared.
        Arrays.fill(frameTimes, 0);
        frameTimeIndex = 0;
    }
}
