/*
 * Checks the render module's world drawing. Boxes and lines reach the gizmo output when the
 * loader's geometry event is posted, and batches reach a render pass after the world. The frame
 * hooks run the after-level draws once, and the shader-pack host's answer is held for the whole
 * frame. Host.takeDrawn() returns and clears what was drawn, so a take before posting drops
 * earlier output. frame() replays the mixin's handlers in the order the renderer's injection
 * points would reach them.
 */
package com.telrario.common.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.render.compat.IrisShim;
import com.telrario.common.render.mixin.GameRendererFrameMixin;
import com.telrario.common.render.neoforge.RenderNeoForge;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.main.Host;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class RenderJobsTest {
    @Test
    void TR_J70_J74_boxesAndLinesDrawAsGizmosEachFrame() {
        // Constructing the entry registers its listeners on NeoForge.EVENT_BUS, the bus the
        // geometry event is posted to below.
        new RenderNeoForge();
        WorldBoxes.provider("test", () -> List.of(new WorldBoxes.Box(new AABB(0, 64, 0, 1, 65, 1), 0xFFFF0000, 2f, 0x40FF0000, false, WorldBoxes.ALL_FACES)));
        WorldLines.set("test", "path", List.of(new Vec3(0, 64, 0), new Vec3(4, 64, 0)), false, 0xFF00FF00, 1f);
        Host.takeDrawn();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        List<String> drawn = Host.takeDrawn();
        assertTrue(drawn.contains("gizmo cuboid (0.00 64.00 0.00)-(1.00 65.00 1.00) stroke #ffff0000 fill #40ff0000"), drawn.toString());
        assertTrue(drawn.stream().anyMatch(s -> s.startsWith("gizmo line (0.00 64.00 0.00)-(4.00 64.00 0.00)")), drawn.toString());
        // Releasing the owner "test" drops both its box provider and its line set, so the next
        // event draws nothing.
        WorldRender.release("test");
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        assertTrue(Host.takeDrawn().isEmpty());
    }

    /** TR-F7: the frame mixin runs the after-level draws once a frame. */
    @Test
    void TR_J71_afterLevelDrawsRunOncePerFrame() throws Exception {
        AtomicInteger draws = new AtomicInteger();
        WorldRender.afterLevel("test-after", draws::incrementAndGet);
        // All three steps of one frame run, and the counter must rise just once across them.
        frame("afterWorld", "beforeHud", "endOfLevel");
        assertEquals(1, draws.get());
        WorldRender.release("test-after");
    }

    /** Runs the frame mixin's steps, as the game's renderer does. */
    static void frame(String... steps) throws Exception {
        for (String step : steps) {
            // Each handler is found by the shared prefix plus the step name and invoked on a new
            // instance. The shown handlers never read their CallbackInfo, so null is passed.
            Method m = GameRendererFrameMixin.class.getDeclaredMethod("telrario_render$" + step, org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
            m.setAccessible(true);
            // The cast to Object passes null as the one argument instead of as the varargs array.
            m.invoke(new GameRendererFrameMixin(), (Object) null);
        }
    }

    /** TR-J73: a box batch is baked and drawn into a render pass after the world, once a frame. */
    @Test
    void TR_J73_boxBatchIsDrawnAfterTheWorldOnce() throws Exception {
        new RenderNeoForge();
        WorldBoxes.batch("j73", () -> new WorldBoxes.Batch(1, List.of(new WorldBoxes.Box(new AABB(0, 64, 0, 1, 65, 1), 0xFFFF0000, 2f, 0x40FF0000, false, WorldBoxes.ALL_FACES)), List.of()));
        var state = new net.minecraft.client.renderer.state.level.LevelRenderState();
        state.cameraRenderState.pos = new Vec3(0.5, 66, 3.5);
        state.cameraRenderState.cullFrustum = new net.minecraft.client.renderer.culling.Frustum();
        LevelFrame f = new LevelFrame(net.minecraft.client.Minecraft.getInstance().levelRenderer, state, new com.mojang.blaze3d.vertex.PoseStack(), null);
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(new com.mojang.blaze3d.buffers.GpuBufferSlice(null, 0, 64), null);
        int before = com.mojang.blaze3d.systems.RenderPass.draws;
        // The collect and before-translucent stages fire before afterWorld, and the draw count is
        // read right after it.
        WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, f);
        WorldStages.fire(WorldStages.Stage.BEFORE_TRANSLUCENT, f);
        frame("afterWorld");
        int drawn = com.mojang.blaze3d.systems.RenderPass.draws;
        frame("beforeHud", "endOfLevel");
        WorldRender.release("j73");
        assertTrue(drawn > before, "the batch reached no render pass");
        // The later steps add no draws, so the batch is drawn once a frame.
        assertEquals(drawn, com.mojang.blaze3d.systems.RenderPass.draws);
    }

    /** TR-J75: a registered shader-pack host answers first, once a frame; with none (and no Iris or Vitrail) there is no pack. */
    @Test
    void TR_J75_shaderPackHostIsAskedOnceAFrame() {
        // An array lets the host's answer change partway through the frame.
        boolean[] draws = {true};
        WorldRender.shaderPackHost("j75", new ShaderPackHost() {
            public boolean drawsWorld() { return draws[0]; }
            public boolean worldDepthToMain() { return true; }
        });
        assertTrue(IrisShim.shadersActive() && IrisShim.hostDraws() && IrisShim.hostDepthToMain());
        draws[0] = false;
        // Changing the host's answer leaves the cached result in place until the next frame
        // begins.
        assertTrue(IrisShim.shadersActive(), "the frame's answer stands");
        IrisShim.beginFrame();
        // After beginFrame the host is asked again and now answers false.
        assertFalse(IrisShim.shadersActive() || IrisShim.hostDepthToMain());
        WorldRender.release("j75");
        assertFalse(IrisShim.vitrailDraws());
    }

    /** TR-J72: the loader's geometry event fires the collect stage, then the gizmo stage, with and without a collector. */
    @Test
    void TR_J72_geometryEventFiresStagesInOrder() {
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records whether the frame has a submit collector; "gizmos true" means this stage ran
        // without one.
        WorldStages.on(WorldStages.Stage.BEFORE_GIZMOS, f -> heard.add("gizmos " + (f.submits() == null)));
        WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS, f -> heard.add("collect"));
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        assertEquals(List.of("collect", "gizmos true"), heard);
    }
}
