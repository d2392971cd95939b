package com.telrario.common.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps values to screen rows and back. Top is the maximum: up is up.
 */
public final class RulerScale {
	private final int min;
	private final int max;
	private final int top;
	private final int height;

	public RulerScale(int min, int max, int top, int height) {
		// Swapped bounds are accepted.
		this.min = Math.min(min, max);
		this.max = Math.max(min, max);
		this.top = top;
		// At least 1, so value() never divides by zero.
		this.height = Math.max(1, height);
	}

	/** Row at the middle of the value's slot. */
	public int y(int value) {
		// The +0.5 centres the row in the slot. For 0..9 over 100 px with top 0, y(9) = 5 and y(0)
		// = 95.
		return top + (int) Math.floor((max - value + 0.5) * height / (max - min + 1));
	}

	/** Value at a screen row, clamped to the range. */
	public int value(double y) {
		// Rows above top give values above max, which the next line clamps. For 0..9 over 100 px,
		// row 5 gives 9.
		int v = max - (int) Math.floor((y - top) * (max - min + 1) / height);
		return Math.max(min, Math.min(max, v));
	}

	/** Nearest stop to the value; the value itself when there are no stops. */
	public static int nearest(Collection<Integer> stops, int value) {
		Integer best = null;
		for (int s : stops) {
			if (best == null)
				best = s;
			// strictly nearer wins; on a tie the higher stop wins
			int d = Math.abs(s - value), b = Math.abs(best - value);
			if (d < b || (d == b && s > best))
				best = s;
		}
		return best == null ? value : best;
	}

	/**
	 * The values worth labelling, descending: multiples of a power-of-two step, doubled
	 * until ticks are at least {@code minGap} pixels apart.
	 */
	public List<Integer> ticks(int unit, int minGap) {
		long step = 1;
		double perValue = (double) height / (max - min + 1);
		// the cap on step * unit bounds the doubling
		while (step * perValue < minGap && step * unit < 1 << 30)
			step *= 2;

		List<Integer> out = new ArrayList<>();
		// floorDiv rounds negative values down. For example, max 37 with step 8 starts at 32. The
		// long counter cannot wrap below min.
		for (long v = Math.floorDiv(max, step) * step; v >= min; v -= step)
			out.add((int) v);
		return out;
	}
}
