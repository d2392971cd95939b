/*
 * Drives the SmoothGL singletons directly with chosen inputs and checks their outputs: camera
 * turns and the reprojection warp, frame timing and 1% lows, mode-change gating, budgets and
 * priorities, caches, hashing and upload batching. Most targets are shared singletons, so tests
 * reset them first or put static switches back in finally to keep later tests independent. Times
 * are passed in nanoseconds wherever the test supplies them.
 */
package net.caffeinemc.mods.sodium.client.smoothgl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.smoothgl.api.SmoothGLApi;
import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController;
import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController.RenderMode;
import net.caffeinemc.mods.sodium.client.smoothgl.hash.XxHash64;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.AsyncCameraLatch;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.CameraState;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.RenderImpactProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.stability.StabilityLayer;
import net.caffeinemc.mods.sodium.client.smoothgl.scheduler.RebuildDebouncer;
import net.caffeinemc.mods.sodium.client.smoothgl.upload.UploadBatcher;
import net.caffeinemc.mods.sodium.client.smoothgl.util.SmoothGLRuntimeToggle;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.execution.ExecutionCache;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.framegraph.FrameGraphScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.gpu.GpuDrivenVisibilityPlanner;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.frametime.FrameTimeGovernor;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.predictive.PredictiveMeshingSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.queue.ChunkQueueClass;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent.SmoothGLTranslucentSortScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadMode;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadSmoothingScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.BudgetSnapshot;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.FrameBudgetBroker;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.priority.PriorityScorer;
import net.minecraft.class_310;
import net.minecraft.class_746;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

/** Frame statistics, the render-mode controller, the toggle menu, camera prediction, hashing and reprojection. */
class SmoothGLCoreTest {

    @Test
    void SG_J7_latchWarpsByTheTurnSinceRenderStart() {
        // With no turn between render start and end the warp must be the identity; after a
        // 100-pixel turn (15 degrees) the screen centre must shift by more than 0.1 in x.
        AsyncCameraLatch latch = AsyncCameraLatch.getInstance();
        Matrix4f projection = new Matrix4f().perspective(1.2f, 1.7f, 0.05f, 512f);
        PerceptualLayer.cameraState().updateBaseline(0, 64, 0, 0, 0);
        latch.captureRenderStart(projection, new Matrix4f(), 0, 0, 0, 64, 0, 70);
        latch.captureRenderEndAndReproject();
        assertTrue(latch.getLastWarp().equals(new Matrix4f(), 1e-4f));
        latch.captureRenderStart(projection, new Matrix4f(), 0, 0, 0, 64, 0, 70);
        PerceptualLayer.cameraState().accumulateMouseDelta(100, 0);
        latch.captureRenderEndAndReproject();
        // Divides by w to get the normalized device x of the warped centre point.
        Vector4f center = latch.getLastWarp().transform(new Vector4f(0, 0, 0.5f, 1));
        assertTrue(Math.abs(center.x / center.w) > 0.1f);
    }

    @Test
    void SG_J17_frameEndMeasuresFrameToFrame_F8() {
        RenderImpactProfiler.getInstance().reset();
        StabilityLayer.getInstance().reset();
        // A large nonzero start time; 61 frame ends 20 ms apart give 60 intervals of 20 ms, which
        // is 50 FPS.
        long t = 1_000_000_000_000L;
        for (int i = 0; i < 61; i++) SmoothGLApi.getInstance().onFrameEnd(t += 20_000_000L);
        assertEquals(50.0f, RenderImpactProfiler.getInstance().getCurrentFPS(), 0.5f);
        // The first frame end only starts the clock: no frame measured from 0 reaches the stability layer.
        assertEquals(50.0f, StabilityLayer.getInstance().getOnePercentLowFPS(), 0.5f);
    }

    @Test
    void SG_J32_modeChangeAllowedOnceFpsIsSteady_F9() {
        StabilityLayer.getInstance().reset();
        // Twenty steady 60 FPS samples, so the stability layer has no reason to refuse the change
        // at 20 s.
        for (int i = 0; i < 20; i++) StabilityLayer.getInstance().updateFPS(60.0f);
        SmoothGLController controller = SmoothGLController.getInstance();
        controller.reset();
        controller.setRenderMode(RenderMode.SODIUM_SAFE, 20_000_000_000L);
        assertEquals(RenderMode.SODIUM_SAFE, controller.getRenderMode());
    }

    @Test
    void SG_J36_menuLabelsMatchKeys_F13_modeMessageShowsActualMode_F14() {
        String[] menu = SmoothGLRuntimeToggle.getInstance().getMenuText();
        // Menu lines carry the colour code and the key in brackets, and each label must sit next
        // to the key that drives it.
        assertTrue(Arrays.stream(menu).anyMatch(l -> l.startsWith("§e[-] Stability Layer")));
        assertTrue(Arrays.stream(menu).anyMatch(l -> l.startsWith("§e[=] Profiler")));
        // Boots the client and supplies a player if missing, since the key press sends its message
        // through them.
        if (class_310.method_1551() == null) class_310.boot();
        if (class_310.method_1551().field_1724 == null) class_310.method_1551().field_1724 = new class_746();
        StabilityLayer.getInstance().reset();
        SmoothGLController.getInstance().reset();
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Captures standard output, where the chat message lands here, and puts it back in
        // finally.
        System.setOut(new PrintStream(chat, true));
        try {
            SmoothGLRuntimeToggle.getInstance().handleKeyPress(9);
        } finally {
            System.setOut(out);
        }
        // The message must name the mode the controller is actually in after the press.
        assertTrue(chat.toString().contains("Controller Mode: " + SmoothGLController.getInstance().getRenderMode().name()), chat.toString());
    }

    @Test
    void SG_J3_reversingCameraIsDamped_F16() {
        PredictiveMeshingSystem p = PredictiveMeshingSystem.getInstance();
        // The camera jumps between (0, 0, 0) and (1, 1, 0) on each update, about 1.41 per step,
        // yet the measured speed must stay under 0.2, so back-and-forth motion is damped.
        for (int i = 0; i < 40; i++) p.updateCamera(new Vector3d(i % 2, i % 2, 0));
        assertTrue(p.getCameraSpeed() < 0.2, "speed " + p.getCameraSpeed());
    }

    @Test
    void SG_J18_sampledHashMixesInTheLength_F17() {
        ByteBuffer data = ByteBuffer.allocate(512);
        // Same buffer contents in both calls, so only the length argument differs and must change
        // the hash.
        assertNotEquals(XxHash64.sampledHash(data, 256, 128), XxHash64.sampledHash(data, 512, 128));
    }

    @Test
    void SG_J34_onePercentLowAfterTheRingWrapped_F26() {
        SmoothGLProfiler profiler = SmoothGLProfiler.getInstance();
        profiler.reset();
        // 1020 frames in all; the 20 slow 100 ms frames are the newest, so they must survive any
        // wrap and give a 1% low of 10 FPS.
        for (int i = 0; i < 1000; i++) profiler.recordFrame(10_000_000L);
        for (int i = 0; i < 20; i++) profiler.recordFrame(100_000_000L);
        assertEquals(10.0f, profiler.getOnePercentLowFPS(), 0.01f);
        profiler.reset();
        // Only 200 frames, the first 5 at 100 ms: the slowest 1% are still those frames, so again
        // 10 FPS.
        for (int i = 0; i < 200; i++) profiler.recordFrame(i < 5 ? 100_000_000L : 10_000_000L);
        assertEquals(10.0f, profiler.getOnePercentLowFPS(), 0.01f);
    }

    @Test
    void SG_J8_mouseDeltasTurnTheCameraUntilTheNextTick() {
        CameraState camera = PerceptualLayer.cameraState();
        // Baseline yaw 10 and pitch 80; 100 pixels add 15 to give 25, while 200 pixels would add
        // 30 to pitch, which is capped at 90.
        camera.updateBaseline(0, 64, 0, 10, 80);
        camera.accumulateMouseDelta(100, 200);
        assertEquals(25f, camera.yaw(), 1e-4f);
        assertEquals(90f, camera.pitch());
        // A new baseline replaces the accumulated turn, so yaw goes back to 10.
        camera.updateBaseline(0, 64, 0, 10, 80);
        assertEquals(10f, camera.yaw());
    }

    @Test
    void SG_J9_killSwitchOffLeavesTheFrameUnwarped() {
        AsyncCameraLatch latch = AsyncCameraLatch.getInstance();
        // Keeps the warp from before, which must be unchanged after a 300-pixel turn with
        // reprojection off.
        Matrix4f before = latch.getLastWarp();
        PerceptualLayer.reprojectionEnabled = false;
        try {
            latch.captureRenderStart(new Matrix4f().perspective(1.2f, 1.7f, 0.05f, 512f), new Matrix4f(), 0, 0, 0, 64, 0, 70);
            PerceptualLayer.cameraState().accumulateMouseDelta(300, 0);
            latch.captureRenderEndAndReproject();
        } finally {
            // Puts the static switch back even if a call throws, as other tests expect
            // reprojection on.
            PerceptualLayer.reprojectionEnabled = true;
        }
        assertEquals(before, latch.getLastWarp());
    }

    @Test
    void SG_J25_lowFpsCutsBudgetAndQuality_budgetSnapshotOverrides() {
        UploadSmoothingScheduler s = UploadSmoothingScheduler.getInstance();
        s.setEnabled(true);
        s.setBaseResultsPerFrame(12);
        long t = System.nanoTime();
        // Thirty samples at 20 FPS one second apart cut 12 results per frame to 4 and lower LOD to
        // 0.5 and particles to 0.1.
        for (int i = 0; i < 30; i++) s.adapt(20f, t += 1_000_000_000L);
        assertEquals(4, s.getCurrentResultsPerFrame());
        assertEquals(0.5f, s.getLodQuality());
        assertEquals(0.1f, s.getParticleQuality());
        assertEquals(UploadMode.SPIKE_PROTECTION, s.getUploadMode());
        // High FPS afterwards must bring LOD quality back to 1.0.
        for (int i = 0; i < 30; i++) s.adapt(250f, t += 1_000_000_000L);
        assertEquals(1.0f, s.getLodQuality());
        for (int i = 0; i < 60; i++) s.updateCameraSpeed(0);
        // An explicit snapshot overrides the adapted state: its EMERGENCY mode reaches both the
        // upload and the translucent sort schedulers.
        s.applyBudget(new BudgetSnapshot(1, UploadMode.EMERGENCY, 30, 2, 2, 8, 1, 50, 50, 0, 0));
        assertEquals(UploadMode.EMERGENCY, s.getUploadMode());
        assertEquals(SmoothGLTranslucentSortScheduler.Mode.EMERGENCY, SmoothGLTranslucentSortScheduler.getInstance().getMode());
        assertEquals(5, s.getResultBudget(false, 0));
    }

    @Test
    void SG_J26_fastCameraRaisesRebuildAndSortBudgets() {
        FrameTimeGovernor.getInstance().reset();
        // After the governor reset these inputs must pick FAST_CAMERA, with 13 rebuilds and 3
        // sorts, and become the broker's current snapshot.
        BudgetSnapshot snap = FrameBudgetBroker.getInstance().recompute(42, 2.0);
        assertEquals(UploadMode.FAST_CAMERA, snap.mode());
        assertEquals(13, snap.rebuildsPerFrame());
        assertEquals(3, snap.sortsPerFrame());
        assertSame(snap, FrameBudgetBroker.getInstance().current());
    }

    @Test
    void SG_J27_rebuildAdmissionPerFrameBudget() {
        FrameGraphScheduler g = FrameGraphScheduler.getInstance();
        g.setEnabled(true);
        // With this snapshot three rebuilds are admitted per frame whichever way the first flag is
        // set; the fourth and fifth are refused.
        g.applyBudget(new BudgetSnapshot(0, UploadMode.NORMAL, 1, 2, 1, 1, 1, 0, 0, 0, 0));
        g.beginFrame();
        assertTrue(g.allowRebuildTask(false, false));
        assertTrue(g.allowRebuildTask(true, false));
        assertTrue(g.allowRebuildTask(false, false));
        assertFalse(g.allowRebuildTask(false, false));
        assertFalse(g.allowRebuildTask(true, false));
        // A new frame resets the count, so admission works again.
        g.beginFrame();
        assertTrue(g.allowRebuildTask(false, false));
    }

    @Test
    void SG_J28_visibleNearSectionIsCritical_farIsDeferred() {
        PriorityScorer p = PriorityScorer.getInstance();
        Vector3d camera = new Vector3d(8, 72, 8);
        RenderSection near = new RenderSection(0, 4, 1);
        near.setLastVisibleFrame(5);
        // The same near section scores CRITICAL at frame 5, when it was seen, and BACKGROUND at
        // frame 6, once it is stale.
        assertEquals(ChunkQueueClass.CRITICAL, p.score(near, camera, 0, 0, 1, 256, 5, 0).priorityClass());
        assertEquals(ChunkQueueClass.BACKGROUND, p.score(near, camera, 0, 0, 1, 256, 6, 0).priorityClass());
        // A section 16 sections away in z is DEFERRED even though it is seen this frame.
        assertEquals(ChunkQueueClass.DEFERRED, p.score(new RenderSection(0, 4, 16), camera, 0, 0, 1, 256, 5, 0).priorityClass());
    }

    @Test
    void SG_J29_sectionsAheadOfTheMovingCameraFirst() {
        PredictiveMeshingSystem p = PredictiveMeshingSystem.getInstance();
        // Eleven positions from x -12 to 8 in steps of 2 give the system a camera moving toward
        // +x.
        for (int i = 0; i <= 10; i++) p.updateCamera(new Vector3d(2 * i - 12, 72, 8));
        RenderSection ahead = new RenderSection(3, 4, 0);
        ArrayDeque<RenderSection> queue = new ArrayDeque<>(java.util.List.of(new RenderSection(-3, 4, 0), ahead));
        p.prioritizeQueue(queue);
        // The section at x 3 lies ahead of that motion and must come first though it was queued
        // second.
        assertSame(ahead, queue.peekFirst());
    }

    @Test
    void SG_J30_visibilityTierByDistanceAndDirection() {
        GpuDrivenVisibilityPlanner planner = GpuDrivenVisibilityPlanner.getInstance();
        planner.setEnabled(true);
        // Camera at y -700 looking along +x; sections at y -44 cover -704 to -689, the camera's
        // own height.
        planner.updateCamera(new Vector3d(0, -700, 0));
        planner.updateCameraDirection(1, 0, 0);
        // Section x 2 (blocks 32 to 47) is close ahead: tier 3; x 12 (192 to 207) is farther: tier
        // 1; x -7 is behind: tier 0.
        assertEquals(3, planner.getVisibilityTier(new RenderSection(2, -44, 0)));
        assertEquals(1, planner.getVisibilityTier(new RenderSection(12, -44, 0)));
        assertEquals(0, planner.getVisibilityTier(new RenderSection(-7, -44, 0)));
    }

    @Test
    void SG_J31_decisionsExpireAfterSixteenFrames() {
        ExecutionCache cache = ExecutionCache.getInstance();
        cache.enable();
        cache.cacheDecision(5L, true, false, 100);
        // Cached at frame 100, the decision is still returned at 116 and gone at 117.
        assertTrue(cache.getCachedDecision(5L, 116).shouldRebuild);
        assertNull(cache.getCachedDecision(5L, 117));
        // invalidate drops the entry whatever frame is asked.
        cache.invalidate(5L);
        assertNull(cache.getCachedDecision(5L, 100));
    }

    @Test
    void SG_J33_onePercentLow_decisionsNeedConfidenceAndSignificance_modeLock() {
        StabilityLayer s = StabilityLayer.getInstance();
        s.reset();
        for (int i = 0; i < 9; i++) s.updateFPS(60f);
        // Nine 60s and one 30: the lowest of ten samples is the 1% low, here 30.
        s.updateFPS(30f);
        assertEquals(30f, s.getOnePercentLowFPS());
        // A move from 60 to 61 is too small to act on; 60 to 70 is enough.
        assertFalse(s.shouldMakeDecision(60f, 61f));
        assertTrue(s.shouldMakeDecision(60f, 70f));
        // After a mode change at 1 s, another is refused 4 s later at 5 s and allowed at 6 s.
        s.recordModeChange(1_000_000_000L);
        assertFalse(s.isModeChangeAllowed(5_000_000_000L));
        assertTrue(s.isModeChangeAllowed(6_000_000_000L));
        s.reset();
    }

    @Test
    void SG_J38_debouncedRebuildsOnce_batcherCapsAndSortsLargestFirst() throws InterruptedException {
        RebuildDebouncer debouncer = new RebuildDebouncer();
        debouncer.scheduleRebuild(7L);
        // Scheduling the same section twice leaves one pending entry.
        debouncer.scheduleRebuild(7L);
        assertEquals(1, debouncer.getPendingCount());
        // Waits before processing so the pending rebuild is handed out, once.
        Thread.sleep(5);
        assertArrayEquals(new long[] {7L}, debouncer.processRebuilds());
        UploadBatcher.setEnabled(true);
        UploadBatcher.setMaxBytesPerFrame(1024);
        try {
            UploadBatcher batcher = new UploadBatcher();
            assertTrue(batcher.addUpload(ByteBuffer.allocate(24), 0));
            // 24 + 1000 bytes fill the 1024-byte cap exactly; one more byte is refused.
            assertTrue(batcher.addUpload(ByteBuffer.allocate(1000), 24));
            assertFalse(batcher.addUpload(ByteBuffer.allocate(1), 1024));
            assertEquals(1000, batcher.getSortedUploads().get(0).size);
        } finally {
            // The batcher switches are static, so they are put back for other tests.
            UploadBatcher.setEnabled(false);
            UploadBatcher.setMaxBytesPerFrame(16 * 1024 * 1024);
        }
    }

    @Test
    void SG_J38_disabledBatcherQueuesNothingAndSaysUploadNow() {
        UploadBatcher batcher = new UploadBatcher();
        // With batching off, addUpload returns false and nothing is queued.
        assertFalse(batcher.addUpload(ByteBuffer.allocate(24), 0));
        assertEquals(0, batcher.getUploadCount());
    }
}
