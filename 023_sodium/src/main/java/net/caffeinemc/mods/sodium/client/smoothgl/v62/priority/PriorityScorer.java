package net.caffeinemc.mods.sodium.client.smoothgl.v62.priority;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.gpu.GpuDrivenVisibilityPlanner;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.queue.ChunkQueueClass;

import org.joml.Vector3dc;

/**
 * Continuous priority scorer.
 *
 * <p>Produces a single {@code double} score per section from a small,
 * cheap feature set. The score is the weighted sum of the features.</p>
 *
 * <p>Sign convention:
 * <ul>
 *   <li>Higher score → higher priority.</li>
 *   <li>Visible chunks close to the camera land {@code CRITICAL}.</li>
 *   <li>Very low-scoring or far-off sections land {@code DEFERRED}.</li>
 *   <li>Everything else falls in between.</li>
 * </ul>
 * </p>
 *
 * <p>Visibility and prediction dominate, with cache-stable sections
 * subtracting heavily so they don't waste budget on rebuilds.</p>
 */
public final class PriorityScorer {
    private static final PriorityScorer INSTANCE = new PriorityScorer();

    // Visible / predicted dominate, stability subtracts heavily,
    // dirtiness adds tie-breaks.
    private static final double W_DISTANCE = -1.0;
    private static final double W_VISIBLE = 5.0;
    private static final double W_PREDICT = 3.0;
    private static final double W_DIRTY = 2.5;
    private static final double W_STABLE_CACHE = -4.0;
    private static final double W_VISIBLE_RUN = 0.5;
    private static final double W_VISIBILITY_TIER = 1.5;

    private PriorityScorer() {
    }

    public static PriorityScorer getInstance() {
        return INSTANCE;
    }

    /**
     * Scored result with its queue class. The raw score is exposed so
     * callers can use it as a comparator key.
     */
    public record Scored(ChunkQueueClass priorityClass, double rawScore) {
    }

    /**
     * Computes the score for {@code section} relative to the supplied
     * camera position, look direction and {@code renderDistance} in blocks.
     */
    public Scored score(RenderSection section, Vector3dc cameraPos, double lookX, double lookY, double lookZ, float renderDistanceBlocks, int currentFrame, long nowNs) {
        // A null section or camera yields BACKGROUND with score 0 instead of throwing.
        if (section == null || cameraPos == null) {
            return new Scored(ChunkQueueClass.BACKGROUND, 0.0D);
        }

        double dx = section.getCenterX() - cameraPos.x();
        double dy = section.getCenterY() - cameraPos.y();
        double dz = section.getCenterZ() - cameraPos.z();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Distance as a fraction of render distance, so 64 blocks at 256 gives 0.25. The max(1, …)
        // keeps a zero or tiny render distance from dividing by zero.
        double normDist = dist / Math.max(1.0D, (double) renderDistanceBlocks);

        // A section counts as visible only if it was marked visible in exactly this frame.
        boolean visible = section.getLastVisibleFrame() == currentFrame;
        double vis = visible ? 1.0D : 0.0D;

        double predict = chunkAlignment(dx, dy, dz, lookX, lookY, lookZ, dist);
        double dirty = dirtinessScore(section.getTimeSinceModifiedNs());
        double stable = section.isMeshCacheStable() && !section.isMeshCacheExpired() ? 1.0D : 0.0D;
        // Reaches 1 at a count of 120 and stays there.
        double visibleRun = Math.min(1.0D, section.getVisibleFrameCount() / 120.0D);
        // Divided by 3, so a tier of 3 contributes the full 1.5 weight.
        double visibilityTier = GpuDrivenVisibilityPlanner.getInstance().getVisibilityTier(section) / 3.0D;

        // Example: visible, normDist 0.1, looking straight at it, clean, unstable cache, run and
        // tier at 1 gives −0.1 + 5 + 3 + 0.5 + 1.5 = 9.9.
        double score =
                W_DISTANCE * normDist
                        + W_VISIBLE * vis
                        + W_PREDICT * predict
                        + W_DIRTY * dirty
                        + W_STABLE_CACHE * stable
                        + W_VISIBLE_RUN * visibleRun
                        + W_VISIBILITY_TIER * visibilityTier;

        ChunkQueueClass priority = classify(score, vis, normDist);
        return new Scored(priority, score);
    }

    private static ChunkQueueClass classify(double score, double vis, double normDist) {
        // Hard floors — visibility is binary and dominant.
        if (vis > 0.5D && normDist < 0.20D) {
            return ChunkQueueClass.CRITICAL;
        }
        if (vis > 0.5D && normDist < 0.55D) {
            return ChunkQueueClass.IMPORTANT;
        }
        // Any section beyond 90% of render distance that was not caught above is always deferred.
        if (score < -2.5D || normDist >= 0.90D) {
            return ChunkQueueClass.DEFERRED;
        }
        return ChunkQueueClass.BACKGROUND;
    }

    private static double chunkAlignment(double dx, double dy, double dz, double lookX, double lookY, double lookZ, double dist) {
        // A section at the camera counts as fully aligned. A zero look vector gives no prediction
        // bonus.
        if (dist < 1.0e-3D) {
            return 1.0D;
        }
        double lookLen = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        if (lookLen < 1.0e-3D) {
            return 0.0D;
        }
        double dot = (dx * lookX + dy * lookY + dz * lookZ) / (dist * lookLen);
        // The cosine of the angle between the look and section directions. It is clamped so
        // sections behind the camera score 0 rather than a negative value.
        return Math.max(0.0D, dot);
    }

    private static double dirtinessScore(long timeSinceModifiedNs) {
        // Long.MAX_VALUE and negative ages both count as not recently modified.
        if (timeSinceModifiedNs == Long.MAX_VALUE || timeSinceModifiedNs < 0L) {
            return 0.0D;
        }
        double sinceMs = timeSinceModifiedNs / 1.0e6D;
        if (sinceMs < 50.0D) {
            return 1.0D;
        }
        if (sinceMs < 500.0D) {
            return 0.6D;
        }
        if (sinceMs < 5000.0D) {
            return 0.2D;
        }
        return 0.0D;
    }
}
