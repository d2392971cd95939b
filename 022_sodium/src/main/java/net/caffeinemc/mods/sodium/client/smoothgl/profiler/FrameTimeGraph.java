/*
 * Keeps the last historySize frame times, in nanoseconds, in a ring buffer and derives an average,
 * percentile lows and a spike flag from them. frameCount keeps growing past historySize. Each
 * statistic reads slots 0 to min(frameCount, historySize) - 1 in storage order, which covers the
 * whole buffer once it is full.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.profiler;

import java.util.Arrays;

public class FrameTimeGraph {
    private final long[] frameTimes;
    private int frameTimeIndex;
    private int frameCount;
    private final int historySize;
    
    public FrameTimeGraph(int historySize) {
        this.historySize = historySize;
        this.frameTimes = new long[historySize];
        this.frameTimeIndex = 0;
        this.frameCount = 0;
    }
    
    public void recordFrame(long frameTimeNanos) {
        frameTimes[frameTimeIndex] = frameTimeNanos;
        // With historySize 3 the write index cycles 0, 1, 2, 0, overwriting the oldest entry.
        frameTimeIndex = (frameTimeIndex + 1) % historySize;
        frameCount++;
    }
    
    public long getAverageFrametime() {
        if (frameCount == 0) return 0;
        
        int count = Math.min(frameCount, historySize);
        long sum = 0;
        
        for (int i = 0; i < count; i++) {
            sum += frameTimes[i];
        }
        
        return sum / count;
    }
    
    public long getOnePercentLowFrametime() {
        // Below 100 frames this falls back to the average. With 500 samples the index is 5, so
        // sorted[494], the sixth-longest frame, is returned.
        if (frameCount < 100) return getAverageFrametime();
        
        int count = Math.min(frameCount, historySize);
        long[] sorted = new long[count];
        System.arraycopy(frameTimes, 0, sorted, 0, count);
        Arrays.sort(sorted);
        
        int onePercentIndex = (int)(count * 0.01);
        return sorted[count - 1 - onePercentIndex];
    }
    
    public long getZeroPointOnePercentLowFrametime() {
        if (frameCount < 1000) return getAverageFrametime();
        
        int count = Math.min(frameCount, historySize);
        long[] sorted = new long[count];
        System.arraycopy(frameTimes, 0, sorted, 0, count);
        Arrays.sort(sorted);
        
        int zeroPointOnePercentIndex = (int)(count * 0.001);
        return sorted[count - 1 - zeroPointOnePercentIndex];
    }
    
    public boolean isSpike() {
        if (frameCount < 10) return false;
        
        long avg = getAverageFrametime();
        // The newest sample sits one slot behind the write index, wrapping to historySize - 1 when
        // the index is 0.
        long last = frameTimes[(frameTimeIndex - 1 + historySize) % historySize];
        
        // The average already includes this newest frame.
        return last > avg * 2;
    }
    
    public long[] getHistory() {
        int count = Math.min(frameCount, historySize);
        long[] copy = new long[count];
        System.arraycopy(frameTimes, 0, copy, 0, count);
        return copy;
    }
    
    public void reset() {
        frameTimeIndex = 0;
        frameCount = 0;
        Arrays.fill(frameTimes, 0);
    }
}
