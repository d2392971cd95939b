package net.caffeinemc.mods.sodium.mixin.smoothgl;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.util.function.LongConsumer;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent.SmoothGLTranslucentSortScheduler;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Integrates SmoothGLTranslucentSortScheduler:
 *
 * 1. Trigger offering: In scheduleSort(...) the trigger is offered to the
 *    scheduler; if it accepts, the original method is cancelled via
 *    {@link CallbackInfo#cancel()}.
 *
 * 2. Queue drain: At the beginning of updateChunks(...) we call onFrameAdvance()
 *    and then drain() to drain the scheduler queue. Each drained section
 *    position is delegated back to scheduleSort(...).
 */
@Mixin(RenderSectionManager.class)
public abstract class SmoothGLTranslucentSortMixin {

    @Shadow private Vector3dc cameraPosition;

    @Shadow private Long2ReferenceMap<RenderSection> sectionByPosition;

    /**
     * Thread-local bypass flag. If true, the drain loop's scheduleSort call
     * should execute the original method directly without going through the
     * scheduler (otherwise endless recursion).
     */
    @Unique
    private static final ThreadLocal<Boolean> smoothgl$bypassScheduler = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * HEAD-Hook: if the bypass flag is NOT set, we consult the scheduler.
     *
     * <p>If the scheduler accepts the trigger, we cancel the original method.
     */
    @Inject(method = "scheduleSort", at = @At("HEAD"), cancellable = true, remap = false)
    private void smoothgl$onScheduleSort(long sectionPos, boolean isDirectTrigger, CallbackInfo ci) {
        if (smoothgl$bypassScheduler.get()) {
            // Called from the drain loop below — let it proceed.
            return;
        }
        // Unknown positions and a missing camera position fall through to the original method
        // without going through the scheduler.
        RenderSection section = this.sectionByPosition.get(sectionPos);
        if (section == null) {
            return;
        }
        if (this.cameraPosition == null) {
            return;
        }

        double dx = section.getCenterX() - this.cameraPosition.x();
        double dy = section.getCenterY() - this.cameraPosition.y();
        double dz = section.getCenterZ() - this.cameraPosition.z();
        // Squared distance from the camera to the section centre. Offsets 3, 4, 0 give 25.
        double distanceSq = dx * dx + dy * dy + dz * dz;

        boolean accepted = SmoothGLTranslucentSortScheduler.getInstance()
            .offerTrigger(sectionPos,
                section.getCenterX(),
                section.getCenterY(),
                section.getCenterZ(),
                this.cameraPosition,
                distanceSq);

        // Only acceptance cancels the original. The scheduler then owns the position until it is
        // drained.
        if (accepted) {
            ci.cancel();
        }
        // If not accepted: let the original method proceed unchanged.
    }

    /**
     * HEAD-Hook in updateChunks(...): advances scheduler frame budget and drains
     * the queued sections back through scheduleSort(...).
     */
    @Inject(method = "updateChunks", at = @At("HEAD"), remap = false)
    private void smoothgl$onUpdateChunks(boolean updateImmediately, CallbackInfo ci) {
        SmoothGLTranslucentSortScheduler scheduler =
            SmoothGLTranslucentSortScheduler.getInstance();
        // The frame advances before the drain, so drained work counts against this frame's budget.
        scheduler.onFrameAdvance();

        // The flag is thread-local, so only scheduleSort calls on this thread during the drain
        // bypass the scheduler. Without it, each drained position would be offered straight back
        // to the scheduler.
        smoothgl$bypassScheduler.set(Boolean.TRUE);
        try {
            // Drain queued sections by invoking scheduleSort(...) on `this`.
            // The bypass flag ensures scheduleSort(...) will run the original body.
            scheduler.drain((LongConsumer) sectionPos -> {
                ((RenderSectionManager) (Object) this).scheduleSort(sectionPos, false);
                if (this.cameraPosition != null) {
                    scheduler.markSorted(sectionPos, this.cameraPosition);
                }
            });
        } finally {
            // Reset in finally so an exception in drain cannot leave later triggers bypassing the
            // scheduler.
            smoothgl$bypassScheduler.set(Boolean.FALSE);
        }
    }
}
