/*
 * Runs at the end of each RenderSectionManager construction that takes a class_638, an int and a
 * CommandList, and brings up the SmoothGL V5 singletons. The core is initialized and enabled
 * first. The decision, budget, geometry, particle, multicore, foliage, scheduling, profiling,
 * kernel and cache parts are then enabled in that fixed order. Finally, tuning values are set on
 * GeometryKernel and ParticleCullingSystem. Because the hook fires on every such construction,
 * these singletons receive the same calls again whenever a new manager is built.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSectionManager.class)
public class SmoothGLV5Mixin {

    @Inject(method = "<init>(Lnet/minecraft/class_638;ILnet/caffeinemc/mods/sodium/client/gl/device/CommandList;)V", at = @At("RETURN"))
    private void smoothgl$initV5(CallbackInfo ci) {
        // Only the core gets initialize before enable; every other singleton here is just enabled.
        net.caffeinemc.mods.sodium.client.smoothgl.v5.SmoothGLV5Core.getInstance().initialize();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.SmoothGLV5Core.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.decision.SmoothGLDecisionEngine.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.budget.FrameBudgetController.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.GeometryCompaction.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.BetterChunkMeshing.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.FoliageOptimization.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.UploadPipelineImprovements.getInstance().enable();

        // The four systems from the v6 particle package are enabled together with SharedBuffers
        // from the v5 particle package.
        net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCoreSystem.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCullingSystem.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleQualitySystem.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleFrameCache.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.SharedBuffers.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.HeavyChunkSplit.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.SimpleWorkerPool.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.GPUStallReduction.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.LeafCulling.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.GrassClustering.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.DistanceSimplification.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.AlphaOverdrawReduction.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.JobCategories.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.MainThreadProtection.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.AffinityLite.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.ComponentProfiler.getInstance().enable();

        // Five kernels are enabled in a row; GeometryKernel follows separately, just before
        // GeometryCacheV5.
        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.FrameKernel.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.MemoryKernel.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.UploadKernel.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.ParticleKernel.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.ProfilingKernel.getInstance().enable();

        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.GeometryKernel.getInstance().enable();
        net.caffeinemc.mods.sodium.client.smoothgl.v5.cache.GeometryCacheV5.getInstance().enable();

        // Tuning comes after GeometryKernel.enable, applied to the same singleton fetched again.
        net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.GeometryKernel geom =
            net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.GeometryKernel.getInstance();
        // The leaf cull distance, 24.0, is set below the simplification distance, 48.0.
        geom.setLeafCullDistance(24.0f);
        geom.setSimplificationDistance(48.0f);
        geom.setAlphaOverdrawReductionEnabled(true);

        net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCullingSystem pcull =
            net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCullingSystem.getInstance();
        // Both distance and frustum culling are switched on before the thresholds are given.
        pcull.setDistanceCulling(true);
        pcull.setFrustumCulling(true);
        // The three thresholds go in the order 32.0, 48.0, 24.0.
        pcull.setThresholds(32.0f, 48.0f, 24.0f);
    }
}
