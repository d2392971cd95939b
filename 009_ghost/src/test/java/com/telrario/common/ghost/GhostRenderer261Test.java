/*
 * Checks that a 26.1 run takes GhostRenderer261 by starting a second JVM with
 * -Dhost.minecraft=26.1 and this JVM's classpath, running Child, and matching two lines of its
 * output. Child repeats GhostJobsTest's setup and draws a preview into a buffer source until it is
 * complete. It then provides a water ghost and runs frames until a render pass draws.
 */
package com.telrario.common.ghost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;

import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** TR-M22: on 26.1 the chooser takes GhostRenderer261. The game version is fixed per run, so 26.1 runs in its own JVM. */
class GhostRenderer261Test {
    @Test
    void TR_M22_J42_J43_ghostsAndPreviewsRunThroughTheRenderer261() throws Exception {
        // Merging stderr into stdout puts a failing child's stack trace into the assertion
        // messages.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhost.minecraft=26.1", "-cp", System.getProperty("java.class.path"), Child.class.getName())
                .redirectErrorStream(true).start();
        // Reading to the end before waitFor also drains the pipe, so the child can't stall on a
        // full output buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Progress 1.0, bounds from (2, 64, 3) to (2, 64, 3) for the one block, vertices written,
        // and gpu nested in GhostRenderer261.
        assertTrue(out.contains("PREVIEW 1.0 [2.0, 64.0, 3.0, 2.0, 64.0, 3.0] true true"), out);
        assertTrue(out.contains("DRAWN true true"), out);
    }

    static final class Child {
        public static void main(String[] args) throws Exception {
            GhostJobsTest.start();
            // Only 26.1 draws previews into a buffer source.
            GhostSource src = GhostJobsTest.ghost("preview", Blocks.WATER.defaultBlockState());
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            for (int i = 0; i < 300 && !GhostPreview.complete(src); i++) {
                // The polling draws use blend true; the final draw below uses the default.
                GhostPreview.draw(src, buffers, 255, new Matrix4f(), true);
                Thread.sleep(10);
            }
            GhostPreview.draw(src, buffers, 255, new Matrix4f());
            System.out.println("PREVIEW " + GhostPreview.progress(src) + " " + java.util.Arrays.toString(GhostPreview.bounds(src))
                    + " " + (buffers.vertices > 0) + " " + (GhostRenderer262.gpu.getClass().getNestHost() == GhostRenderer261.class));
            List<GhostSource> water = List.of(GhostJobsTest.ghost("water", Blocks.WATER.defaultBlockState()));
            Ghosts.provider("m22", () -> water);
            GhostJobsTest.frames(() -> RenderPass.draws > 0);
            System.out.println("DRAWN " + (RenderPass.draws > 0) + " " + GhostRenderer.ready("water"));
            // Exits with 0 explicitly once both lines are printed.
            System.exit(0);
        }
    }
}
