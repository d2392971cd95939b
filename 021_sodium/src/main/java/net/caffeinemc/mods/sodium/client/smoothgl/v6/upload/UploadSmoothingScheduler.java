/*
 * A lazily created singleton that paces chunk upload work per frame: it hands out a per-frame
 * result budget and an elapsed-time limit that callers check through shouldStopUploads. adapt(),
 * which acts at most once per 250 ms, derives smoothed fps, frame-time spread and JVM heap usage,
 * and from them sets the budget, the time limit, several quality factors and an upload mode.
 * applyBudget instead takes the budget and mode from a BudgetSnapshot. Both push the mode on to
 * SmoothGLTranslucentSortScheduler, and updateCameraSpeed feeds the smoothed speed that adapt and
 * getResultBudget read. Fields are plain and unlocked.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.upload;

import net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent.SmoothGLTranslucentSortScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.BudgetSnapshot;

public final class UploadSmoothingScheduler {
    private static volatile UploadSmoothingScheduler instance;

    private boolean enabled = true;
    private int baseResultsPerFrame = 96;
    private int currentResultsPerFrame = baseResultsPerFrame;
    private int backlogBoostThreshold = 384;
    private int maxBacklogBudget = 256;
    private long lastAdaptNs = 0L;
    private float smoothedFps = 0.0f;
    private long maxUploadTimeNs = 1_500_000L;
    /**
     * Ring of eight frame-time samples in milliseconds, starting as zeros, so the first adapt
     * calls average in those zeros. Example: a first sample of 10 with seven zeros gives a mean of
     * 1.25, a variance of 10.94 and a standard deviation of about 3.31, which moves varianceScore
     * from 0 to about 0.33.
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

    private float lodQuality = 1.0f;
    private float shadowQuality = 1.0f;
    private long textureMemoryBytes = 0L;
    /**
     * A quarter of the JVM maximum heap, used only as the denominator in getTextureMemoryUsage.
     */
    private long maxTextureMemoryBytes;

    private float particleQuality = 1.0f;
    private float waterQuality = 1.0f;
    private float weatherQuality = 1.0f;

    private UploadMode uploadMode = UploadMode.NORMAL;

    private UploadSmoothingScheduler() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        this.maxTextureMemoryBytes = maxMemory / 4;
    }

    public static UploadSmoothingScheduler getInstance() {
        UploadSmoothingScheduler local = instance;
        if (local == null) {
            synchronized (UploadSmoothingScheduler.class) {
                local = instance;
                if (local == null) {
                    instance = local = new UploadSmoothingScheduler();
                }
            }
        }
        return local;
    }

    /**
     * The caller passes the System.nanoTime() value taken when its upload loop began, and gets
     * true once more than maxUploadTimeNs has passed; while disabled it never stops.
     */
    public boolean shouldStopUploads(long startNs) {
        if (!this.enabled) {
            return false;
        }
        return System.nanoTime() - startNs > this.maxUploadTimeNs;
    }

    public int getResultBudget(boolean immediate) {
        if (!this.enabled || immediate) {
            // Integer.MAX_VALUE stands for no limit.
            return Integer.MAX_VALUE;
        }
        return this.currentResultsPerFrame;
    }

    public int getResultBudget(boolean immediate, int backlog) {
        if (!this.enabled || immediate) {
            return Integer.MAX_VALUE;
        }

        // Steps run in order: mode, camera speed, heap pressure, then backlog. Example: NORMAL
        // with 96, smoothed speed 2.0 gives a multiplier of min(2, 1.6), so 153; pressure 0.75
        // gives max(12, 114), so 114; a backlog of 500 over the threshold of 384 adds max(4, 58),
        // so the result is 172.
        int budget = switch (this.uploadMode) {
            // The maxBacklogBudget cap applies before the speed multiplier, so the final budget
            // can exceed it.
            case FAST_CAMERA -> Math.min(this.maxBacklogBudget, this.currentResultsPerFrame + (this.currentResultsPerFrame / 2));
            case SPIKE_PROTECTION -> Math.max(12, this.currentResultsPerFrame / 2);
            case MEMORY_PRESSURE -> Math.max(8, this.currentResultsPerFrame / 3);
            case EMERGENCY -> Math.max(4, this.currentResultsPerFrame / 6);
            case NORMAL -> this.currentResultsPerFrame;
        };

        if (this.smoothedSpeed > 0.5) {
            double speedMultiplier = Math.min(2.0, 1.0 + (this.smoothedSpeed * 0.3));
            budget = (int) (budget * speedMultiplier);
        }

        if (gpuMemoryPressure > 0.85f) {
            budget = Math.max(8, budget / 2);
        } else if (gpuMemoryPressure > 0.7f) {
            budget = Math.max(12, budget * 3 / 4);
        }

        // Past 1024 the whole backlog is returned, which bypasses every reduction made above.
        if (backlog > 1024) {
            return backlog;
        }

        if (backlog > this.backlogBoostThreshold) {
            int overflow = backlog - this.backlogBoostThreshold;
            int boost = Math.max(4, overflow / 2);
            return budget + boost;
        }

        return budget;
    }

    /**
     * Ignores non-positive fps and any call less than 250 ms after the last accepted one.
     * lastAdaptNs starts at 0, so the first accepted call is the first whose nowNs is at least 250
     * ms.
     */
    public void adapt(float averageFps, long nowNs) {
        if (!this.enabled) {
            return;
        }
        if (averageFps <= 0f) {
            return;
        }
        if (nowNs - this.lastAdaptNs < 250_000_000L) {
            return;
        }
        this.lastAdaptNs = nowNs;

        float frameTime = 1000f / averageFps;
        this.frameTimeHistory[this.frameTimeIndex] = frameTime;
        this.frameTimeIndex = (this.frameTimeIndex + 1) % this.frameTimeHistory.length;

        float mean = 0f;
        for (float ft : frameTimeHistory) mean += ft;
        mean /= frameTimeHistory.length;

        float variance = 0f;
        for (float ft : frameTimeHistory) {
            float diff = ft - mean;
            variance += diff * diff;
        }
        variance /= frameTimeHistory.length;
        // varianceScore is an exponential average, with weight 0.1, of the standard deviation of
        // the ring in milliseconds.
        this.varianceScore = this.varianceScore * 0.9f + (float) Math.sqrt(variance) * 0.1f;

        // The first accepted sample seeds the average, so it does not start from zero.
        if (this.smoothedFps <= 0f) {
            this.smoothedFps = averageFps;
        } else {
            this.smoothedFps = (this.smoothedFps * 0.85f) + (averageFps * 0.15f);
        }

        boolean isVolatile = this.varianceScore > 2.0f;

        // Low fps or volatility wins first. Fps in 85–105 or 165–190, or above 190 with a
        // varianceScore of 0.5 or more, leaves the previous values unchanged. With base 96: low
        // gives 32, high gives min(256, 192) = 192.
        if (this.smoothedFps < 85f || isVolatile) {
            this.currentResultsPerFrame = Math.max(4, this.baseResultsPerFrame / 3);
            this.maxUploadTimeNs = 400_000L;
        } else if (this.smoothedFps > 190f && varianceScore < 0.5f) {
            this.currentResultsPerFrame = Math.max(this.baseResultsPerFrame, Math.min(this.maxBacklogBudget, this.baseResultsPerFrame * 2));
            this.maxUploadTimeNs = 1_500_000L;
        } else if (this.smoothedFps > 105f && this.smoothedFps < 165f) {
            this.currentResultsPerFrame = this.baseResultsPerFrame;
            this.maxUploadTimeNs = 1_500_000L;
        }

        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        long totalMemory = rt.totalMemory();
        long freeMemory = rt.freeMemory();
        // Used heap over maximum heap. Example: 3 GB used of a 4 GB maximum gives 0.75, which is
        // not above 0.75, so the queue limit stays 512.
        double usageRatio = (double) (totalMemory - freeMemory) / maxMemory;

        if (usageRatio > 0.9) {
            this.maxDeferredQueueSize = 256;
        } else if (usageRatio > 0.75) {
            this.maxDeferredQueueSize = 384;
        } else {
            this.maxDeferredQueueSize = 512;
        }

        // This field is an exponential average of the heap ratio with weight 0.05, so it trails
        // the raw ratio over many adapt calls. getResultBudget cuts budgets by it.
        this.gpuMemoryPressure = this.gpuMemoryPressure * 0.95f + (float) usageRatio * 0.05f;

        int availableProcessors = rt.availableProcessors();
        double loadAverage = getLoadAverage();
        // getLoadAverage returns gpuMemoryPressure times the processor count, so this division
        // leaves systemLoad equal to gpuMemoryPressure capped at 1.
        this.systemLoad = (float) Math.min(1.0, loadAverage / availableProcessors);
        this.smoothedSystemLoad = this.smoothedSystemLoad * 0.9f + this.systemLoad * 0.1f;

        long timeSinceLastGpuUpdate = nowNs - this.lastGpuUpdateNs;
        // Each accepted adapt call comes at least 250 ms after the previous one, which sets this
        // timestamp too, so this 100 ms check passes on each of those calls.
        if (timeSinceLastGpuUpdate > 100_000_000L) {
            // Example: pressure 0.5 and a current budget of 32 give 0.35 plus 0.1, so 0.45.
            this.gpuLoad = (gpuMemoryPressure * 0.7f + (currentResultsPerFrame / 96.0f) * 0.3f);
            this.smoothedGpuLoad = this.smoothedGpuLoad * 0.95f + this.gpuLoad * 0.05f;
            this.lastGpuUpdateNs = nowNs;
        }

        // GeometryKernel multiplies its cull and simplification distances by this value.
        if (this.smoothedFps < 60f) {
            this.lodQuality = 0.5f;
        } else if (this.smoothedFps < 90f) {
            this.lodQuality = 0.75f;
        } else if (this.smoothedFps > 180f) {
            this.lodQuality = 1.0f;
        } else {
            this.lodQuality = 0.9f;
        }

        if (this.smoothedFps < 45f) {
            this.shadowQuality = 0.25f;
        } else if (this.smoothedFps < 60f) {
            this.shadowQuality = 0.5f;
        } else if (this.smoothedFps < 90f) {
            this.shadowQuality = 0.75f;
        } else if (this.smoothedFps > 200f) {
            this.shadowQuality = 1.0f;
        } else {
            this.shadowQuality = 0.85f;
        }

        long usedMemory = totalMemory - freeMemory;
        // Thirty percent of used heap. Example: 2 GB used with an 8 GB maximum gives 0.6 GB over 2
        // GB, so getTextureMemoryUsage reports 0.3.
        this.textureMemoryBytes = (long) (usedMemory * 0.3);

        if (this.smoothedFps < 30f) {
            this.particleQuality = 0.1f;
        } else if (this.smoothedFps < 45f) {
            this.particleQuality = 0.25f;
        } else if (this.smoothedFps < 60f) {
            this.particleQuality = 0.5f;
        } else if (this.smoothedFps < 90f) {
            this.particleQuality = 0.75f;
        } else if (this.smoothedFps > 200f) {
            this.particleQuality = 1.0f;
        } else {
            this.particleQuality = 0.85f;
        }

        if (this.smoothedFps < 40f) {
            this.waterQuality = 0.5f;
        } else if (this.smoothedFps < 60f) {
            this.waterQuality = 0.75f;
        } else if (this.smoothedFps > 180f) {
            this.waterQuality = 1.0f;
        } else {
            this.waterQuality = 0.9f;
        }

        if (this.smoothedFps < 35f) {
            this.weatherQuality = 0.5f;
        } else if (this.smoothedFps < 55f) {
            this.weatherQuality = 0.75f;
        } else if (this.smoothedFps > 170f) {
            this.weatherQuality = 1.0f;
        } else {
            this.weatherQuality = 0.85f;
        }

        double memoryPressure = usageRatio;
        double cameraSpeed = this.smoothedSpeed;

        // The mode uses the raw heap ratio, not the smoothed pressure. Memory is checked first,
        // then fps under 45, then smoothed speed over 1.5.
        if (memoryPressure > 0.9) {
            this.uploadMode = UploadMode.EMERGENCY;
        } else if (memoryPressure > 0.85) {
            this.uploadMode = UploadMode.MEMORY_PRESSURE;
        } else if (this.smoothedFps < 45f) {
            this.uploadMode = UploadMode.SPIKE_PROTECTION;
        } else if (cameraSpeed > 1.5) {
            this.uploadMode = UploadMode.FAST_CAMERA;
        } else {
            this.uploadMode = UploadMode.NORMAL;
        }
        this.followSortMode();
    }

    /** The translucent sort scheduler follows the upload mode. */
    private void followSortMode() {
        // MEMORY_PRESSURE has no mode of its own in the sort scheduler and maps to its
        // SPIKE_PROTECTION.
        var sortMode = switch (this.uploadMode) {
            case FAST_CAMERA -> SmoothGLTranslucentSortScheduler.Mode.FAST_CAMERA;
            case SPIKE_PROTECTION, MEMORY_PRESSURE -> SmoothGLTranslucentSortScheduler.Mode.SPIKE_PROTECTION;
            case EMERGENCY -> SmoothGLTranslucentSortScheduler.Mode.EMERGENCY;
            case NORMAL -> SmoothGLTranslucentSortScheduler.Mode.NORMAL;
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

    public void setMaxUploadTimeNs(long maxUploadTimeNs) {
        // The floor applies only here, and later adapt or applyBudget calls overwrite the value
        // with their own fixed limits.
        this.maxUploadTimeNs = Math.max(250_000L, maxUploadTimeNs);
    }

    public void setBaseResultsPerFrame(int resultsPerFrame) {
        // Takes effect at once by also resetting the current budget, which adapt may change again.
        this.baseResultsPerFrame = Math.max(8, resultsPerFrame);
        this.currentResultsPerFrame = this.baseResultsPerFrame;
    }

    public void setBacklogLimits(int boostThreshold, int maxBudget) {
        this.backlogBoostThreshold = Math.max(8, boostThreshold);
        // Compared against the base in effect at this call, so set the base first.
        this.maxBacklogBudget = Math.max(this.baseResultsPerFrame, maxBudget);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void updateCameraSpeed(double speed) {
        this.cameraSpeed = speed;
        // Exponential average with weight 0.1. Example: starting from 0 at a steady speed of 2.0,
        // it reaches 0.54 after three calls, which passes the 0.5 boost test, and it needs more
        // calls to pass the 1.5 needed for FAST_CAMERA.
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

    public float getTextureMemoryUsage() {
        // Zero until the first accepted adapt call sets textureMemoryBytes.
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
     * A null snapshot changes nothing. The values set here hold until the next accepted adapt
     * call, which always reassigns the mode and, outside its unchanged fps bands, the budget and
     * time limit.
     */
    public void applyBudget(BudgetSnapshot snapshot) {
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
        this.followSortMode();
    }
}
