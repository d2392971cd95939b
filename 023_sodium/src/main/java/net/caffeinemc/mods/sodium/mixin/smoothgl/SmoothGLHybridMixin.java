/*
 * Hooks RenderSectionManager so chunk-build results reach uploads in budgeted batches rather than
 * all at once. At the head of update it passes the shadowed camera position to
 * PredictiveMeshingSystem and ticks FrameTimeGovernor. Inside uploadChunks, the call to
 * collectChunkBuildResults is replaced. The redirect decides whether uploading should be immediate
 * and asks UploadSmoothingScheduler for a result budget based on that flag and the backlog size.
 * It then polls at most that many results from the shared buildResults deque, leaving the rest
 * queued for later calls.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.frametime.FrameTimeGovernor;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.predictive.PredictiveMeshingSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadSmoothingScheduler;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_9958;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSectionManager.class)
public abstract class SmoothGLHybridMixin {

    @Shadow private ConcurrentLinkedDeque<ChunkJobResult<? extends BuilderTaskOutput>> buildResults;
    @Shadow private Vector3dc cameraPosition;

    @Shadow protected abstract ArrayList<BuilderTaskOutput> collectChunkBuildResults();

    @Inject(method = "update(Lnet/minecraft/class_4184;Lnet/caffeinemc/mods/sodium/client/render/viewport/Viewport;Lnet/minecraft/class_9958;Z)V", at = @At("HEAD"))
    private void onUpdate(class_4184 camera, Viewport viewport, class_9958 fogParameters, boolean spectator, CallbackInfo ci) {
        // updateCamera only ever receives a non-null position, while the governor update runs on
        // every call either way.
        if (this.cameraPosition != null) {
            PredictiveMeshingSystem.getInstance().updateCamera(this.cameraPosition);
        }
        FrameTimeGovernor.getInstance().update();
    }

    @Redirect(
            method = "uploadChunks()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/RenderSectionManager;collectChunkBuildResults()Ljava/util/ArrayList;"
            )
    )
    private ArrayList<BuilderTaskOutput> redirectCollectChunkBuildResults(RenderSectionManager instance) {
        // isImmediate becomes true when field_1724 or field_1687 is null, when the current
        // screen's class name matches a loading-style fragment, when method_18506 returns
        // non-null, or when any of these checks throws.
        boolean isImmediate = false;
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null && (mc.field_1724 == null || mc.field_1687 == null)) {
                isImmediate = true;
            } else if (mc != null) {
                class_437 screen = mc.field_1755;
                if (screen != null) {
                    String cn = screen.getClass().getSimpleName();
                    // These are plain substring tests on the simple class name, so a screen class
                    // named FooLoadingView matches through "Loading". An anonymous class has an
                    // empty simple name and matches none.
                    isImmediate = cn.contains("ReceivingLevel")
                            || cn.contains("DownloadingTerrain")
                            || cn.contains("LevelLoading")
                            || cn.contains("Connect")
                            || cn.contains("Progress")
                            || cn.contains("Loading");
                }
                if (!isImmediate && mc.method_18506() != null) {
                    isImmediate = true;
                }
            }
        } catch (Exception ignored) {
            isImmediate = true;
        }

        int budget = UploadSmoothingScheduler.getInstance().getResultBudget(isImmediate, buildResults.size());

        var results = new ArrayList<BuilderTaskOutput>();
        ChunkJobResult<? extends BuilderTaskOutput> result;
        // Polls from the head until the budget is spent or the deque is empty. With a budget of 12
        // and 40 queued, 12 are returned and 28 stay for the next uploadChunks call; a budget of
        // zero or less returns an empty list.
        while (budget > 0 && (result = buildResults.poll()) != null) {
            results.add(result.unwrap());
            budget--;
        }
        return results;
    }
}
