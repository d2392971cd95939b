package net.caffeinemc.mods.sodium.client.smoothgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.smoothgl.api.SmoothGLApi;
import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController;
import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController.RenderMode;
import net.caffeinemc.mods.sodium.client.smoothgl.hash.XxHash64;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.AsyncCameraLatch;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.RenderImpactProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.stability.StabilityLayer;
import net.caffeinemc.mods.sodium.client.smoothgl.util.SmoothGLRuntimeToggle;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.predictive.PredictiveMeshingSystem;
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
        AsyncCameraLatch latch = AsyncCameraLatch.getInstance();
        Matrix4f projection = new Matrix4f().perspective(1.2f, 1.7f, 0.05f, 512f);
        PerceptualLayer.cameraState().updateBaseline(0, 64, 0, 0, 0);
        latch.captureRenderStart(projection, new Matrix4f(), 0, 0, 0, 64, 0, 70);
        latch.captureRenderEndAndReproject();
        assertTrue(latch.getLastWarp().equals(new Matrix4f(), 1e-4f));
        latch.captureRenderStart(projection, new Matrix4f(), 0, 0, 0, 64, 0, 70);
        PerceptualLayer.cameraState().accumulateMouseDelta(100, 0);
        latch.captureRenderEndAndReproject();
        Vector4f center = latch.getLastWarp().transform(new Vector4f(0, 0, 0.5f, 1));
        assertTrue(Math.abs(center.x / center.w) > 0.1f);
    }

    @Test
    void SG_J17_frameEndMeasuresFrameToFrame_F8() {
        RenderImpactProfiler.getInstance().reset();
        long t = 1_000_000_000_000L;
        for (int i = 0; i < 61; i++) SmoothGLApi.getInstance().onFrameEnd(t += 20_000_000L);
        assertEquals(50.0f, RenderImpactProfiler.getInstance().getCurrentFPS(), 0.5f);
    }

    @Test
    void SG_J32_modeChangeAllowedOnceFpsIsSteady_F9() {
        StabilityLayer.getInstance().reset();
        for (int i = 0; i < 20; i++) StabilityLayer.getInstance().updateFPS(60.0f);
        SmoothGLController controller = SmoothGLController.getInstance();
        controller.reset();
        controller.setRenderMode(RenderMode.SODIUM_SAFE, 20_000_000_000L);
        assertEquals(RenderMode.SODIUM_SAFE, controller.getRenderMode());
    }

    @Test
    void SG_J36_menuLabelsMatchKeys_F13_modeMessageShowsActualMode_F14() {
        String[] menu = SmoothGLRuntimeToggle.getInstance().getMenuText();
        assertTrue(Arrays.stream(menu).anyMatch(l -> l.startsWith("§e[-] Stability Layer")));
        assertTrue(Arrays.stream(menu).anyMatch(l -> l.startsWith("§e[=] Profiler")));
        if (class_310.method_1551() == null) class_310.boot();
        if (class_310.method_1551().field_1724 == null) class_310.method_1551().field_1724 = new class_746();
        StabilityLayer.getInstance().reset();
        SmoothGLController.getInstance().reset();
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true));
        try {
            SmoothGLRuntimeToggle.getInstance().handleKeyPress(9);
        } finally {
            System.setOut(out);
        }
        assertTrue(chat.toString().contains("Controller Mode: " + SmoothGLController.getInstance().getRenderMode().name()), chat.toString());
    }

    @Test
    void SG_J3_reversingCameraIsDamped_F16() {
        PredictiveMeshingSystem p = PredictiveMeshingSystem.getInstance();
        for (int i = 0; i < 40; i++) p.updateCamera(new Vector3d(i % 2, i % 2, 0));
        assertTrue(p.getCameraSpeed() < 0.2, "speed " + p.getCameraSpeed());
    }

    @Test
    void SG_J18_sampledHashMixesInTheLength_F17() {
        ByteBuffer data = ByteBuffer.allocate(512);
        assertNotEquals(XxHash64.sampledHash(data, 256, 128), XxHash64.sampledHash(data, 512, 128));
    }

    @Test
    void SG_J34_onePercentLowAfterTheRingWrapped_F26() {
        SmoothGLProfiler profiler = SmoothGLProfiler.getInstance();
        profiler.reset();
        for (int i = 0; i < 1000; i++) profiler.recordFrame(10_000_000L);
        for (int i = 0; i < 20; i++) profiler.recordFrame(100_000_000L);
        assertEquals(10.0f, profiler.getOnePercentLowFPS(), 0.01f);
    }
}
