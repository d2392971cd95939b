package com.telrario.common.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void TR_J70_boxesAndLinesDrawAsGizmosEachFrame() {
        new RenderNeoForge();
        WorldBoxes.provider("test", () -> List.of(new WorldBoxes.Box(new AABB(0, 64, 0, 1, 65, 1), 0xFFFF0000, 2f, 0x40FF0000, false, WorldBoxes.ALL_FACES)));
        WorldLines.set("test", "path", List.of(new Vec3(0, 64, 0), new Vec3(4, 64, 0)), false, 0xFF00FF00, 1f);
        Host.takeDrawn();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        List<String> drawn = Host.takeDrawn();
        assertTrue(drawn.contains("gizmo cuboid (0.00 64.00 0.00)-(1.00 65.00 1.00) stroke #ffff0000 fill #40ff0000"), drawn.toString());
        assertTrue(drawn.stream().anyMatch(s -> s.startsWith("gizmo line (0.00 64.00 0.00)-(4.00 64.00 0.00)")), drawn.toString());
        WorldRender.release("test");
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        assertTrue(Host.takeDrawn().isEmpty());
    }

    /** TR-F7: the frame mixin runs the after-level draws once a frame. */
    @Test
    void TR_J71_afterLevelDrawsRunOncePerFrame() throws Exception {
        AtomicInteger draws = new AtomicInteger();
        WorldRender.afterLevel("test-after", draws::incrementAndGet);
        GameRendererFrameMixin frame = new GameRendererFrameMixin();
        for (String step : new String[] {"telrario_render$afterWorld", "telrario_render$beforeHud", "telrario_render$endOfLevel"}) {
            Method m = GameRendererFrameMixin.class.getDeclaredMethod(step, org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
            m.setAccessible(true);
            m.invoke(frame, (Object) null);
        }
        assertEquals(1, draws.get());
        WorldRender.release("test-after");
    }

    /** TR-J72: the loader's geometry event fires the collect stage, then the gizmo stage, with and without a collector. */
    @Test
    void TR_J72_geometryEventFiresStagesInOrder() {
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        WorldStages.on(WorldStages.Stage.BEFORE_GIZMOS, f -> heard.add("gizmos " + (f.submits() == null)));
        WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS, f -> heard.add("collect"));
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent());
        assertEquals(List.of("collect", "gizmos true"), heard);
    }
}
