/*
 * At the start of each RenderSectionManager update, feeds camera movement and frame timing into
 * the SmoothGL schedulers and computes one budget snapshot per frame, which the upload and
 * frame-graph schedulers share. When uploadChunks collects finished chunk builds, a redirect
 * replaces the collection step. It decides whether results should be taken immediately, asks
 * UploadSmoothingScheduler for a count, and polls at most that many from buildResults, leaving the
 * rest queued for later frames.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.smoothgl.cache.L3Cache;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.framegraph.FrameGraphScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.frametime.FrameTimeGovernor;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.predictive.PredictiveMeshingSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadSmoothingScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.BudgetSnapshot;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.FrameBudgetBroker;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_9958;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SmoothGL Hybrid Mixin.
 *
 * Combines frame governor + upload backpressure + predictive mesher.
 *
 * The output is not modified: we only modulate WHEN results enter the buffer
 * via collectChunkBuildResults(). The result objects themselves pass through unchanged.
 */
@Mixin(RenderSectionManager.class)
public abstract class SmoothGLHybridMixin {

    /**
     * Queue of finished chunk jobs; the redirect polls it directly from the head.
     */
    @Shadow
    private ConcurrentLinkedDeque<ChunkJobResult<? extends BuilderTaskOutput>> buildResults;
    @Shadow
    private Vector3dc cameraPosition;
    @Shadow
    protected abstract ArrayList<BuilderTaskOutput> collectChunkBuildResults();

    /**
     * Last screen object checked, compared by identity so the class-name test runs only when the
     * screen changes; the verdict is cached in the field below.
     */
    @Unique
    private class_437 sodium$lastCheckedScreen = null;
    @Unique
    private boolean sodium$lastScreenIsLoading = false;
    /**
     * Cleared and refilled on every call, so a list returned earlier is emptied by the next
     * collection.
     */
    @Unique
    private final ArrayList<BuilderTaskOutput> sodium$reusableResults = new ArrayList<>();
    /**
     * Post-incremented per update, so the broker sees frame ids 0, 1, 2 and so on.
     */
    @Unique
    private long smoothgl$frameId;

    // ---- HEAD of update(): camera tracking + frame time measurement ----

    @Inject(method = "update(Lnet/minecraft/class_4184;Lnet/caffeinemc/mods/sodium/client/render/viewport/Viewport;Lnet/minecraft/class_9958;Z)V", at = @At("HEAD"))
    private void onUpdate(class_4184 camera, Viewport viewport, class_9958 fogParameters, boolean spectator, CallbackInfo ci) {
        // The camera position is forwarded only once it is set; the rest of the update still runs.
        if (cameraPosition != null) {
            PredictiveMeshingSystem.getInstance().updateCamera(cameraPosition);
        }
        FrameTimeGovernor.getInstance().update();

        // Adaptive control: this frame's budgets from the frame times and the camera speed.
        double speed = PredictiveMeshingSystem.getInstance().getCameraSpeed();
        UploadSmoothingScheduler.getInstance().updateCameraSpeed(speed);
        // One snapshot per frame goes to the upload scheduler and, after beginFrame, to the
        // frame-graph scheduler, so both work from the same budget.
        BudgetSnapshot snapshot = FrameBudgetBroker.getInstance().recompute(smoothgl$frameId++, speed);
        UploadSmoothingScheduler.getInstance().applyBudget(snapshot);
        FrameGraphScheduler.getInstance().beginFrame();
        FrameGraphScheduler.getInstance().applyBudget(snapshot);
        L3Cache.onFrameStart();
    }

    // ---- uploadChunks(): buildResults consumption ----

    @Redirect(method = "uploadChunks()V",
              at = @At(value = "INVOKE",
                       target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager;collectChunkBuildResults()Ljava/util/ArrayList;"))
    private ArrayList<BuilderTaskOutput> redirectCollectChunkBuildResults(RenderSectionManager instance) {
        // Results are taken immediately when field_1724 or field_1687 is null, while a
        // loading-type screen is open, when method_18506 returns non-null, or when any of these
        // checks throws.
        boolean isImmediate = false;
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                if (mc.field_1724 == null || mc.field_1687 == null) {
                    isImmediate = true;
                } else {
                    class_437 screen = mc.field_1755;
                    if (screen != null) {
                        if (screen != sodium$lastCheckedScreen) {
                            sodium$lastCheckedScreen = screen;
                            // For example, a screen class named ConnectScreen contains Connect and
                            // counts as loading.
                            String cn = screen.getClass().getSimpleName();
                            // Loading-type screens are detected by their class name.
                            sodium$lastScreenIsLoading = cn.contains("ReceivingLevel") || cn.contains("DownloadingTerrain") || cn.contains("LevelLoading") || cn.contains("Connect") || cn.contains("Progress") || cn.contains("Loading");
                        }
                        isImmediate = sodium$lastScreenIsLoading;
                    }
                    if (!isImmediate && mc.method_18506() != null) {
                        isImmediate = true;
                    }
                }
            }
        } catch (Exception e) {
            isImmediate = true; // Fail safe
        }

        // The count depends on immediacy and the current queue length.
        int budget = UploadSmoothingScheduler.getInstance().getResultBudget(isImmediate, buildResults.size());

        sodium$reusableResults.clear();
        ArrayList<BuilderTaskOutput> results = sodium$reusableResults;

        ChunkJobResult<? extends BuilderTaskOutput> result;
        // Results whose unwrap returns null are dropped without using budget. With budget 3 and
        // five queued results where the second unwraps to null, four are polled, three returned
        // and one left queued; a budget of zero or less returns an empty list.
        while (budget > 0 && (result = buildResults.poll()) != null) {
            BuilderTaskOutput unwrapped = result.unwrap();
            if (unwrapped != null) {
                results.add(unwrapped);
                budget--;
            }
        }
        return results;
    }
}
