/*
 * Decides how many finished results may be uploaded per frame and how long one upload pass may
 * run. At most every 250 ms, adapt folds the average FPS, its spread across an 8-slot history and
 * JVM heap use into the budget, the time slice, an UploadMode and several quality factors. It then
 * passes a matching sort Mode to the translucent sort scheduler. getResultBudget scales the budget
 * by mode, smoothed camera speed, smoothed heap pressure and backlog, while shouldStopUploads
 * enforces the time slice. applyBudget lets a BudgetSnapshot override the budget, mode and slice.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.upload;

import net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent.SmoothGLTranslucentSortScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.BudgetSnapshot;

public final class UploadSmoothingScheduler {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile UploadSmoothingScheduler instance;

    private boolean enabled = true;

    /**
     * adapt and setBaseResultsPerFrame set the current budget relative to this base.
     */
    private int baseResultsPerFrame = 96;

    private int currentResultsPerFrame = 96;

    /**
     * Pending results above this count earn extra budget, up to maxBacklogBudget in total.
     */
    private int backlogBoostThreshold = 384;

    private int maxBacklogBudget = 256;

    private long lastAdaptNs = 0L;

    private float smoothedFps = 0.0f;

    /**
     * Time slice for one upload pass in nanoseconds; 1.5 ms by default.
     */
    private long maxUploadTimeNs = 1_500_000L;

    /**
     * Ring of frame times in ms written by adapt. All 8 slots start at 0 and count in the mean and
     * variance until filled.
     */
    private float[] frameTimeHistory = new float[8];
    private int frameTimeIndex = 0;
    private float varianceScore = 0.0f;

    private double cameraSpeed = 0.0;
    private double smoothedSpeed = 0.0;

    private int maxDeferredQueueSize = 512;

    private float gpuMemoryPressure = 0.0f;

    private float systemLoad = 0.0f;
    private float smoothedSystemLoad = 0.0f;

    private float gpuLoad = 0.0f;
    private float smoothedGpuLoad = 0.0f;
    private long lastGpuUpdateNs = 0L;

    /**
     * This and the other quality factors stay 0 until adapt first runs.
     */
    private float lodQuality;

    private float shadowQuality;

    private long textureMemoryBytes = 0L;
    /**
     * Set once in the constructor to a quarter of the JVM max heap.
     */
    private long maxTextureMemoryBytes;

    private float particleQuality;

    private float waterQuality;

    private float weatherQuality;

    private UploadMode uploadMode = UploadMode.NORMAL;

    private UploadSmoothingScheduler() {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        this.maxTextureMemoryBytes = maxMemory / 4;
    }

    public static UploadSmoothingScheduler getInstance() {
        var local = instance;
        if (local == null) {
            synchronized (UploadSmoothingScheduler.class) {
                local = instance;
                if (local == null) {
                    local = new UploadSmoothingScheduler();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * start is a System.nanoTime value. When disabled, uploads are never cut short. Example: with
     * the default 1.5 ms slice, a pass that began 1.6 ms ago returns true.
     */
    public boolean shouldStopUploads(final long start) {
        if (!this.enabled) {
            return false;
        }
        final long now = System.nanoTime();
        return now - start > this.maxUploadTimeNs;
    }

    /**
     * Unlimited when disabled or flushing; otherwise the current budget, without any mode, speed
     * or backlog scaling.
     */
    public int getResultBudget(final boolean flushAll) {
        if (!this.enabled || flushAll) {
            return Integer.MAX_VALUE;
        }

        return this.currentResultsPerFrame;
    }

    public int getResultBudget(final boolean flushAll, final int pendingResults) {
        if (!this.enabled || flushAll) {
            return Integer.MAX_VALUE;
        }

        // Mode scaling with a floor per mode. Example: 96 gives 144 in FAST_CAMERA (capped at
        // maxBacklogBudget), 48 in SPIKE_PROTECTION, 32 in MEMORY_PRESSURE and 16 in EMERGENCY.
        int base = switch (this.uploadMode) {
            case FAST_CAMERA -> Math.min(this.maxBacklogBudget, this.currentResultsPerFrame + this.currentResultsPerFrame / 2);
            case SPIKE_PROTECTION -> Math.max(12, this.currentResultsPerFrame / 2);
            case MEMORY_PRESSURE -> Math.max(8, this.currentResultsPerFrame / 3);
            case EMERGENCY -> Math.max(4, this.currentResultsPerFrame / 6);
            case NORMAL -> this.currentResultsPerFrame;
        };

        // Speed boost of 1 + 0.3 per unit of smoothed speed, capped at double. Continuing the
        // FAST_CAMERA example of 144: speed 2 gives 1.6, so 230.
        if (this.smoothedSpeed > 0.5) {
            final double speedMultiplier = Math.min(2.0, 1.0 + this.smoothedSpeed * 0.3);
            base = (int) (base * speedMultiplier);
        }

        // Heap-pressure cut: a pressure of 0.75 turns 230 into 172.
        if (this.gpuMemoryPressure > 0.85f) {
            base = Math.max(8, base / 2);
        } else if (this.gpuMemoryPressure > 0.70f) {
            base = Math.max(12, (base * 3) / 4);
        }

        // Backlog bonus of a quarter of the overflow, at least 4, but never past maxBacklogBudget.
        // With 500 pending and threshold 384, an overflow of 116 gives 29, within the 256 - 172 =
        // 84 room, so 201. If earlier steps pushed base above maxBacklogBudget, maxBoost is
        // negative and Math.max returns base unchanged.
        if (pendingResults > this.backlogBoostThreshold) {
            final int overflow = pendingResults - this.backlogBoostThreshold;
            final int maxBoost = this.maxBacklogBudget - base;
            final int boost = Math.min(maxBoost, Math.max(4, overflow / 4));
            return Math.max(base, base + boost);
        }
        return base;
    }

    public void adapt(final float avgFps, final long now) {
        if (!this.enabled) return;
        if (avgFps <= 0.0f) return;

        // Runs at most once per 250 ms and does nothing on earlier calls, so the history gains one
        // sample per window rather than per frame.
        if (now - this.lastAdaptNs < 250_000_000L) {
            return;
        }
        this.lastAdaptNs = now;

        // Example: 120 FPS gives 8.33 ms.
        final float frameTimeMs = 1000.0f / avgFps;
        this.frameTimeHistory[this.frameTimeIndex] = frameTimeMs;
        this.frameTimeIndex = (this.frameTimeIndex + 1) % this.frameTimeHistory.length;

        float mean = 0.0f;
        for (final float ft : this.frameTimeHistory) {
            mean += ft;
        }
        mean /= this.frameTimeHistory.length;

        float variance = 0.0f;
        for (final float ft : this.frameTimeHistory) {
            final float diff = ft - mean;
            variance += diff * diff;
        }
        variance /= this.frameTimeHistory.length;

        // Smoothed standard deviation of frame time in ms, with 10% weight for the new value.
        this.varianceScore = this.varianceScore * 0.9f + (float) Math.sqrt(variance) * 0.1f;

        // The first positive FPS seeds the average directly instead of blending up from 0.
        if (this.smoothedFps <= 0.0f) {
            this.smoothedFps = avgFps;
        } else {
            this.smoothedFps = this.smoothedFps * 0.85f + avgFps * 0.15f;
        }

        final boolean isVolatile = this.varianceScore > 2.0f;

        // Three tiers. Slow or volatile cuts current to a third of base (96 to 32) with a 0.4 ms
        // slice. Fast and steady doubles it (192, capped at maxBacklogBudget). 105 to 165 FPS
        // restores base. In any other case, such as 85 to 105 FPS, the previous values are kept.
        if (this.smoothedFps < 85 || isVolatile) {
            this.currentResultsPerFrame = Math.max(4, this.baseResultsPerFrame / 3);
            this.maxUploadTimeNs = 400_000L;
        } else if (this.smoothedFps > 190 && this.varianceScore < 0.5f) {
            this.currentResultsPerFrame = Math.min(this.maxBacklogBudget, this.baseResultsPerFrame * 2);
            this.maxUploadTimeNs = 1_500_000L;
        } else if (this.smoothedFps > 105 && this.smoothedFps < 165) {
            this.currentResultsPerFrame = this.baseResultsPerFrame;
            this.maxUploadTimeNs = 1_500_000L;
        }

        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long totalMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();
        final long usedMemory = totalMemory - freeMemory;

        // Ratio of used JVM heap to max heap; gpuMemoryPressure below is its slow average, with 5%
        // weight per run.
        final double memoryUsageRatio = (double) usedMemory / (double) maxMemory;

        if (memoryUsageRatio > 0.9) {
            this.maxDeferredQueueSize = 256;
        } else if (memoryUsageRatio > 0.75) {
            this.maxDeferredQueueSize = 384;
        } else {
            this.maxDeferredQueueSize = 512;
        }

        this.gpuMemoryPressure = this.gpuMemoryPressure * 0.95f + (float) memoryUsageRatio * 0.05f;

        final int availableProcessors = runtime.availableProcessors();
        final double loadAverage = getLoadAverage();
        // getLoadAverage returns gpuMemoryPressure times the processor count, so this reduces to
        // min(1, gpuMemoryPressure).
        this.systemLoad = (float) Math.min(1.0, loadAverage / availableProcessors);
        this.smoothedSystemLoad = this.smoothedSystemLoad * 0.9f + this.systemLoad * 0.1f;

        // Because adapt runs at most every 250 ms, this 100 ms gate passes on each run after an
        // earlier update. In the second term, a budget of 96 results per frame counts as full
        // load.
        final long timeSinceLastGpuUpdate = now - this.lastGpuUpdateNs;
        if (timeSinceLastGpuUpdate > 100_000_000L) {
            this.gpuLoad = this.gpuMemoryPressure * 0.7f + (this.currentResultsPerFrame / 96.0f) * 0.3f;
            this.smoothedGpuLoad = this.smoothedGpuLoad * 0.95f + this.gpuLoad * 0.05f;
            this.lastGpuUpdateNs = now;
        }

        // FPS bands for the quality factors; each cascade is checked top-down, so only the first
        // matching band applies.
        if (this.smoothedFps < 60) {
            this.lodQuality = 0.5f;
        } else if (this.smoothedFps < 90) {
            this.lodQuality = 0.75f;
        } else if (this.smoothedFps > 180) {
            this.lodQuality = 1.0f;
        } else {
            this.lodQuality = 0.9f;
        }

        if (this.smoothedFps < 45) {
            this.shadowQuality = 0.25f;
        } else if (this.smoothedFps < 60) {
            this.shadowQuality = 0.5f;
        } else if (this.smoothedFps < 90) {
            this.shadowQuality = 0.75f;
        } else if (this.smoothedFps > 200) {
            this.shadowQuality = 1.0f;
        } else {
            this.shadowQuality = 0.85f;
        }

        // Estimated as 30% of used heap. getTextureMemoryUsage divides this by a quarter of max
        // heap, so the reported usage equals 1.2 times the heap ratio.
        this.textureMemoryBytes = (long) (usedMemory * 0.3);

        if (this.smoothedFps < 30) {
            this.particleQuality = 0.1f;
        } else if (this.smoothedFps < 45) {
            this.particleQuality = 0.25f;
        } else if (this.smoothedFps < 60) {
            this.particleQuality = 0.5f;
        } else if (this.smoothedFps < 90) {
            this.particleQuality = 0.75f;
        } else if (this.smoothedFps > 200) {
            this.particleQuality = 1.0f;
        } else {
            this.particleQuality = 0.85f;
        }

        if (this.smoothedFps < 40) {
            this.waterQuality = 0.5f;
        } else if (this.smoothedFps < 60) {
            this.waterQuality = 0.75f;
        } else if (this.smoothedFps > 180) {
            this.waterQuality = 1.0f;
        } else {
            this.waterQuality = 0.9f;
        }

        if (this.smoothedFps < 35) {
            this.weatherQuality = 0.5f;
        } else if (this.smoothedFps < 55) {
            this.weatherQuality = 0.75f;
        } else if (this.smoothedFps > 170) {
            this.weatherQuality = 1.0f;
        } else {
            this.weatherQuality = 0.85f;
        }

        final double memoryPressure = usedMemory / (double) maxMemory;
        final double speed = this.smoothedSpeed;

        // Heap checks use the unsmoothed ratio and take precedence over FPS and speed; e.g. a heap
        // ratio of 0.88 gives MEMORY_PRESSURE even at 30 FPS.
        if (memoryPressure > 0.9) {
            this.uploadMode = UploadMode.EMERGENCY;
        } else if (memoryPressure > 0.85) {
            this.uploadMode = UploadMode.MEMORY_PRESSURE;
        } else if (this.smoothedFps < 45) {
            this.uploadMode = UploadMode.SPIKE_PROTECTION;
        } else if (speed > 1.5) {
            this.uploadMode = UploadMode.FAST_CAMERA;
        } else {
            this.uploadMode = UploadMode.NORMAL;
        }

        // The sort Mode has no memory entry, so MEMORY_PRESSURE maps to SPIKE_PROTECTION. The sort
        // mode is changed only here, not in applyBudget.
        final SmoothGLTranslucentSortScheduler.Mode sortMode = switch (this.uploadMode) {
            case EMERGENCY -> SmoothGLTranslucentSortScheduler.Mode.EMERGENCY;
            case SPIKE_PROTECTION, MEMORY_PRESSURE -> SmoothGLTranslucentSortScheduler.Mode.SPIKE_PROTECTION;
            case NORMAL -> SmoothGLTranslucentSortScheduler.Mode.NORMAL;
            case FAST_CAMERA -> SmoothGLTranslucentSortScheduler.Mode.FAST_CAMERA;
        };
        SmoothGLTranslucentSortScheduler.getInstance().setMode(sortMode);
    }

    private double getLoadAverage() {
        return this.gpuMemoryPressure * Runtime.getRuntime().availableProcessors();
    }

    public long getMaxUploadTimeNs() {
        return this.maxUploadTimeNs;
    }

    public int getCurrentResultsPerFrame() {
        return this.currentResultsPerFrame;
    }

    public void setMaxUploadTimeNs(final long ns) {
        // Floors the slice at 0.25 ms.
        this.maxUploadTimeNs = Math.max(250_000L, ns);
    }

    /**
     * Also resets the current budget to the new base, dropping any scaling from adapt until adapt
     * moves it again.
     */
    public void setBaseResultsPerFrame(final int value) {
        this.baseResultsPerFrame = Math.max(8, value);
        this.currentResultsPerFrame = this.baseResultsPerFrame;
    }

    /**
     * maxBacklogBudget is clamped against the base at call time, so call setBaseResultsPerFrame
     * first when changing both.
     */
    public void setBacklogLimits(final int boostThreshold, final int maxBonusResults) {
        this.backlogBoostThreshold = Math.max(8, boostThreshold);
        this.maxBacklogBudget = Math.max(this.baseResultsPerFrame, maxBonusResults);
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Smoothed with 10% weight per call. Holding speed 2 from rest takes 14 calls to pass the 1.5
     * FAST_CAMERA threshold: 2 × (1 − 0.9^14) ≈ 1.54.
     */
    public void updateCameraSpeed(final double speed) {
        this.cameraSpeed = speed;
        this.smoothedSpeed = this.smoothedSpeed * 0.9 + speed * 0.1;
    }

    public double getSmoothedSpeed() {
        return this.smoothedSpeed;
    }

    public float getVarianceScore() {
        return this.varianceScore;
    }

    public int getMaxDeferredQueueSize() {
        return this.maxDeferredQueueSize;
    }

    public float getGpuMemoryPressure() {
        return this.gpuMemoryPressure;
    }

    public float getSmoothedSystemLoad() {
        return this.smoothedSystemLoad;
    }

    public float getSmoothedGpuLoad() {
        return this.smoothedGpuLoad;
    }

    public float getLodQuality() {
        return this.lodQuality;
    }

    public float getShadowQuality() {
        return this.shadowQuality;
    }

    /**
     * Ratio of the estimate made in adapt to a quarter of max heap; 0 before adapt runs.
     */
    public float getTextureMemoryUsage() {
        return (float) this.textureMemoryBytes / this.maxTextureMemoryBytes;
    }

    public float getParticleQuality() {
        return this.particleQuality;
    }

    public float getWaterQuality() {
        return this.waterQuality;
    }

    public float getWeatherQuality() {
        return this.weatherQuality;
    }

    public UploadMode getUploadMode() {
        return this.uploadMode;
    }

    /**
     * A null snapshot leaves everything unchanged. The budget is floored at 1, and
     * baseResultsPerFrame is not touched. The next adapt run that passes its early returns always
     * replaces the mode, and replaces the budget and slice when FPS falls in one of its tiers.
     */
    public void applyBudget(final BudgetSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }

        this.currentResultsPerFrame = Math.max(1, snapshot.uploadsPerFrame());
        this.uploadMode = snapshot.mode();

        this.maxUploadTimeNs = switch (snapshot.mode()) {
            case FAST_CAMERA -> 800_000L;
            case SPIKE_PROTECTION -> 400_000L;
            case MEMORY_PRESSURE -> 300_000L;
            case EMERGENCY -> 200_000L;
            case NORMAL -> 600_000L;
        };
    }
}
