package com.telrario.common.ui.hud;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, screen-free placement math for HUD strips: finding free spots among blocked boxes, and filters that
 * keep positions and sizes from jumping.
 */
final class HudPlacer {
	static final int ACROSS = 2;

	/** How close to a screen edge a box still counts as sitting on it. */
	static final int EDGE_HUG = 12;

	private HudPlacer() {}

	/**
	 * A rectangle a strip must not overlap. {@code column} marks a box that strips may stack directly against.
	 */
	record Box(int x, int y, int w, int h, boolean column) {
		Box(int x, int y, int w, int h) { this(x, y, w, h, false); }

		boolean overlaps(int ox, int oy, int ow, int oh, int gap) {
			// The gap widens both boxes, so boxes nearer than gap count as overlapping. With gap
			// 0, boxes that share an edge don't overlap.
			return ox < x + w + gap && ox + ow + gap > x && oy < y + h + gap && oy + oh + gap > y;
		}
	}

	/**
	 * The offset that moves {@code effects} clear of {@code card}: to its left when that stays on screen,
	 * otherwise below it. No offset when they don't touch.
	 */
	static int[] aside(HudPanel.Rect effects, HudPanel.Rect card, int gap) {
		boolean touch = effects.x() < card.x() + card.w() + gap && effects.x() + effects.w() + gap > card.x()
				&& effects.y() < card.y() + card.h() + gap && effects.y() + effects.h() + gap > card.y();
		if (!touch) return new int[] { 0, 0 };
		// Example: card x 100, gap 2, effects x 90 width 30. dx = 100 - 2 - 120 = -22, so effects
		// move to x 68.
		int dx = card.x() - gap - (effects.x() + effects.w());
		if (effects.x() + dx >= 0) return new int[] { dx, 0 };
		return new int[] { 0, card.y() + card.h() + gap - effects.y() };
	}

	/**
	 * How much free room runs up or down from {@code from} in the column at {@code x}, stopping at the first
	 * blocker or {@code edge} pixels from the screen edge.
	 */
	static int room(int sh, int x, int from, int pw, boolean up, List<Box> blocked, int gap, int edge) {
		int limit = up ? edge : sh - edge;
		for (Box b : blocked) {
			if (x < b.x() + b.w() + gap && x + pw + gap > b.x()) {
				// Only boxes sharing the column count. Going up, the nearest box bottom above from
				// wins. Going down, the nearest box top below from wins.
				if (up && b.y() + b.h() <= from) limit = Math.max(limit, b.y() + b.h() + gap);
				if (!up && b.y() >= from) limit = Math.min(limit, b.y() - gap);
			}
		}
		// Zero when from already lies past the limit.
		return Math.max(0, up ? from - limit : limit - from);
	}

	/**
	 * Where a strip goes: its home if that is free, else the cheapest free spot, else null.
	 */
	static int[] free(int sw, int sh, int pw, int ph, int homeX, int homeY,
			List<Box> blocked, int gap) {
		if (pw > sw || ph > sh) return null;
		if (isFree(homeX, homeY, pw, ph, blocked, gap)) return new int[] { homeX, homeY };

		// Candidate spots are home and the lines beside and flush with each blocked box.
		List<Integer> xs = new ArrayList<>();
		List<Integer> ys = new ArrayList<>();
		xs.add(homeX);
		ys.add(homeY);
		for (Box b : blocked) {
			xs.add(b.x() + b.w() + gap);
			xs.add(b.x() - pw - gap);
			xs.add(b.x());
			xs.add(b.x() + b.w() - pw);
			ys.add(b.y() + b.h() + gap);
			ys.add(b.y() - ph - gap);
			ys.add(b.y());
			ys.add(b.y() + b.h() - ph);
		}
		// Centred means the strip's middle is within 2 px of the screen's middle.
		boolean row = homeY + ph / 2 < sh / 2; // home sits in the top half
		boolean left = homeX + pw / 2 < sw / 2;
		boolean centred = Math.abs(homeX + pw / 2 - sw / 2) <= 2;
		int[] best = null;
		long bestCost = Long.MAX_VALUE;
		for (int x : xs) {
			if (x < 0 || x + pw > sw) continue;
			for (int y : ys) {
				if (y < 0 || y + ph > sh) continue;
				if (!isFree(x, y, pw, ph, blocked, gap)) continue;
				long dx = Math.abs(x - homeX), dy = Math.abs(y - homeY);
				// Centred strips pay double for vertical moves, others double for horizontal ones.
				// Example: moving 30 px sideways costs 60, or 30 if centred.
				long cost = centred ? 2 * dy + dx : dy + 2 * dx;
				// Landing on the other half of the screen than home costs extra, unless stacked on a column.
				if ((row ? y >= sh / 2 : y + ph <= sh / 2) && !stacked(x, y, pw, ph, row, sh, blocked, gap)) cost += 4L * (sw + sh);
				if (!centred && (left ? x >= sw / 2 : x + pw <= sw / 2)) cost += 4L * (sw + sh);
				if (centred && (x > sw / 2 || x + pw < sw / 2)) cost += 4L * (sw + sh);
				// Strict less-than keeps the first of equal-cost spots, and home's lines come
				// first.
				if (cost < bestCost) { bestCost = cost; best = new int[] { x, y }; }
			}
		}
		return best == null ? null : lineUp(sw, sh, pw, ph, best, left, row, centred, blocked, gap);
	}

	/**
	 * Lines the spot up with a box it hangs under, over or beside, when that box sits near a screen edge and
	 * the lined-up spot is free.
	 */
	static int[] lineUp(int sw, int sh, int pw, int ph, int[] at, boolean left, boolean row,
			boolean centred, List<Box> blocked, int gap) {
		int x = at[0], y = at[1];
		for (Box b : blocked) {
			boolean overX = x < b.x() + b.w() && x + pw > b.x();
			boolean overY = y < b.y() + b.h() && y + ph > b.y();
			boolean under = y == b.y() + b.h() + gap;
			boolean over = y + ph + gap == b.y();
			boolean beside = x == b.x() + b.w() + gap || x + pw + gap == b.x();
			if (overX && (under || over) && !centred) {
				int px = x;
				// Only shifts toward a box hugging the screen edge, aligning the strip's outer
				// edge with the box's.
				if (left && b.x() <= EDGE_HUG && b.x() > x) px = b.x();
				if (!left && sw - (b.x() + b.w()) <= EDGE_HUG && b.x() + b.w() - pw < x) px = b.x() + b.w() - pw;
				if (px != x && px >= 0 && px + pw <= sw && isFree(px, y, pw, ph, blocked, gap)) return new int[] { px, y };
			}
			// Beside a box, line up with its top or bottom edge.
			if (overY && beside) {
				int py = y;
				if (row && b.y() <= EDGE_HUG && b.y() > y) py = b.y();
				if (!row && sh - (b.y() + b.h()) <= EDGE_HUG && b.y() + b.h() - ph < y) py = b.y() + b.h() - ph;
				if (py != y && py >= 0 && py + ph <= sh && isFree(x, py, pw, ph, blocked, gap)) return new int[] { x, py };
			}
		}
		return at;
	}

	/**
	 * True when the spot sits directly under a column in the top half, or directly over one in the bottom half.
	 */
	static boolean stacked(int x, int y, int pw, int ph, boolean row, int sh,
			List<Box> blocked, int gap) {
		for (Box b : blocked) {
			if (!b.column() || x >= b.x() + b.w() || x + pw <= b.x()) continue;
			// Top half: the spot starts exactly gap below the column. Bottom half: it ends exactly
			// gap above it.
			if (row ? y == b.y() + b.h() + gap && b.y() < sh / 2 : y + ph + gap == b.y() && b.y() + b.h() > sh / 2) return true;
		}
		return false;
	}

	static boolean isFree(int x, int y, int pw, int ph, List<Box> blocked, int gap) {
		for (Box b : blocked) if (b.overlaps(x, y, pw, ph, gap)) return false;
		return true;
	}

	/**
	 * The filter between where something wants to be and where it goes. A new target must hold for
	 * {@code settleNanos} before it is taken, then the position glides toward it.
	 */
	static final class Smooth {
		private int targetX, targetY;                 // what it is gliding toward
		private int pendX, pendY;                     // where it last wanted to be
		private long pendSince = Long.MIN_VALUE / 2;  // first frame that wanted that
		private long last;
		private float x, y;
		private boolean started;

		int[] step(int wantX, int wantY, long now, long settleNanos, float perSecond) {
			if (!started) {
				started = true; pendX = targetX = wantX; pendY = targetY = wantY;
				x = wantX; y = wantY; last = now;
				return new int[] { wantX, wantY };
			}
			if (wantX != pendX || wantY != pendY) {
				pendX = wantX; pendY = wantY; pendSince = now;
			}
			// A new wish becomes the target only after it has stayed unchanged for settleNanos. A
			// target that keeps changing is never taken.
			if (now - pendSince >= settleNanos) { targetX = pendX; targetY = pendY; }
			// dt is capped at 0.25 s, so a pause can't cause a jump. Example: at perSecond 10 and
			// 60 fps, k ≈ 0.15 of the remaining distance each frame, whatever the frame rate.
			float dt = Math.min(0.25f, Math.max(0f, (now - last) / 1e9f));
			last = now;
			float k = (float) (1 - Math.exp(-dt * perSecond));
			x += (targetX - x) * k;
			y += (targetY - y) * k;
			// Snaps the last half pixel so the glide ends exactly on target.
			if (Math.abs(targetX - x) < 0.5f) x = targetX;
			if (Math.abs(targetY - y) < 0.5f) y = targetY;
			return new int[] { Math.round(x), Math.round(y) };
		}

		void reset() { started = false; }
	}

	/**
	 * The filter on a strip's size. Growing is immediate; shrinking waits out the hold and then takes the
	 * largest value asked for during it. After a gap longer than the hold it starts over.
	 */
	static final class Steady {
		private int held;
		private int narrowMax;
		private long narrowSince;
		private long lastSeen;
		private boolean started;
		private boolean narrowing;

		int step(int want, long now, long holdNanos) {
			// After a gap longer than the hold, the old size is dropped and the new value taken as
			// is.
			if (!started || now - lastSeen > holdNanos) { started = true; held = want; narrowing = false; }
			lastSeen = now;
			if (want >= held) { held = want; narrowing = false; return held; }
			if (!narrowing) { narrowing = true; narrowSince = now; narrowMax = want; }
			else narrowMax = Math.max(narrowMax, want);
			// Example: held 100, then asks of 80, 90 and 85 during the hold. Once the hold has
			// passed, held becomes 90.
			if (now - narrowSince >= holdNanos) { held = narrowMax; narrowing = false; }
			return held;
		}

		void reset() { started = false; }
	}
}
