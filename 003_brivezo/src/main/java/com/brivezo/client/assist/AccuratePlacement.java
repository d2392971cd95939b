package com.brivezo.client.assist;

import java.util.List;

/**
 * Bit-packing for accurate placement: packs a facing and property value indices into one int and
 * turns a packed value into a hit coordinate.
 *
 * Pure bit math with no game-API dependency.
 */
public final class AccuratePlacement {

	private AccuratePlacement() {}

	/** One property record of a packed state: the value index and the property's value count. */
	public record Prop(int index, int count) {}

	/**
	 * Packs the variant arg: {@code face} occupies the bits from 1 (only when {@code face} >= 0,
	 * records then start at bit 4), then one value index per property sized by bits(count).
	 */
	public static int v3(int face, List<Prop> props) {
		int arg = 0;
		int pos;
		if (face >= 0) {
			arg |= face << 1;
			// With a face, bits 1-3 hold it and records start at bit 4; with a negative face they
			// start at bit 1. Example: face 2, props (1,4),(2,3) gives 4 | 1<<4 | 2<<6 = 148.
			pos = 4;
		} else {
			pos = 1;
		}
		for (Prop r : props) {
			arg |= r.index() << pos;
			pos += bits(r.count());
		}
		return arg;
	}

	/** Bits needed for {@code count} values: the smallest b with (1 << b) >= count. */
	static int bits(int count) {
		int b = 0;
		// bits(0) and bits(1) are 0, so a one-value property takes no width; bits(3) = bits(4) =
		// 2.
		while ((1 << b) < count) {
			b++;
		}
		return b;
	}

	/**
	 * The hit coordinate for one axis: the cell coordinate plus 2.5, plus the value (doubled when
	 * {@code doubleSize} is set).
	 */
	public static double hitX(int start, int idx, boolean doubleSize) {
		return start + 2.5 + (doubleSize ? 2.0 * idx : (double) idx);
	}

	/** Packs a facing or axis (clamped to >= 0) plus 16 times {@code doubleBit}. */
	public static int v2(int face, int doubleBit) {
		return Math.max(0, face) + 16 * doubleBit;
	}
}
