package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.render.WorldRender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Grabs a preview PNG by reading the game's main render target back.
 *
 * <p>Two-step protocol: {@link #capture} only registers a request; {@link #tick} runs it, taking
 * a screenshot of the main target, cropping the requested region and scaling it to
 * {@code OUT_WIDTH × OUT_HEIGHT}. The PNG bytes (or null on failure) are delivered through the
 * caller's callback, handed to the client thread via {@code Minecraft.execute}.
 */
public final class PreviewCapture {

    public static final int OUT_WIDTH = 1600, OUT_HEIGHT = 900;

    /** The crop job armed by {@link #capture}, executed by {@link #tick}. */
    private static Runnable pending;

    private PreviewCapture() {
    }

    /**
     * Arms a capture of the GUI-scaled region {@code (guiX0, guiY0, guiW, guiH)} and delivers
     * the PNG bytes (or null) to {@code done}. The frame readback runs inside Minecraft's
     * {@code takeScreenshot}.
     */
    public static void capture(int guiX0, int guiY0, int guiW, int guiH, Consumer<byte[]> done) {
        Minecraft mc = Minecraft.getInstance();
        double s = mc.getWindow().getGuiScale();
        // GUI units become framebuffer pixels: at scale 2, a guiX0 of 10 becomes 20. Sizes never
        // round below 1.
        int px = (int) Math.round(guiX0 * s), py = (int) Math.round(guiY0 * s);
        int pw = Math.max(1, (int) Math.round(guiW * s)), ph = Math.max(1, (int) Math.round(guiH * s));
        // A second capture before tick replaces this one, and the replaced callback is never
        // called.
        pending = () -> read(px, py, pw, ph, done);
    }

    /** Executes the armed capture and clears the slot — one shot. No-op when nothing is pending. */
    public static void tick() {
        // Cleared before running, so a capture armed from inside the job waits for the next tick
        // instead of being dropped.
        Runnable job = pending;
        pending = null;
        if (job != null) job.run();
    }

    private static void read(int px, int py, int pw, int ph, Consumer<byte[]> done) {
        Minecraft mc = Minecraft.getInstance();
        try {
            Screenshot.takeScreenshot(WorldRender.mainTarget(), image -> {
                byte[] png = null;
                // Closes the native image whether or not encoding succeeds.
                try (NativeImage source = image) {
                    png = cropAndEncode(source, px, py, pw, ph);
                } catch (Exception e) {
                    Buildprint.LOGGER.warn("BuildPrint: preview capture failed", e);
                }
                final byte[] result = png;
                // done is called once per job, with null when encoding failed.
                mc.execute(() -> done.accept(result)); // hand off to the client thread
            });
        } catch (Exception e) {
            Buildprint.LOGGER.warn("BuildPrint: could not read the frame back for a preview", e);
            // On this path done runs on the calling thread, not through mc.execute.
            done.accept(null);
        }
    }

    /** Crops the requested region out of the full-frame capture and resizes the crop into the
     * fixed {@code OUT_WIDTH × OUT_HEIGHT} preview. The region is clamped to the captured
     * image bounds. */
    private static byte[] cropAndEncode(NativeImage source, int x, int y, int w, int h) throws Exception {
        int sw = source.getWidth(), sh = source.getHeight();
        // Example: sw 1920, x 1900 and w 100 give w 20, the columns left before the edge.
        x = Math.max(0, Math.min(x, sw - 1));
        y = Math.max(0, Math.min(y, sh - 1));
        w = Math.max(1, Math.min(w, sw - x));
        h = Math.max(1, Math.min(h, sh - y));
        try (NativeImage out = new NativeImage(OUT_WIDTH, OUT_HEIGHT, false)) {
            // The crop is stretched to 1600 × 900, so its aspect ratio is not kept.
            source.resizeSubRectTo(x, y, w, h, out); // scale the GUI region onto the whole output
            return toPngBytes(out);
        }
    }

    private static byte[] toPngBytes(NativeImage image) throws Exception {
        // Goes through a temp file because writeToFile takes a path; a failed delete is ignored.
        Path tmp = Files.createTempFile("buildprint-preview", ".png");
        try {
            image.writeToFile(tmp);
            return Files.readAllBytes(tmp);
        } finally {
            try {
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {
            }
        }
    }
}
