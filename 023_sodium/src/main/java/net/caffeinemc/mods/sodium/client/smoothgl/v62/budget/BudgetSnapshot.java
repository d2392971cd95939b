package net.caffeinemc.mods.sodium.client.smoothgl.v62.budget;

import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadMode;

/**
 * Immutable per-frame budget set, published atomically via
 * {@link FrameBudgetBroker#current()}. The broker builds a new snapshot
 * on every recompute; readers get the latest snapshot lock-free.
 */
public record BudgetSnapshot(
        long frameId,
        UploadMode mode,
        int uploadsPerFrame,
        int rebuildsPerFrame,
        int initialBuildsPerFrame,
        int importantRebuildsPerFrame,
        int sortsPerFrame,
        double avgFrameMs,
        double p99FrameMs,
        double memoryPressure,
        double cameraSpeedBlocksPerFrame
) {
    /** Returns a baseline snapshot used before the first frame is computed. */
    public static BudgetSnapshot initial() {
        // Frame id 0 and a 16.67 ms average and p99 equal the broker's target frame time. Readers
        // before the first recompute therefore see NORMAL mode with zero memory pressure and zero
        // camera speed.
        return new BudgetSnapshot(
                0L,
                UploadMode.NORMAL,
                96,    // uploads / frame
                48,    // rebuilds / frame
                32,    // initial builds / frame
                96,    // important rebuilds / frame
                12,    // sorts / frame
                16.67,
                16.67,
                0.0,
                0.0
        );
    }
}
