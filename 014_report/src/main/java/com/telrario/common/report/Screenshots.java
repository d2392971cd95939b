package com.telrario.common.report;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.ui.VanillaCalls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * Screenshot capture for reports: the frame is grabbed, then encoded to a JPEG and written off the client thread.
 */
final class Screenshots {

	/** JPEG quality for report screenshots. */
	private static final int JPEG_QUALITY = 88;

	private Screenshots() {
	}

	/**
	 * Capture the current frame and write it to {@code file} (JPEG, downscaled to at most 1920px). Completes with the path on success,
	 * {@code null} on any failure (logged).
	 */
	static CompletableFuture<Path> capture(Path file) {
		CompletableFuture<Path> out = new CompletableFuture<>();
		try {
			// The outer catch covers a throw from the screenshot call itself. Either way the
			// future completes, with null on failure, and never exceptionally.
			ReportCalls.screenshot(image -> CompletableFuture.runAsync(() -> {
				// try-with-resources closes the native image even when writing fails.
				try (NativeImage img = image) {
					Files.createDirectories(file.getParent());
					Files.write(file, encode(img));
					out.complete(file);
				} catch (Throwable e) {
					Reports.LOG.warn("Couldn't save the screenshot for a report", e);
					out.complete(null);
				}
			}));
		} catch (Throwable t) {
			Reports.LOG.warn("Couldn't take a screenshot for a report", t);
			out.complete(null);
		}
		return out;
	}

	/** Downscale then STB-encode the grab to a JPEG. */
	static byte[] encode(NativeImage img) throws IOException {
		int w = img.getWidth();
		int h = img.getHeight();
		// One int per source pixel, taken before downscaling; a 1920×1080 grab is about two
		// million.
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) px[y * w + x] = VanillaCalls.pixel(img, x, y);
		}

		int[] size = ImageScale.fit(w, h, 1920);
		int targetW = size[0];
		int targetH = size[1];
		px = ImageScale.downscale(px, w, h, targetW, targetH);

		// Native memory outside the Java heap, freed in the finally block together with the
		// callback.
		ByteBuffer rgb = org.lwjgl.system.MemoryUtil.memAlloc(targetW * targetH * 3);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream(256 * 1024);
		STBIWriteCallback sink = STBIWriteCallback.create((context, data, n) -> {
			ByteBuffer chunk = STBIWriteCallback.getData(data, n);
			byte[] bytes = new byte[n];
			chunk.get(bytes);
			jpeg.write(bytes, 0, n);
		});
		try {
			// Three RGB bytes per pixel; the alpha channel is dropped.
			for (int p : px) {
				// Bits 16-23, 8-15 and 0-7 become the three bytes. For example, 0xFF336699 gives
				// 0x33, 0x66, 0x99.
				rgb.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
			}
			// Flip sets the limit to the bytes written and rewinds to 0 before stb reads the
			// buffer.
			rgb.flip();
			// stb returns 0 on failure.
			if (STBImageWrite.stbi_write_jpg_to_func(sink, 0L, targetW, targetH, 3, rgb, JPEG_QUALITY) == 0) {
				throw new IOException("stb couldn't write the JPEG");
			}
		} finally {
			sink.free();
			org.lwjgl.system.MemoryUtil.memFree(rgb);
		}
		return jpeg.toByteArray();
	}
}
