package com.telrario.common.report;

/**
 * Fitting image dimensions into a size limit and box-filter downscaling ARGB pixels.
 */
public final class ImageScale {
	/** Long-side limit in pixels. */
	public static final int LONG_SIDE = 1920;

	private ImageScale() {
	}

	/** Dimensions that fit inside {@code longSide}, aspect kept. Images already within it are
	 * returned unchanged; larger ones are scaled down so the longest side is {@code longSide}. */
	static int[] fit(int w, int h, int longSide) {
		int longest = Math.max(w, h);
		// Equal to the limit counts as fitting.
		if (longest <= longSide) {
			return new int[]{w, h};
		}
		double f = (double) longSide / longest;
		// 3840x2160 at 1920 gives 1920x1080. Math.max keeps extreme shapes from reaching zero:
		// 10000x1 gives 1920x1.
		return new int[]{Math.max(1, (int) Math.round(w * f)), Math.max(1, (int) Math.round(h * f))};
	}

	/** Box-filter downscale of ARGB ints. The result is fully opaque. */
	static int[] downscale(int[] src, int w, int h, int tw, int th) {
		if (tw == w && th == h) {
			// Same size returns the input array itself, not a copy.
			return src;
		}
		int[] out = new int[tw * th];
		for (int py = 0; py < th; py++) {
			// The long math keeps py*h from overflowing int.
			int top = (int) ((long) py * h / th);
			// Each output pixel covers at least one source row and column, even when a box would
			// otherwise be empty.
			int bottom = Math.max(top + 1, (int) ((long) (py + 1) * h / th));
			for (int px = 0; px < tw; px++) {
				int left = (int) ((long) px * w / tw);
				int right = Math.max(left + 1, (int) ((long) (px + 1) * w / tw));
				long r = 0, g = 0, b = 0;
				for (int y = top; y < bottom; y++) {
					int row = y * w;
					for (int x = left; x < right; x++) {
						int p = src[row + x];
						r += (p >> 16) & 0xFF;
						g += (p >> 8) & 0xFF;
						b += p & 0xFF;
					}
				}
				long n = (long) (bottom - top) * (right - left);
				// Adding n/2 rounds each average to nearest. Source alpha is ignored and the
				// result is forced to 0xFF.
				out[py * tw + px] = 0xFF000000 | (int) ((r + n / 2) / n) << 16 | (int) ((g + n / 2) / n) << 8 | (int) ((b + n / 2) / n);
			}
		}
		return out;
	}

}
