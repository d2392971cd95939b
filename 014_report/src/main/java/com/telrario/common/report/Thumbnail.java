/*
 * Keeps one report screenshot as a texture at a time, in static state. get compares the path and
 * modification time with the current shot, starts a background decode when they differ, and
 * returns null until that decode lands. The result is turned into a NativeImage in a task queued
 * with mc.execute and registered under a new id. serial numbers each request, and release and
 * every new request advance it, so a decode finishing for a superseded request is dropped. decode
 * reads the file, has STB load it as RGB, packs it into ARGB ints and scales it down to fit
 * LONG_SIDE.
 */
package com.telrario.common.report;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.ui.Textures;
import com.telrario.common.ui.VanillaCalls;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The report screenshot as a thumbnail, one file at a time: decoded off the
 * render thread and registered with the vanilla texture manager.
 */
final class Thumbnail {
    private Thumbnail() {
    }

    private static final int LONG_SIDE = 640;

    /**
     * The path and modification time identify which shot the current texture, or pending decode,
     * belongs to.
     */
    private static Path file;
    private static long stamp;
    /**
     * Stays null until a decode lands and after release.
     */
    private static Identifier id;
    private static int width;
    private static int height;

    // While a decode is in flight the same file isn't asked for again, and a
    // decode lands only if it is still the latest one started.
    private static boolean loading;
    private static int serial;

    /** The shot's texture, or null while there isn't one for it yet (still decoding, or failed). */
    static Identifier get(Path path) {
        if (path == null) {
            return null;
        }
        // An unreadable file reads as time 0.
        long mtime = mtime(path);
        // While a decode for this exact file and time is running, id is null, so callers keep
        // getting null.
        if (path.equals(file) && mtime == stamp) {
            return id;
        }
        // Reached when the file changed during a decode; no second decode starts until the first
        // one lands.
        if (loading && path.equals(file)) {
            return null;
        }
        release();
        file = path;
        stamp = mtime;
        loading = true;
        // Captured after the increment, so the callback can tell whether a later request or
        // release has superseded it.
        final int mine = ++serial;
        Minecraft mc = Minecraft.getInstance();
        // Decoding runs on the common pool; the texture work and field updates go through
        // mc.execute onto the client's task queue.
        CompletableFuture.supplyAsync(() -> decode(path)).whenComplete((img, err) -> mc.execute(() -> {
            if (mine != serial) {
                return;
            }
            loading = false;
            if (img == null) {
                // decode logs its own failures and returns null, so a null image alone leaves id
                // null without a second warning.
                if (err != null) {
                    Reports.LOG.warn("Couldn't read the report screenshot for its preview", err);
                }
                return;
            }
            NativeImage texture = new NativeImage(img.w, img.h, false);
            for (int y = 0; y < img.h; y++) {
                for (int x = 0; x < img.w; x++) {
                    VanillaCalls.setPixel(texture, x, y, img.px[y * img.w + x]);
                }
            }
            // The name carries the serial, so a new texture never reuses the name of one already
            // released.
            Identifier next = Identifier.fromNamespaceAndPath("telrario_report", "report_screenshot_" + mine);
            Textures.register(next, "telrario report screenshot", texture);
            id = next;
            width = img.w;
            height = img.h;
        }));
        return null;
    }

    // The size of the current thumbnail, as decoded.
    static int width() {
        return width;
    }

    static int height() {
        return height;
    }

    /** Frees the texture and forgets the file; a decode still in flight won't land. */
    static void release() {
        // Advancing serial makes any decode in flight fail its check and be dropped.
        serial++;
        loading = false;
        file = null;
        if (id == null) {
            return;
        }
        try {
            // A failed release is ignored, and id is still cleared.
            Minecraft.getInstance().getTextureManager().release(id);
        } catch (Throwable ignored) {
        }
        id = null;
    }

    private record Pixels(int w, int h, int[] px) {
    }

    private static Pixels decode(Path path) {
        ByteBuffer data = null;
        try {
            byte[] bytes = Files.readAllBytes(path);
            // STB reads from an off-heap buffer; the finally below frees it on every path.
            data = MemoryUtil.memAlloc(bytes.length);
            data.put(bytes).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1);
                IntBuffer h = stack.mallocInt(1);
                IntBuffer n = stack.mallocInt(1);
                // Asking for 3 channels gives RGB output, whatever the file's own channel count.
                ByteBuffer rgb = STBImage.stbi_load_from_memory(data, w, h, n, 3);
                if (rgb == null) {
                    return null;
                }
                try {
                    int iw = w.get(0), ih = h.get(0);
                    int[] argb = new int[iw * ih];
                    for (int i = 0; i < argb.length; i++) {
                        // Bytes (0x12, 0x34, 0x56) become 0xff123456, with alpha set to opaque.
                        argb[i] = 0xff000000
                                | (rgb.get(i * 3) & 0xff) << 16
                                | (rgb.get(i * 3 + 1) & 0xff) << 8
                                | (rgb.get(i * 3 + 2) & 0xff);
                    }
                    // fit gives the output width and height for LONG_SIDE, and downscale resamples
                    // the full-size pixels to that size.
                    int[] size = ImageScale.fit(iw, ih, LONG_SIDE);
                    return new Pixels(size[0], size[1], ImageScale.downscale(argb, iw, ih, size[0], size[1]));
                } finally {
                    // STB's pixel buffer is freed even when the conversion throws.
                    STBImage.stbi_image_free(rgb);
                }
            }
        } catch (Throwable t) {
            Reports.LOG.warn("Couldn't decode the report screenshot", t);
            return null;
        } finally {
            if (data != null) {
                MemoryUtil.memFree(data);
            }
        }
    }

    private static long mtime(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (Exception e) {
            // Any failure reads as 0, so two unreadable reads of one path compare as unchanged.
            return 0L;
        }
    }
}
