package com.brivezo.client;

/**
 * Detects a build in progress from the player's own placements: a run of
 * placements close enough together in time.
 */
public final class BuildPace {

	/** The run length that counts as building. */
	static final int RUN = 3;
	/** The whole run has to fit in four seconds. */
	static final long WINDOW_NANOS = 4_000_000_000L;

	private final long[] times = new long[RUN];
	private int count;
	private int next;

	/** Record a placement and say whether a build is now in progress:
	 * {@link #RUN} of them within {@link #WINDOW_NANOS}. {@code now} is
	 * nanotime. */
	public boolean placed(long now) {
		// This is a ring of the last RUN times. Placements at 0 s, 1 s and 3.5 s give 3.5 s
		// between oldest and newest, which is within four seconds, so the result is true.
		times[next] = now;
		next = (next + 1) % RUN;
		if (count < RUN) count++;

		// `next` now points at the oldest of the last RUN: its age is
		// the whole run's.
		return count == RUN && now - times[next] <= WINDOW_NANOS;
	}

	/** Forget everything. */
	public void reset() {
		// Old times are not cleared. Resetting count makes them ignored until RUN new placements
		// are in.
		count = 0;
		next = 0;
	}
}
