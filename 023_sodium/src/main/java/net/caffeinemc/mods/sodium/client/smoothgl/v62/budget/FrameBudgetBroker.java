/*
 * Turns frame-time statistics, JVM heap usage and camera speed into per-frame work limits.
 * recompute reads the governor's average and p99 frame times, replacing unusable samples with
 * fallbacks, and picks one upload mode. Uploads and rebuilds come from that mode and the
 * frame-time headroom, and initial builds, important rebuilds and sorts are all derived from the
 * rebuild count. The result goes into one atomic reference with release ordering, and current()
 * reads it with acquire ordering, so a reader sees either the baseline or a complete snapshot.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v62.budget;

import java.util.concurrent.atomic.AtomicReference;

import net.caffeinemc.mods.sodium.client.smoothgl.v6.frametime.FrameTimeGovernor;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadMode;

/**
 * Per-frame budget broker.
 *
 * <p>Computes work budgets from the frame-time governor, heap usage and
 * camera speed, and publishes them as a fresh {@link BudgetSnapshot}.</p>
 *
 * <p>Mode selection is a strict priority cascade — emergency > memory
 * pressure > spike > fast camera > normal — so that the broker always
 * picks the most protective state available.</p>
 */
public final class FrameBudgetBroker {
    private static final FrameBudgetBroker INSTANCE = new FrameBudgetBroker();

    private static final double TARGET_FRAME_MS = 16.67;
    private static final double SPIKE_THRESHOLD_MS = 25.0;
    private static final double EMERGENCY_THRESHOLD_MS = 40.0;

    /**
     * Seeded with the baseline snapshot so current() returns a usable value before the first
     * recompute.
     */
    private final AtomicReference<BudgetSnapshot> current = new AtomicReference<>(BudgetSnapshot.initial());

    private FrameBudgetBroker() {
    }

    public static FrameBudgetBroker getInstance() {
        return INSTANCE;
    }

    /**
     * Recomputes budgets for the next frame from the latest frame-time
     * governor reading and the current camera speed.
     */
    public BudgetSnapshot recompute(long frameId, double cameraSpeedBlocksPerFrame) {
        FrameTimeGovernor governor = FrameTimeGovernor.getInstance();
        double avgMs = sanitizeFrameMs(governor.getAvgFrameMs(), TARGET_FRAME_MS);
        // p99 falls back to the already-sanitized average, not the target, so a missing p99 with a
        // 30 ms average still reads 30 ms and can select spike protection.
        double p99Ms = sanitizeFrameMs(governor.getP99FrameMs(), avgMs);
        double memoryPressure = memoryPressure();

        UploadMode mode = decideMode(p99Ms, memoryPressure, cameraSpeedBlocksPerFrame);
        // Headroom is the unused fraction of the 16.67 ms target, in [0,1]: a 10 ms average gives
        // (16.67-10)/16.67 ≈ 0.40, and any average at or above target gives 0.
        double headroom = Math.max(0.0, TARGET_FRAME_MS - avgMs) / TARGET_FRAME_MS;

        int uploads = uploadBudget(mode, headroom, cameraSpeedBlocksPerFrame);
        int rebuilds = rebuildBudget(mode, headroom, cameraSpeedBlocksPerFrame);
        int initialBuilds = initialBuildBudget(mode, rebuilds);
        int importantRebuilds = importantRebuildBudget(mode, rebuilds);
        // Sorts are a quarter of rebuilds, truncated, with a floor of one; 13 rebuilds gives 3.
        int sorts = Math.max(1, rebuilds / 4);

        BudgetSnapshot next = new BudgetSnapshot(
                frameId,
                mode,
                uploads,
                rebuilds,
                initialBuilds,
                importantRebuilds,
                sorts,
                avgMs,
                p99Ms,
                memoryPressure,
                cameraSpeedBlocksPerFrame
        );
        // The release store pairs with the acquire load in current(), so a thread that sees this
        // snapshot also sees everything written before it.
        this.current.setRelease(next);
        return next;
    }

    public BudgetSnapshot current() {
        return this.current.getAcquire();
    }

    /**
     * Checks run in order and the first match wins: a p99 of 40 ms or more is EMERGENCY even at
     * full heap, heap pressure of 0.90 beats a 25 ms spike, and camera speed of 1.5 blocks per
     * frame counts only when no earlier check fires.
     */
    private static UploadMode decideMode(double p99Ms, double memoryPressure, double cameraSpeedBlocksPerFrame) {
        if (p99Ms >= EMERGENCY_THRESHOLD_MS) {
            return UploadMode.EMERGENCY;
        }
        if (memoryPressure >= 0.90) {
            return UploadMode.MEMORY_PRESSURE;
        }
        if (p99Ms >= SPIKE_THRESHOLD_MS) {
            return UploadMode.SPIKE_PROTECTION;
        }
        if (cameraSpeedBlocksPerFrame >= 1.5) {
            return UploadMode.FAST_CAMERA;
        }
        return UploadMode.NORMAL;
    }

    /**
     * Per-mode upload base, scaled by frame-time headroom and, in
     * FAST_CAMERA mode, by a capped camera-speed boost.
     */
    private static int uploadBudget(UploadMode mode, double headroom, double cameraSpeed) {
        int base = switch (mode) {
            case NORMAL -> 12;
            case FAST_CAMERA -> 16;
            case SPIKE_PROTECTION -> 6;
            case MEMORY_PRESSURE -> 4;
            case EMERGENCY -> 2;
        };
        double cameraBoost = mode == UploadMode.FAST_CAMERA
                ? Math.min(1.35, 1.0 + cameraSpeed * 0.15)
                : 1.0;
        // With NORMAL and headroom 0.40 this is 12 × 0.95 = 11.4, giving 11; with FAST_CAMERA at
        // speed 2, zero headroom and boost min(1.35, 1.3) it is 16 × 0.55 × 1.3 ≈ 11.4, giving 11;
        // the result is never below 2.
        return Math.max(2, (int) Math.round(base * (0.55 + headroom) * cameraBoost));
    }

    private static int rebuildBudget(UploadMode mode, double headroom, double cameraSpeed) {
        int base = switch (mode) {
            case NORMAL -> 12;
            case FAST_CAMERA -> 16;
            case SPIKE_PROTECTION -> 4;
            case MEMORY_PRESSURE -> 3;
            case EMERGENCY -> 2;
        };
        // Camera speed adds three rebuilds per block per frame in every mode, not only
        // FAST_CAMERA; NORMAL with headroom 0.40 and speed 1.0 gives 12 × 0.85 + 3 = 13.2, so 13.
        return Math.max(2, (int) Math.round(base * (0.45 + headroom) + cameraSpeed * 3.0));
    }

    private static int initialBuildBudget(UploadMode mode, int rebuildBudget) {
        return switch (mode) {
            // Integer division truncates: 13 rebuilds gives 13 × 2 / 3 = 8, which meets the floor
            // of 8.
            case NORMAL, FAST_CAMERA -> Math.max(8, rebuildBudget * 2 / 3);
            case SPIKE_PROTECTION, MEMORY_PRESSURE -> Math.max(4, rebuildBudget / 2);
            case EMERGENCY -> Math.max(2, rebuildBudget / 3);
        };
    }

    private static int importantRebuildBudget(UploadMode mode, int rebuildBudget) {
        return switch (mode) {
            // 13 rebuilds gives max(32, 39) = 39 important rebuilds.
            case NORMAL, FAST_CAMERA -> Math.max(32, rebuildBudget * 3);
            case SPIKE_PROTECTION, MEMORY_PRESSURE -> Math.max(16, rebuildBudget * 2);
            case EMERGENCY -> Math.max(8, rebuildBudget);
        };
    }

    private static double sanitizeFrameMs(double sampleMs, double fallbackMs) {
        // Zero, negative, NaN and infinite samples all take the fallback.
        return sampleMs > 0.0 && Double.isFinite(sampleMs) ? sampleMs : fallbackMs;
    }

    private static double memoryPressure() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        // A non-positive maximum gives no meaningful ratio, so pressure reads as zero.
        if (max <= 0L) {
            return 0.0;
        }
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Used heap over maximum heap, clamped to [0,1]; 0.90 or more selects MEMORY_PRESSURE.
        return Math.max(0.0, Math.min(1.0, used / (double) max));
    }
}
