/*
 * Runs at the end of every RenderSectionManager construction and switches on the SmoothGL systems,
 * all reached through singletons or static setters. The core is initialized and enabled first, and
 * the other modules follow in a fixed order: some unconditionally, others only when their
 * V5SettingsManager setting is on. L3Cache then takes its values from SmoothGLConfig, and the v6
 * schedulers, geometry kernel and particle culling receive fixed numeric tuning. Nothing here
 * disables a module, so a module whose setting is off keeps whatever state it already had.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.smoothgl.cache.L3Cache;
import net.caffeinemc.mods.sodium.client.smoothgl.config.SmoothGLConfig;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.SmoothGLV5Core;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.budget.FrameBudgetController;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.cache.GeometryCacheV5;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.decision.SmoothGLDecisionEngine;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.AlphaOverdrawReduction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.DistanceSimplification;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.GrassClustering;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.LeafCulling;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.BetterChunkMeshing;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.FoliageOptimization;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.GeometryCompaction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.UploadPipelineImprovements;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.V5SettingsManager;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.FrameKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.GeometryKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.MemoryKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.ParticleKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.ProfilingKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.UploadKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.GPUStallReduction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.HeavyChunkSplit;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.SimpleWorkerPool;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.SharedBuffers;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCoreSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCullingSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleFrameCache;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleQualitySystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.ComponentProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.DebugOverlay;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.AffinityLite;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.JobCategories;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.MainThreadProtection;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.execution.ExecutionCache;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.framegraph.FrameGraphScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.gpu.GpuDrivenVisibilityPlanner;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadSmoothingScheduler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * SmoothGL v5 Performance Mixin
 *
 * Enables and configures the SmoothGL performance systems once a
 * RenderSectionManager has been constructed.
 */
@Mixin(RenderSectionManager.class)
public class SmoothGLV5Mixin {

    /**
     * Injected at RETURN, so the handler runs after the constructor body has completed. It takes
     * only the CallbackInfo and does not receive the constructor's class_638, int and CommandList
     * arguments.
     */
    @Inject(method = "<init>(Lnet/minecraft/class_638;ILnet/caffeinemc/mods/sodium/client/gl/device/CommandList;)V",
            at = @At("RETURN"))
    private void smoothgl$initV5(CallbackInfo ci) {
        // Initialize v5 core integration
        SmoothGLV5Core.getInstance().initialize();
        // enable follows initialize on the same core instance, and both come before every other
        // module here.
        SmoothGLV5Core.getInstance().enable();

        // Modules with a V5 setting are enabled only when it is on.
        V5SettingsManager settings = V5SettingsManager.getInstance();

        // Initialize decision engine
        SmoothGLDecisionEngine.getInstance().enable();

        // Initialize frame budget controller
        FrameBudgetController.getInstance().enable();

        // Initialize geometry and particle systems
        if (settings.getSetting("geometry_compaction")) GeometryCompaction.getInstance().enable();
        // Each gated line reads its setting at construction time, so a setting toggled afterwards
        // has no effect here until another RenderSectionManager is built.
        if (settings.getSetting("better_chunk_meshing")) BetterChunkMeshing.getInstance().enable();
        if (settings.getSetting("foliage_optimization")) FoliageOptimization.getInstance().enable();
        if (settings.getSetting("upload_pipeline_improvements")) UploadPipelineImprovements.getInstance().enable();
        // The four particle systems skip the settings check and are enabled on every construction.
        ParticleCoreSystem.getInstance().enable();
        ParticleCullingSystem.getInstance().enable();
        ParticleQualitySystem.getInstance().enable();
        ParticleFrameCache.getInstance().enable();
        if (settings.getSetting("shared_buffers")) SharedBuffers.getInstance().enable();

        // Initialize multi-core systems
        if (settings.getSetting("heavy_chunk_split")) HeavyChunkSplit.getInstance().enable();
        if (settings.getSetting("simple_worker_pool")) SimpleWorkerPool.getInstance().enable();
        if (settings.getSetting("gpu_stall_reduction")) GPUStallReduction.getInstance().enable();

        // Initialize foliage optimization systems
        if (settings.getSetting("leaf_culling")) LeafCulling.getInstance().enable();
        if (settings.getSetting("grass_clustering")) GrassClustering.getInstance().enable();
        if (settings.getSetting("distance_simplification")) DistanceSimplification.getInstance().enable();
        if (settings.getSetting("alpha_overdraw_reduction")) AlphaOverdrawReduction.getInstance().enable();

        // Initialize scheduling systems
        if (settings.getSetting("job_categories")) JobCategories.getInstance().enable();
        if (settings.getSetting("main_thread_protection")) MainThreadProtection.getInstance().enable();
        if (settings.getSetting("affinity_lite")) AffinityLite.getInstance().enable();

        // Initialize profiling
        ComponentProfiler.getInstance().enable();
        // Profiling and the debug overlay are likewise enabled without consulting any setting.
        DebugOverlay.getInstance().enable();

        // L3 upload cache from the config
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        // Values are copied from the SmoothGLConfig fields as they stand when the manager is
        // built, through L3Cache's static setters rather than an instance.
        L3Cache.setEnabled(config.l3CacheEnabled);
        L3Cache.setCapacity(config.l3CacheCapacity);
        L3Cache.setMaxBufferBytes(config.l3CacheMaxBufferBytes);
        L3Cache.setActiveSkipEnabled(config.l3CacheActiveSkipEnabled);

        // Initialize kernels
        FrameKernel.getInstance().enable();
        MemoryKernel.getInstance().enable();
        UploadKernel.getInstance().enable();
        ParticleKernel.getInstance().enable();
        ProfilingKernel.getInstance().enable();
        GeometryKernel.getInstance().enable();

        // Initialize unified geometry cache and execution cache
        GeometryCacheV5.getInstance().enable();
        ExecutionCache.getInstance().enable();

        // Initialize v6 scheduling systems
        FrameGraphScheduler.getInstance().setEnabled(true);
        // These three budget values are hard-coded, not read from SmoothGLConfig or the settings
        // manager.
        FrameGraphScheduler.getInstance().setBudgets(12, 8, 24);
        GpuDrivenVisibilityPlanner.getInstance().setEnabled(true);
        UploadSmoothingScheduler.getInstance().setEnabled(true);
        // This is the same singleton whose getResultBudget caps how many build results the
        // uploadChunks redirect in SmoothGLHybridMixin polls per call. This base rate and the
        // backlog limits below therefore shape that cap.
        UploadSmoothingScheduler.getInstance().setBaseResultsPerFrame(12);
        UploadSmoothingScheduler.getInstance().setBacklogLimits(32, 64);

        // Configure geometry kernel distances and alpha overdraw reduction
        GeometryKernel geom = GeometryKernel.getInstance();
        // The leaf-cull distance of 24 is set below the simplification distance of 48. Both apply
        // whether or not the leaf_culling or distance_simplification settings are on.
        geom.setLeafCullDistance(24.0F);
        geom.setSimplificationDistance(48.0F);
        // Kernel-side alpha overdraw reduction is turned on unconditionally, separately from the
        // setting-gated AlphaOverdrawReduction module enabled above.
        geom.setAlphaOverdrawReductionEnabled(true);

        // Configure particle culling
        ParticleCullingSystem pcull = ParticleCullingSystem.getInstance();
        // Distance and frustum culling are both forced on, and the three thresholds are fixed
        // values rather than config.
        pcull.setDistanceCulling(true);
        pcull.setFrustumCulling(true);
        pcull.setThresholds(32.0F, 48.0F, 24.0F);
    }

}
