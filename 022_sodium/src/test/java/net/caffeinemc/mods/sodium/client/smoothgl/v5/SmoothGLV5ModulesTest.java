/*
 * Drives the V5 and V6.5 modules through their singletons: the settings screens and their file,
 * per-frame upload and render caps, decision counters, clustering and culling rules, heap and
 * safe-mode thresholds. press() finds a screen's button by label and clicks it, so screen tests
 * need the client booted and the screen opened first. State carries over between tests, so several
 * restore their caps or files at the end.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.budget.FrameBudgetController;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.decision.SmoothGLDecisionEngine;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.GrassClustering;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.LeafCulling;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.BetterChunkMeshing;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.FoliageOptimization;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.UploadPipelineImprovements;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.SmoothGLV5GUI;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.V5SettingsManager;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.join.ChunkMeshingLadder;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.join.ChunkMeshingLadder.MeshQualityTier;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.join.SpawnRadiusPriority;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel.FrameKernel;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.memory.HeapPressureAdaptiveMode;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.memory.UploadMemoryBalancer;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization.SharedVisibilitySystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.v6.ParticleCullingSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.pipeline.PipelineTrace;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.HotPathValidation;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization.SafeMode;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.stutter.FrameBudgetManager;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.task.ChunkSubtask;
import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.SmoothGLV65GUI;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

/** The V5 screens and settings file, and the V5 modules' budgets, queues and counters. */
class SmoothGLV5ModulesTest {

    private static void press(class_437 screen, String label) {
        for (Object child : screen.method_25396()) {
            // Matches on the start of the label, so buttons whose text ends in a state such as ON
            // or OFF are still found.
            if (child instanceof class_4185 b && b.method_25369().getString().startsWith(label)) {
                b.method_25306();
                return;
            }
        }
        // Fails the test with the label it looked for when no button matches.
        throw new AssertionError("no button " + label);
    }

    @Test
    void SG_J14_J15_saveAndLoadButtonsUseTheSettingsFile_F3_scroll() throws Exception {
        if (class_310.method_1551() == null) class_310.boot();
        SmoothGLV5GUI screen = SmoothGLV5GUI.getInstance();
        class_310.method_1551().method_1507(screen);
        Path file = Path.of("smoothgl_v5_settings.properties");
        V5SettingsManager.getInstance().setSetting("leaf_culling", false);
        press(screen, "Save");
        // Save writes the in-memory value to the properties file in the working directory.
        assertTrue(Files.readString(file).contains("leaf_culling=false"));
        V5SettingsManager.getInstance().setSetting("leaf_culling", true);
        // Load must bring back the saved false over the true set in memory.
        press(screen, "Load");
        assertFalse(V5SettingsManager.getInstance().getSetting("leaf_culling"));
        V5SettingsManager.getInstance().setSetting("leaf_culling", true);
        // Writes true back, so the file does not keep false for later runs.
        V5SettingsManager.getInstance().saveSettings();
        // Casts to class_437 to call the screen's method_25401, which must return true.
        assertTrue(((class_437) screen).method_25401(0, 0, 0, 1.0));
    }

    @Test
    void SG_J11_fastChestButtonFlipsTheSwitch() {
        if (class_310.method_1551() == null) class_310.boot();
        boolean before = SmoothGLV65GUI.enableFastChests;
        class_310.method_1551().method_1507(SmoothGLV65GUI.getInstance());
        press(SmoothGLV65GUI.getInstance(), "Fast Chests");
        assertEquals(!before, SmoothGLV65GUI.enableFastChests);
    }

    @Test
    void SG_J39_uploadsBeyondTheCapWaitForTheNextFrame_F19() {
        UploadPipelineImprovements uploads = UploadPipelineImprovements.getInstance();
        uploads.enable();
        uploads.setMaxUploadsPerFrame(2);
        AtomicInteger ran = new AtomicInteger();
        // Three uploads against a cap of two: two run this frame and the third waits for the next.
        for (int i = 0; i < 3; i++) uploads.addUpload(i, 10, ran::incrementAndGet);
        uploads.processFrame();
        assertEquals(2, ran.get());
        uploads.processFrame();
        assertEquals(3, ran.get());
    }

    @Test
    void SG_J39_uploadOverTheByteCapRunsAlone() {
        UploadPipelineImprovements uploads = UploadPipelineImprovements.getInstance();
        uploads.enable();
        uploads.setMaxUploadSizePerFrame(100);
        AtomicInteger ran = new AtomicInteger();
        // The 150-byte upload is over the 100-byte cap yet must run, alone; the 10-byte one waits
        // a frame.
        uploads.addUpload(0, 150, ran::incrementAndGet);
        uploads.addUpload(1, 10, ran::incrementAndGet);
        uploads.processFrame();
        assertEquals(1, ran.get());
        uploads.processFrame();
        assertEquals(2, ran.get());
        // Puts the large byte cap back for the other tests.
        uploads.setMaxUploadSizePerFrame(16 * 1024 * 1024);
    }

    @Test
    void SG_J39_renderItemLimitCountsAcceptedItems_F20() {
        FrameKernel kernel = FrameKernel.getInstance();
        kernel.enable();
        kernel.update(10.0f);
        int accepted = 0;
        // After update(10.0f), 80 of 100 MEDIUM items are accepted.
        for (int i = 0; i < 100; i++) if (kernel.shouldProcessRender(FrameKernel.RenderPriority.MEDIUM)) accepted++;
        assertEquals(80, accepted);
        // The next update starts a new count, so MEDIUM items are taken again.
        kernel.update(10.0f);
        assertTrue(kernel.shouldProcessRender(FrameKernel.RenderPriority.MEDIUM));
    }

    @Test
    void SG_J39_refusedRebuildsLeaveMeshingSlotsForAcceptedOnes() {
        FrameBudgetController.getInstance().enable();
        SmoothGLDecisionEngine engine = SmoothGLDecisionEngine.getInstance();
        engine.enable();
        engine.resetFrame();
        // Eight low-score chunks are refused; the ninth with score 1.0 must still be accepted, so
        // refusals use no slots.
        for (long chunk = 0; chunk < 8; chunk++) assertFalse(engine.shouldRebuild(chunk, 0, 0.1f));
        assertTrue(engine.shouldRebuild(8, 0, 1.0f));
    }

    @Test
    void SG_J39_mediumRenderItemsOutlastLowOnes() {
        FrameBudgetManager budget = FrameBudgetManager.getInstance();
        budget.enable();
        budget.clampWorkload(10.0f);
        for (int i = 0; i < 60; i++) budget.shouldProcessRender(FrameBudgetManager.RenderPriority.HIGH);
        assertTrue(budget.shouldProcessRender(FrameBudgetManager.RenderPriority.MEDIUM));
        // After sixty HIGH items, MEDIUM must still pass while LOW is refused.
        assertFalse(budget.shouldProcessRender(FrameBudgetManager.RenderPriority.LOW));
    }

    @Test
    void SG_J46_chunkIsValidOnceRenderSubmitted_F22() {
        PipelineTrace trace = PipelineTrace.getInstance();
        trace.enable();
        trace.beginChunk(7L);
        trace.markStage(7L, PipelineTrace.Stage.MESH_CREATED);
        trace.markStage(7L, PipelineTrace.Stage.UPLOAD_COMPLETED);
        trace.markStage(7L, PipelineTrace.Stage.RENDER_SUBMITTED);
        // Marking the three stages in order makes the chunk valid.
        assertTrue(trace.isChunkValid(7L));
    }

    @Test
    void SG_J46_visibilityQualityFollowsTheCamera() throws Exception {
        SharedVisibilitySystem visibility = SharedVisibilitySystem.getInstance();
        visibility.enable();
        visibility.updateCamera(1600, 64, 1600);
        // qualityLevel is private, so it is read by reflection.
        var quality = SharedVisibilitySystem.VisibilityData.class.getDeclaredField("qualityLevel");
        quality.setAccessible(true);
        assertEquals(0, quality.getInt(visibility.getVisibilityData(100, 4, 100)));
    }

    @Test
    void SG_J40_subtaskRunsItsWorkOnce_F23() {
        AtomicInteger runs = new AtomicInteger();
        // invoke waits for the subtask in the common pool; its work must run exactly once.
        ForkJoinPool.commonPool().invoke(ChunkSubtask.geometryBuild(1L, 8, runs::incrementAndGet));
        assertEquals(1, runs.get());
    }

    @Test
    void SG_J39_ratiosCountEveryDecision_F24() {
        BetterChunkMeshing meshing = BetterChunkMeshing.getInstance();
        meshing.enable();
        meshing.resetStats();
        meshing.determineRebuildRegion(10, 0, 2);
        meshing.determineRebuildRegion(1000, 0, 200);
        // Two decisions, of which one counts as partial, give 0.5, so every decision enters the
        // ratio.
        assertEquals(0.5f, meshing.getPartialRebuildRatio());
        FoliageOptimization foliage = FoliageOptimization.getInstance();
        foliage.enable();
        foliage.resetStats();
        FoliageOptimization.FoliageType type = foliage.determineFoliageType(150);
        foliage.determineFoliageType(250);
        foliage.shouldBatch(type, 0);
        // Two foliage types decided and one batched gives 0.5 as well.
        assertEquals(0.5f, foliage.getBatchRatio());
    }

    @Test
    void SG_J41_grassClustersAreFlooredAndNeverShareIds_F25() {
        GrassClustering grass = GrassClustering.getInstance();
        grass.enable();
        grass.setClusterSize(4);
        grass.clearFrame();
        grass.addBlade(1, 64, 0, 1, 0);
        grass.addBlade(-1, 64, 0, 1, 0);
        grass.addBlade(4, 64, 0, 1, 0);
        grass.addBlade(0, 64, 4000, 1, 0);
        // With size 4, x 1 lands in cluster 0 and x -1 in -1 (floored, not truncated to 0), x 4 in
        // cluster 1, and z 4000 elsewhere: four distinct clusters.
        assertEquals(4, grass.getClusters().size());
    }

    @Test
    void SG_J41_leafFacesCulledOnlyWhenFacingAwayFromTheCamera() {
        LeafCulling leaves = LeafCulling.getInstance();
        leaves.enable();
        leaves.updateCamera(0.5f, 70, 0.5f);
        assertFalse(leaves.shouldCull(0, 64, 0, 1, 0.0f));
        // With the camera six blocks above, face 1 is kept and face 0 is culled.
        assertTrue(leaves.shouldCull(0, 64, 0, 0, 0.0f));
    }

    @Test
    void SG_J42_particlesCulledByTypeDistanceAndHeight() {
        ParticleCullingSystem culling = ParticleCullingSystem.getInstance();
        culling.enable();
        culling.setDistanceCulling(true);
        culling.setFrustumCulling(true);
        culling.setThresholds(32, 48, 24);
        culling.updateCamera(0, 64, 0);
        assertTrue(culling.shouldCull(1, 40, 64, 0));
        assertFalse(culling.shouldCull(25, 40, 64, 0));
        assertTrue(culling.shouldCull(50, 30, 64, 0));
        culling.setDistanceCulling(false);
        // Even with distance culling off, this particle must be culled.
        assertTrue(culling.shouldCull(50, 0, 400, 0));
        culling.setDistanceCulling(true);
    }

    @Test
    void SG_J43_heapPressureThresholds_uploadsCappedPerFrame() {
        HeapPressureAdaptiveMode heap = HeapPressureAdaptiveMode.getInstance();
        heap.enable();
        // At 85% of the heap particle quality drops but rebuilds do not; at 95% rebuilds are
        // reduced too.
        heap.updateHeapUsage(850, 1000);
        assertTrue(heap.shouldReduceParticleQuality());
        assertFalse(heap.shouldReduceRebuildAggressiveness());
        heap.updateHeapUsage(950, 1000);
        assertTrue(heap.shouldReduceRebuildAggressiveness());
        UploadMemoryBalancer uploads = UploadMemoryBalancer.getInstance();
        uploads.enable();
        uploads.clearQueue();
        uploads.setMaxUploadPerFrame(100);
        uploads.beginFrame();
        uploads.addUploadTask(0, 0, 60, 1);
        // Two 60-byte tasks against 100 bytes: the first is handed out, the second is held until
        // the next frame.
        uploads.addUploadTask(1, 0, 60, 1);
        uploads.getNextUploadTask();
        assertNull(uploads.getNextUploadTask());
        uploads.beginFrame();
        assertTrue(uploads.getNextUploadTask() != null);
        // A 150-byte task over the cap must still be handed out at the start of a fresh frame.
        uploads.addUploadTask(2, 0, 150, 1);
        uploads.beginFrame();
        assertTrue(uploads.getNextUploadTask() != null);
    }

    @Test
    void SG_J44_joinLadderRaisesQualityWithProgress_spawnRingFirst() {
        ChunkMeshingLadder ladder = ChunkMeshingLadder.getInstance();
        ladder.enable();
        // With these inputs the ladder gives POLISH, SOLID_GEOMETRY at progress 0.1 and
        // TRANSPARENCY at 0.5, and foliage waits beyond the TRANSPARENCY tier.
        assertEquals(MeshQualityTier.POLISH, ladder.getMeshQualityTier(1, 1, 0, 0, 0.0));
        assertEquals(MeshQualityTier.SOLID_GEOMETRY, ladder.getMeshQualityTier(5, 0, 0, 0, 0.1));
        assertEquals(MeshQualityTier.TRANSPARENCY, ladder.getMeshQualityTier(5, 0, 0, 0, 0.5));
        assertFalse(ladder.shouldRenderFoliage(MeshQualityTier.TRANSPARENCY));
        SpawnRadiusPriority spawn = SpawnRadiusPriority.getInstance();
        spawn.enable();
        assertTrue(spawn.isCriticalChunk(11, 9, 10, 10));
        assertEquals(SpawnRadiusPriority.PriorityTier.LOW, spawn.getPriorityTier(19, 10, 10, 10));
    }

    @Test
    void SG_J47_safeModeAfterThreeFpsCollapses_hotPathThresholds() {
        SafeMode safe = SafeMode.getInstance();
        safe.enable();
        safe.updateFPS(60);
        safe.updateFPS(10);
        safe.updateFPS(10);
        // Two collapses from 60 to 10 keep advanced optimizations; the third turns them off.
        assertTrue(safe.shouldEnableAdvancedOptimizations());
        safe.updateFPS(10);
        assertFalse(safe.shouldEnableAdvancedOptimizations());
        HotPathValidation paths = HotPathValidation.getInstance();
        paths.enable();
        paths.recordExecution("GPUUpload", 3_000_000);
        assertFalse(paths.passedValidation("GPUUpload"));
        // A path over budget at 3 ms fails, and after a 1 ms run it passes.
        paths.recordExecution("GPUUpload", 1_000_000);
        assertTrue(paths.passedValidation("GPUUpload"));
    }
}
