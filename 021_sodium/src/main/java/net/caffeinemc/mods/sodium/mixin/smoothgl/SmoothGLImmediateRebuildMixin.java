/*
 * Before submitSectionTasks hands out its queues, pulls sections from the important-rebuild queue
 * that lie within squared distance 64 of the camera block position and schedules their rebuild
 * jobs directly on the important collector. Each section taken leaves the queue and has its
 * pending update cleared. If a task is created, the section gets the scheduled job as its
 * cancellation token, so the regular submission no longer sees that section.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkUpdateType;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobTyped;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.minecraft.class_2338;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SmoothGL Immediate Rebuild Mixin.
 *
 * Submits important rebuilds of sections close to the camera right away,
 * before the regular task submission.
 */
@Mixin(RenderSectionManager.class)
public abstract class SmoothGLImmediateRebuildMixin {

    @Shadow private @NotNull Map<ChunkUpdateType, ArrayDeque<RenderSection>> taskLists;
    @Shadow private class_2338 cameraBlockPos;
    @Shadow private int lastUpdatedFrame;
    @Shadow private ChunkBuilder builder;

    /**
     * Builds the rebuild task for a section and frame; when it returns null, no job is scheduled.
     */
    @Shadow public abstract ChunkBuilderMeshingTask createRebuildTask(RenderSection section, int frame);

    @Inject(method = "submitSectionTasks(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/executor/ChunkJobCollector;Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/executor/ChunkJobCollector;Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/executor/ChunkJobCollector;)V", at = @At("HEAD"), remap = false)
    private void smoothgl$immediateRebuildForNearby(
            ChunkJobCollector importantCollector,
            ChunkJobCollector semiImportantCollector,
            ChunkJobCollector deferredCollector,
            CallbackInfo ci
    ) {
        // Nothing happens when the queue is absent or empty, or when the camera block position is
        // not yet known.
        ArrayDeque<RenderSection> queue = this.taskLists.get(ChunkUpdateType.IMPORTANT_REBUILD);
        if (queue == null || queue.isEmpty() || this.cameraBlockPos == null) {
            return;
        }

        Iterator<RenderSection> it = queue.iterator();
        // The walk stops as soon as the collector lacks budget for one more important-rebuild
        // effort; later sections stay queued for the normal pass.
        while (it.hasNext() && importantCollector.hasBudgetFor(ChunkUpdateType.IMPORTANT_REBUILD.getTaskEffort(), true)) {
            RenderSection section = it.next();

            // Disposed sections are skipped but stay in the queue.
            if (section.isDisposed()) continue;

            // Nur Sections mit quadrierter Distanz unter 64.
            float sqDist = section.getSquaredDistance(this.cameraBlockPos);
            // For example, a squared distance of 49 (a distance of 7) qualifies; exactly 64 does
            // not.
            if (sqDist < 64.0f) {
                it.remove(); // Aus der langsamen Warteschlange nehmen

                section.setPendingUpdate(null);

                ChunkBuilderMeshingTask task = this.createRebuildTask(section, this.lastUpdatedFrame);
                if (task != null) {
                    // Die nahen Chunks als Important einreihen
                    ChunkJobTyped<ChunkBuilderMeshingTask, ChunkBuildOutput> job = this.builder.scheduleTask(
                            task,
                            ChunkUpdateType.IMPORTANT_REBUILD.isImportant(),
                            importantCollector::onJobFinished
                    );
                    importantCollector.addSubmittedJob(job);
                    section.setTaskCancellationToken(job);
                }
            }
        }
    }
}
