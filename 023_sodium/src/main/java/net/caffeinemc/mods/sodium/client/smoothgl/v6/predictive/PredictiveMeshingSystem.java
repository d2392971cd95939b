/*
 * Keeps a smoothed estimate of camera velocity from successive camera positions and uses it to
 * reorder queues of render sections, lowest score first, so sections near and ahead of the
 * camera's predicted path come out earlier. updateCamera must run before prioritizeQueue or
 * scoreSection do anything, since both return early until a first position has been seen.
 * prioritizeQueue sorts a queue in place and keeps per-queue state, so an unchanged queue is not
 * resorted until velocity shifts or the throttle expires. Per-section first-seen timestamps feed
 * age terms into the score and are dropped once a section leaves its queue.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.predictive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.gpu.GpuDrivenVisibilityPlanner;
import net.minecraft.class_2586;

import org.joml.Vector3dc;

public final class PredictiveMeshingSystem {
    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully constructed instance.
     */
    private static volatile PredictiveMeshingSystem instance;

    private boolean enabled = true;
    private double lastX;
    private double lastY;
    private double lastZ;
    private double velocityX;
    private double velocityY;
    private double velocityZ;
    private boolean hasCamera;

    /**
     * Minimum gap between resorts of a queue whose signature is unchanged; the setter clamps it to
     * at least 2 ms.
     */
    private long sortThrottleNs = 16_000_000L;
    /**
     * Keyed by identity so each deque object has its own sort state, whatever its contents.
     */
    private final Map<ArrayDeque<RenderSection>, QueueSortState> queueStates = new IdentityHashMap<>();

    public void setSortThrottleNs(long throttle) { this.sortThrottleNs = Math.max(2_000_000L, throttle); }
    public long getSortThrottleNs() { return sortThrottleNs; }

    /**
     * Previous frame's movement, compared per axis to detect direction reversals.
     */
    private double lastDeltaX, lastDeltaY, lastDeltaZ;
    private int jitterCount;

    /**
     * nanoTime when a section was first seen in a sorted queue; feeds queueDecay in score and is
     * removed when the section leaves that queue.
     */
    private final Map<RenderSection, Long> sectionQueueTime = new IdentityHashMap<>();
    /**
     * Prediction from updateCamera, used only by the predictiveBonus term in score.
     */
    private double predictedX, predictedY, predictedZ;
    /**
     * Same first-seen time as sectionQueueTime, but feeds the growing priorityDecay penalty.
     */
    private final Map<RenderSection, Long> sectionPriorityTime = new IdentityHashMap<>();

    private int predictionHits = 0;
    private int predictionMisses = 0;
    private int predictionWasted = 0;

    public static PredictiveMeshingSystem getInstance() {
        PredictiveMeshingSystem local = instance;
        if (local == null) {
            synchronized (PredictiveMeshingSystem.class) {
                local = instance;
                if (local == null) {
                    local = new PredictiveMeshingSystem();
                    instance = local;
                }
            }
        }
        return local;
    }

    public void updateCamera(Vector3dc cameraPosition) {
        if (!enabled || cameraPosition == null) {
            return;
        }

        double x = cameraPosition.x();
        double y = cameraPosition.y();
        double z = cameraPosition.z();

        // The first call only seeds the last position, so velocity stays zero until a second
        // position arrives.
        if (this.hasCamera) {
            double dx = x - this.lastX;
            double dy = y - this.lastY;
            double dz = z - this.lastZ;

            // A product of signs is negative only when that axis reversed direction; a zero delta
            // on either frame counts as no reversal.
            double pdx = Math.signum(dx) * Math.signum(this.lastDeltaX);
            double pdy = Math.signum(dy) * Math.signum(this.lastDeltaY);
            double pdz = Math.signum(dz) * Math.signum(this.lastDeltaZ);
            double jitterScore = (pdx < 0.0 ? 1.0 : 0.0)
                + (pdy < 0.0 ? 1.0 : 0.0)
                + (pdz < 0.0 ? 1.0 : 0.0);

            // Smoothing factor is 0.35 normally, 0.15 while two or more axes reverse, and 0.2
            // while jitterCount winds down; e.g. velocityX 1.0 and dx 2.0 at 0.35 give 0.65 + 0.7
            // = 1.35.
            double alpha = 0.35;
            if (jitterScore >= 2.0) {
                this.jitterCount = Math.min(10, this.jitterCount + 1);
                alpha = 0.15;
            } else if (this.jitterCount > 0) {
                this.jitterCount--;
                alpha = 0.2;
            }

            this.velocityX = this.velocityX * (1.0 - alpha) + dx * alpha;
            this.velocityY = this.velocityY * (1.0 - alpha) + dy * alpha;
            this.velocityZ = this.velocityZ * (1.0 - alpha) + dz * alpha;

            this.lastDeltaX = dx;
            this.lastDeltaY = dy;
            this.lastDeltaZ = dz;
        } else {
            this.hasCamera = true;
        }

        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;

        double speed = Math.sqrt(this.velocityX * this.velocityX
            + this.velocityY * this.velocityY
            + this.velocityZ * this.velocityZ);
        // Lookahead is speed times 3 clamped to [2, 8], with vertical capped at 4; speed 0.5 gives
        // 2, speed 2 gives 6.
        double lookahead = Math.min(8.0, Math.max(2.0, speed * 3.0));
        this.predictedX = x + this.velocityX * lookahead;
        this.predictedY = y + this.velocityY * Math.min(4.0, lookahead);
        this.predictedZ = z + this.velocityZ * lookahead;
    }

    public void prioritizeQueue(ArrayDeque<RenderSection> queue) {
        if (!enabled || !hasCamera || queue == null || queue.size() < 2) {
            return;
        }

        double speedSq = velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ;
        // A nearly stationary camera leaves the queue order untouched.
        if (speedSq < 1.0e-5) {
            return;
        }

        QueueSortState state = queueStates.computeIfAbsent(queue, ignored -> new QueueSortState());
        // Past 16 tracked queues, drop those not sorted in the last 2 seconds except the current
        // one; if more than 32 remain, wipe everything and recreate the current queue's state.
        if (queueStates.size() > 16) {
            long staleCutoff = System.nanoTime() - 2_000_000_000L;
            QueueSortState keep = state;
            queueStates.entrySet().removeIf(entry -> entry.getValue() != keep && entry.getValue().lastSortNs < staleCutoff);
            if (queueStates.size() > 32) {
                queueStates.clear();
                state = queueStates.computeIfAbsent(queue, ignored -> new QueueSortState());
            }
        }

        long signature = signature(queue);
        double dvx = Math.abs(velocityX - state.velocityX) + Math.abs(velocityY - state.velocityY) + Math.abs(velocityZ - state.velocityZ);
        // Skip when the queue looks the same and the summed velocity change is under 0.02.
        if (signature == state.signature && dvx < 2.0e-2) {
            return;
        }

        long now = System.nanoTime();
        // Even with a changed velocity, an unchanged queue is not resorted within the throttle
        // window.
        if (signature == state.signature && now - state.lastSortNs < sortThrottleNs) {
            return;
        }

        // putIfAbsent keeps the original first-seen time, so ages keep growing across resorts.
        for (RenderSection section : queue) {
            sectionQueueTime.putIfAbsent(section, now);
            sectionPriorityTime.putIfAbsent(section, now);
        }

        ArrayList<RenderSection> sections = new ArrayList<>(queue);
        // One timestamp for the whole sort keeps each section's age terms identical between
        // comparisons, so scores stay consistent during the sort.
        this.sortNow = now;
        sections.sort(Comparator.comparingDouble(this::scoreForSort));

        // Rewrites the caller's deque in place so its holder sees the new order.
        queue.clear();
        queue.addAll(sections);
        Set<RenderSection> current = Collections.newSetFromMap(new IdentityHashMap<>());
        current.addAll(sections);
        // Sections that were in this queue last time but not now lose their timestamps.
        for (RenderSection gone : state.members) {
            if (!current.contains(gone)) {
                sectionQueueTime.remove(gone);
                sectionPriorityTime.remove(gone);
            }
        }
        state.members = current;
        state.signature = signature;
        state.lastSortNs = now;
        state.velocityX = velocityX;
        state.velocityY = velocityY;
        state.velocityZ = velocityZ;
    }

    /**
     * Hashes only the first eight section positions plus the size, so reordering or replacing
     * sections beyond the eighth leaves it unchanged unless the size changes.
     */
    private static long signature(ArrayDeque<RenderSection> queue) {
        long hash = 1125899906842597L;
        int count = 0;
        for (RenderSection section : queue) {
            hash = 31L * hash + section.getPosition().method_18694();
            if (++count >= 8) {
                break;
            }
        }
        return 31L * hash + queue.size();
    }

    /**
     * Scores against the current time; returns 0 when disabled, before any camera update, or for
     * null.
     */
    public double scoreSection(RenderSection section) {
        if (!enabled || !hasCamera || section == null) {
            return 0.0;
        }
        return score(section, System.nanoTime());
    }

    private double scoreForSort(RenderSection section) {
        return score(section, this.sortNow);
    }

    /**
     * Lower means earlier; the base is squared distance to a short-range prediction (lookahead
     * speed times 4 clamped to [2, 6], vertical capped at 3) with vertical distance weighted by
     * 0.25.
     */
    private double score(RenderSection section, long nowNs) {
        double speed = Math.sqrt(this.velocityX * this.velocityX
            + this.velocityY * this.velocityY
            + this.velocityZ * this.velocityZ);
        double lookahead = Math.min(6.0, Math.max(2.0, speed * 4.0));
        double predictedX = this.lastX + this.velocityX * lookahead;
        double predictedY = this.lastY + this.velocityY * Math.min(3.0, lookahead);
        double predictedZ = this.lastZ + this.velocityZ * lookahead;

        double dx = section.getCenterX() - predictedX;
        double dy = section.getCenterY() - predictedY;
        double dz = section.getCenterZ() - predictedZ;
        double distanceScore = dx * dx + dy * dy * 0.25 + dz * dz;

        // Far sections, beyond 200 along a single horizontal axis, are ranked by distance alone.
        if (distanceScore > 40_000.0) {
            return distanceScore;
        }

        if (speed <= 1.0e-5) {
            return distanceScore;
        }

        double invSpeed = 1.0 / speed;
        double dirX = this.velocityX * invSpeed;
        double dirY = this.velocityY * invSpeed;
        double dirZ = this.velocityZ * invSpeed;

        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A section centred on the predicted point gets a fixed strong score.
        if (length <= 1.0e-5) {
            return -4096.0;
        }
        // Cosine between the velocity and the direction from the prediction to the section, in
        // [-1, 1].
        double dot = (dx * dirX + dy * dirY + dz * dirZ) / length;

        // Each visibility tier lowers the score by 2048.
        int visibilityTier = GpuDrivenVisibilityPlanner.getInstance().getVisibilityTier(section);
        double frustumBonus = 0.0;
        if (dot > 0.3) {
            frustumBonus = 1024.0 * dot;
        }

        double entityBonus = 0.0;
        class_2586[] global = section.getGlobalBlockEntities();
        class_2586[] culled = section.getCulledBlockEntities();
        int entityCount = (global != null ? global.length : 0) + (culled != null ? culled.length : 0);
        if (entityCount > 0) {
            // 64 per block entity, reaching the 512 cap at eight.
            entityBonus = Math.min(512.0, entityCount * 64.0);
        }

        double queueDecay = 0.0;
        Long qt = sectionQueueTime.get(section);
        if (qt != null) {
            long age = nowNs - qt.longValue();
            // After half a second waiting, gains 1 per millisecond of age, capped at 1024.
            if (age > 500_000_000L) {
                queueDecay = Math.min(1024.0, age / 1_000_000.0);
            }
        }

        double visibilityBonus = 0.0;
        int visibleCount = section.getVisibleFrameCount();
        if (visibleCount > 5) {
            visibilityBonus = Math.min(256.0, visibleCount * 32.0);
        }

        double modifyBonus = 0.0;
        long taryModified = section.getTimeSinceModifiedNs();
        // Sections modified within the last second gain up to 500; modified 0.5 s ago gives 250.
        if (taryModified < 1_000_000_000L) {
            modifyBonus = Math.min(512.0, (1_000_000_000L - taryModified) / 2_000_000.0);
        }

        double nearbyBonus = 0.0;
        if (distanceScore < 1024.0) {
            // E.g. distanceScore 256 gives (1024 - 256) * 0.5 = 384, the cap.
            nearbyBonus = Math.min(384.0, (1024.0 - distanceScore) * 0.5);
        }

        double offscreenPenalty = 0.0;
        // E.g. dot -0.5 adds 1024; fully backward adds 2048.
        if (dot < -0.2) {
            offscreenPenalty = Math.min(2048.0, Math.abs(dot) * 2048.0);
        }

        // Distance to the prediction made in updateCamera, not the local lookahead above
        double predictiveBonus = 0.0;
        double pdx = section.getCenterX() - this.predictedX;
        double pdy = section.getCenterY() - this.predictedY;
        double pdz = section.getCenterZ() - this.predictedZ;
        double predDistanceScore = pdx * pdx + pdy * pdy * 0.25 + pdz * pdz;

        // Applies only when the updateCamera prediction is nearer than the local one and within
        // 4096; 2048 gives 512.
        if (predDistanceScore < distanceScore && predDistanceScore < 4096.0) {
            predictiveBonus = Math.min(512.0, (4096.0 - predDistanceScore) * 0.25);
        }

        double priorityDecay = 0.0;
        Long pt = sectionPriorityTime.get(section);
        if (pt != null) {
            long age = nowNs - pt.longValue();
            // After 2 seconds, adds 1 per 10 ms of further age, capped at 256.
            if (age > 2_000_000_000L) {
                priorityDecay = Math.min(256.0, (age - 2_000_000_000L) / 10_000_000.0);
            }
        }

        // Straight ahead (dot 1) subtracts 4096; sideways or backward adds nothing here.
        double forwardBias = -Math.max(0.0, dot) * 4096.0;
        return distanceScore
            + forwardBias
            - visibilityTier * 2048.0
            - frustumBonus
            - entityBonus
            - queueDecay
            - visibilityBonus
            - modifyBonus
            - nearbyBonus
            + offscreenPenalty
            - predictiveBonus
            + priorityDecay;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getCameraSpeed() {
        return Math.sqrt(this.velocityX * this.velocityX + this.velocityY * this.velocityY + this.velocityZ * this.velocityZ);
    }

    public void recordPredictionHit() { predictionHits++; }
    public void recordPredictionMiss() { predictionMisses++; }
    public void recordPredictionWasted() { predictionWasted++; }
    public double getPredictionHitRate() {
        // Wasted predictions are not counted; 0 when nothing has been recorded.
        int total = predictionHits + predictionMisses;
        return total == 0 ? 0.0 : (double) predictionHits / total;
    }
    public int getPredictionHits() { return predictionHits; }
    public int getPredictionMisses() { return predictionMisses; }
    public int getPredictionWasted() { return predictionWasted; }
    public void resetPredictionMetrics() { predictionHits = 0; predictionMisses = 0; predictionWasted = 0; }

    /**
     * Snapshot of a queue's last sort: its signature, time, members and the velocity used.
     */
    private static final class QueueSortState {
        private long signature;
        private long lastSortNs;
        private Set<RenderSection> members = Collections.newSetFromMap(new IdentityHashMap<>());
        private double velocityX;
        private double velocityY;
        private double velocityZ;
    }

    /**
     * Written by prioritizeQueue just before sorting and read by scoreForSort.
     */
    private long sortNow;
}
