/*
 * Hooks RenderSectionManager to feed SmoothGL timing. When cleanupAndFlip returns, it reports the
 * frame-end time to SmoothGLApi and then resets the decision engine's per-frame state. It also
 * brackets updateChunks and uploadChunks with SmoothGLProfiler begin and end calls, injected at
 * HEAD and RETURN, so each pair measures one call of the method.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSectionManager.class)
public class RenderSectionManagerMixin {

    @Inject(method = "cleanupAndFlip()V", at = @At("RETURN"))
    private void smoothgl$onFrameEnd(CallbackInfo ci) {
        // System.nanoTime gives a monotonic nanosecond timestamp, taken once cleanupAndFlip has
        // finished.
        net.caffeinemc.mods.sodium.client.smoothgl.api.SmoothGLApi.getInstance().onFrameEnd(System.nanoTime());

        // The reset comes after the frame-end report, so the frame's time is passed on before the
        // per-frame state is cleared.
        net.caffeinemc.mods.sodium.client.smoothgl.v5.decision.SmoothGLDecisionEngine.getInstance().resetFrame();
    }

    /** SmoothGLProfiler's chunk build and upload times: this frame's builds and uploads. */
    @Inject(method = "updateChunks(Z)V", at = @At("HEAD"))
    private void smoothgl$beginChunkBuild(boolean updateImmediately, CallbackInfo ci) {
        SmoothGLProfiler.getInstance().beginChunkBuild();
    }

    /**
     * RETURN fires at each normal return of updateChunks, closing the build timing opened at HEAD.
     */
    @Inject(method = "updateChunks(Z)V", at = @At("RETURN"))
    private void smoothgl$endChunkBuild(boolean updateImmediately, CallbackInfo ci) {
        SmoothGLProfiler.getInstance().endChunkBuild();
    }

    /**
     * Upload timing is bracketed the same way, separately from chunk builds.
     */
    @Inject(method = "uploadChunks()V", at = @At("HEAD"))
    private void smoothgl$beginUpload(CallbackInfo ci) {
        SmoothGLProfiler.getInstance().beginUpload();
    }

    @Inject(method = "uploadChunks()V", at = @At("RETURN"))
    private void smoothgl$endUpload(CallbackInfo ci) {
        SmoothGLProfiler.getInstance().endUpload();
    }
}
