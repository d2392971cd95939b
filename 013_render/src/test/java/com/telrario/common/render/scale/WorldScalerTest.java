package com.telrario.common.render.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import com.telrario.common.render.mixin.RenderTargetTexturesMixin262;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.junit.jupiter.api.Test;

/** The scaler with its texture accessor applied (test-only config: the accessors have no version selector yet, TR-R3). */
class WorldScalerTest {
    /** TR-J76: a lend puts world-sized textures in the main target, giving back and restoring put the screen's back. */
    @SuppressWarnings("unchecked")
    @Test
    void TR_J76_lendSwapsScaledTexturesIntoTheMainTarget() throws Throwable {
        ClassLoader knot = KnotClassLoader.get("render-scale-test.mixins.json");
        // In the game one loader holds all mod classes: the version lookup must find the backend the scaler sees.
        Field owned = KnotClassLoader.class.getDeclaredField("owned");
        owned.setAccessible(true);
        ((Map<String, Boolean>) owned.get(knot)).put("com.telrario.common.compat.Versioned", true);
        try {
            Class.forName(Driver.class.getName(), true, knot).getMethod("run").invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static final class Driver {
        public static void run() {
            Minecraft mc = Minecraft.getInstance();
            GameRenderer renderer = mc.gameRenderer;
            RenderTarget main = renderer.mainRenderTarget();
            GpuTexture screen = new GpuTexture("screen", 0, TextureFormat.RGBA8, main.width, main.height);
            ((RenderTargetTexturesMixin262) main).telrario_render$setColorTexture(screen);
            ((RenderTargetTexturesMixin262) main).telrario_render$setDepthTexture(new GpuTexture("depth", 0, TextureFormat.DEPTH32, main.width, main.height));
            int w = main.width;
            WorldScaler scaler = new WorldScaler("j76", true);

            assertTrue(scaler.lend(renderer, w / 2, 240));
            assertEquals(List.of(w / 2, 240, w / 2), List.of(main.width, main.height, mc.levelRenderer.width));
            assertNotSame(screen, main.getColorTexture());
            assertNotSame(screen, RenderSystem.getDevice().createCommandEncoder().clears.getLast().color(), "the screen was cleared");
            assertFalse(scaler.lend(renderer, w / 3, 240), "one lend at a time");
            WorldScaler.Lent lent = scaler.giveBack();
            assertSame(screen, main.getColorTexture());
            assertEquals(List.of(w, w / 2), List.of(main.width, lent.world().width));
            int draws = RenderPass.draws;
            scaler.stretch(lent.world(), lent.main(), true);
            assertEquals(draws + 1, RenderPass.draws);

            // The window changed the world's size: after resized() the next lend resizes again, and reuses its target.
            mc.levelRenderer.resize(w, main.height);
            scaler.resized();
            assertTrue(scaler.lend(renderer, w / 2, 240));
            assertEquals(w / 2, mc.levelRenderer.width);
            assertSame(lent.world(), scaler.giveBack().world());
            scaler.lend(renderer, w / 2, 240);
            scaler.restore(renderer);
            assertSame(screen, main.getColorTexture());
            assertEquals(List.of(w, w), List.of(main.width, mc.levelRenderer.width));
            assertFalse(scaler.lent());
            // restore() released the cached world target: the next lend makes a new one.
            scaler.lend(renderer, w / 2, 240);
            assertNotSame(lent.world(), scaler.giveBack().world());
            scaler.release();
        }
    }
}
