package com.brivezo.client.assist;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * The decisions behind the fluid commands, kept apart from the client so they
 * can be worked through without Minecraft running.
 */
final class LiquidPlan {

	/** The four horizontal sides. */
	private static final Side[] SIDES = {
		Side.NORTH, Side.SOUTH, Side.WEST, Side.EAST
	};

	private LiquidPlan() { }

	/** A face of a block. */
	enum Side {
		DOWN(0, -1, 0),
		UP(0, 1, 0),
		NORTH(0, 0, -1),
		SOUTH(0, 0, 1),
		WEST(-1, 0, 0),
		EAST(1, 0, 0);

		final int dx;
		final int dy;
		final int dz;

		Side(int dx, int dy, int dz) {
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
		}

		Side opposite() {
			return switch (this) {
				case DOWN -> UP;
				case UP -> DOWN;
				case NORTH -> SOUTH;
				case SOUTH -> NORTH;
				case WEST -> EAST;
				case EAST -> WEST;
			};
		}
	}

	/** What the world shows across one face of a block. */
	enum Around {
		/** Space the liquid may run into. */
		BUILD,
		/** Liquid already standing there. */
		WET,
		/** A block that holds the liquid back. */
		HOLDS,
		/** A way out: the liquid would escape here. */
		OPEN
	}

	/** The world as the plan sees it. */
	interface World {
		Around out(int x, int y, int z, Side side, boolean start);

		/** Whether the block is a liquid source. */
		boolean source(int x, int y, int z);

		/** Whether a bucket may be aimed at this face of the block. */
		boolean aimable(int x, int y, int z, Side side);

		/** Whether a source may be made here. */
		default boolean wantsSource(int x, int y, int z) {
			return true;
		}

		/** Whether the block holds up a source resting on it. */
		boolean restsOn(int x, int y, int z);
	}

	/** Below drains; a source reaches its four sides; nothing pours straight up. */
	static final Side[] SPREADS = {Side.DOWN, Side.NORTH, Side.SOUTH, Side.WEST, Side.EAST};

	/** The most cells one walk may visit. */
	static final int REGION_CAP = 20_000;

	/** How far liquid runs sideways from a source. */
	static final int REACH = 7;

	/** How many steps out the search for a downhill hole goes. */
	static final int SLOPE = 4;

	/**
	 * Whether liquid poured at {@code x,y,z} stays inside the build: false if
	 * it would reach an open face or the walk grows past {@link #REGION_CAP}.
	 */
	static boolean contained(World w, int x, int y, int z) {
		// A null set means the source walk passed REGION_CAP, which counts as not contained.
		Set<Long> made = madeSources(w, x, y, z);
		if (made == null) return false;

		// The poured cell joins the made set so it too spreads sideways without needing a floor
		// beneath it.
		made.add(key(x, y, z));
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		Map<Long, Integer> reached = new HashMap<>();
		queue.add(new int[] { x, y, z, 0 });
		reached.put(key(x, y, z), 0);

		// Sources that form on their own spread like the one poured.
		for (long k : made) {
			int[] c = unkey(k);
			// Made sources start at distance 0 like the poured cell; reach skips any cell already
			// recorded at 0.
			reach(reached, queue, c[0], c[1], c[2], 0);
		}

		while (!queue.isEmpty()) {
			if (reached.size() > REGION_CAP) return false;
			int[] c = queue.poll();
			// A stale entry: this cell was improved after it was queued.
			if (reached.getOrDefault(key(c[0], c[1], c[2]), Integer.MAX_VALUE) < c[3]) continue;
			boolean start = (c[0] == x && c[1] == y && c[2] == z);
			boolean source = made.contains(key(c[0], c[1], c[2]));
			int out = c[3];

			// The floor: liquid falls and starts afresh below.
			Around down = w.out(c[0], c[1], c[2], Side.DOWN, start);
			if (down == Around.OPEN) return false;
			// Distance restarts at 0 below, so a long fall never uses up REACH.
			if (down == Around.BUILD) reach(reached, queue, c[0], c[1] - 1, c[2], 0);

			// The sides: only liquid that is held up or a source runs, and only so far.
			if ((down == Around.HOLDS || source) && out + 1 <= REACH) {
				for (Side s : spreadSides(w, c[0], c[1], c[2], start, made)) {
					Around a = w.out(c[0], c[1], c[2], s, start);
					if (a == Around.OPEN) return false;
					if (a == Around.BUILD) {
						reach(reached, queue, c[0] + s.dx, c[1] + s.dy, c[2] + s.dz, out + 1);
					}
				}
			}
		}
		return true;
	}

	/** Records the cell at distance {@code out}, unless it is already reached at that distance or less. */
	private static boolean reach(Map<Long, Integer> reached, ArrayDeque<int[]> queue,
			int x, int y, int z, int out) {
		// Each cell keeps its least distance. A better one is queued again, and the older queue
		// entry is later skipped as stale.
		Integer prev = reached.get(key(x, y, z));
		if (prev != null && prev <= out) return false;
		reached.put(key(x, y, z), out);
		queue.add(new int[] { x, y, z, out });
		return true;
	}

	/**
	 * The sources that would form on their own around {@code x,y,z} once
	 * liquid is poured there, or null if the walk grows past
	 * {@link #REGION_CAP}.
	 */
	static Set<Long> madeSources(World w, int x, int y, int z) {
		Set<Long> made = new HashSet<>();
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[] { x, y, z });

		/*
		 * A cell becomes a source if the liquid reaches it, it is wanted, it
		 * is not a source already, two sources touch it, and something holds
		 * it up from below.
		 */
		while (!queue.isEmpty()) {
			if (made.size() > REGION_CAP) return null;
			int[] c = queue.poll();

			for (Side s : SIDES) {
				int nx = c[0] + s.dx, nz = c[2] + s.dz;
				long k = key(nx, c[1], nz);
				// Every cell walked lies on the poured layer y, since neighbours are only taken
				// sideways.
				if (made.contains(k) || (nx == x && c[1] == y && nz == z)) continue;
				boolean start = (c[0] == x && c[1] == y && c[2] == z);
				Around a = w.out(c[0], c[1], c[2], s, start);
				if (a != Around.BUILD) continue;

				if (!w.wantsSource(nx, c[1], nz)) continue;
				if (w.source(nx, c[1], nz)) continue;

				// The poured cell counts as a source beside, as do cells made earlier in this
				// walk.
				int beside = 0;
				for (Side t : SIDES) {
					int mx = nx + t.dx, mz = nz + t.dz;
					if ((mx == x && c[1] == y && mz == z) || made.contains(key(mx, c[1], mz))
							|| w.source(mx, c[1], mz)) beside++;
				}
				if (beside < 2) continue;

				// What it rests on: a holding block, or a source below it.
				int by = c[1] - 1;
				boolean held = w.out(nx, c[1], nz, Side.DOWN, false) == Around.HOLDS
						|| w.source(nx, by, nz) || made.contains(key(nx, by, nz))
						|| (nx == x && by == y && nz == z);
				if (!held) continue;

				made.add(k);
				queue.add(new int[] { nx, c[1], nz });
			}
		}
		return made;
	}

	/**
	 * The horizontal sides liquid at {@code x,y,z} runs to: those that lead
	 * to the nearest drop, as {@link #slope} measures it.
	 */
	static List<Side> spreadSides(World w, int x, int y, int z, boolean start, Set<Long> sources) {
		// All sides tied for the least count are kept. With no hole in reach, every open side ties
		// at 1000, so liquid runs every way it can. The list is empty when every side holds or is
		// a source.
		List<Side> best = new ArrayList<>();
		int bestK = Integer.MAX_VALUE;
		for (Side s : SIDES) {
			Around a = w.out(x, y, z, s, start);
			int nx = x + s.dx, nz = z + s.dz;
			if (a == Around.HOLDS || isSource(w, a, nx, y, nz, sources)) continue;
			// A hole right across the side scores 0 and beats any searched path, which scores at
			// least 1.
			int k = hole(w, nx, y, nz) ? 0 : slope(w, nx, y, nz, 1, s.opposite(), sources);
			if (k < bestK) {
				bestK = k;
				best.clear();
			}
			if (k == bestK) best.add(s);
		}
		return best;
	}

	/** Steps from {@code x,y,z} to the nearest hole, searched up to {@link #SLOPE} deep; 1000 if none. */
	private static int slope(World w, int x, int y, int z, int depth, Side from, Set<Long> sources) {
		// 1000 stands above any depth SLOPE allows, so it loses to every real hole.
		int best = 1000;
		for (Side s : SIDES) {
			// Never steps straight back the way it came; longer loops end at the SLOPE depth
			// limit.
			if (s == from) continue;
			Around a = w.out(x, y, z, s, false);
			int nx = x + s.dx, nz = z + s.dz;
			if (a == Around.HOLDS || isSource(w, a, nx, y, nz, sources)) continue;
			// A hole beside this cell returns at once: anything found deeper scores at least depth
			// + 1.
			if (hole(w, nx, y, nz)) return depth;
			if (depth < SLOPE) {
				best = Math.min(best, slope(w, nx, y, nz, depth + 1, s.opposite(), sources));
			}
		}
		return best;
	}

	private static boolean hole(World w, int x, int y, int z) {
		// Anything below other than a holding block counts as a drop, open faces and standing
		// liquid included.
		return w.out(x, y, z, Side.DOWN, false) != Around.HOLDS;
	}

	private static boolean isSource(World w, Around a, int x, int y, int z, Set<Long> sources) {
		// && binds before ||: a planned source counts whatever lies there, a world source only
		// where the face shows BUILD or WET.
		return sources.contains(key(x, y, z)) || (a == Around.BUILD || a == Around.WET) && w.source(x, y, z);
	}

	/** The block a bucket is aimed at, and the face of it. */
	record Aim(int x, int y, int z, Side face) { }

	/** A yes-or-no test at a block. */
	interface Holds {
		boolean at(int x, int y, int z);
	}

	/**
	 * The first neighbour of {@code x,y,z}, in {@link #AIM_ORDER}, whose
	 * facing side a bucket may be aimed at, or null if there is none.
	 */
	static Aim aim(World w, int x, int y, int z) {
		for (Side toward : AIM_ORDER) {
			int nx = x + toward.dx, ny = y + toward.dy, nz = z + toward.dz;
			// The bucket hits the face of the neighbour that looks back at x,y,z: for the block
			// below, its UP face.
			Side face = toward.opposite();
			if (w.aimable(nx, ny, nz, face)) return new Aim(nx, ny, nz, face);
		}
		return null;
	}

	/** The order neighbours are tried in by {@link #aim}. */
	static final Side[] AIM_ORDER = {
		Side.DOWN, Side.NORTH, Side.SOUTH, Side.WEST, Side.EAST, Side.UP
	};

	/**
	 * Whether the source at {@code x,y,z} can be drawn forever: it rests on
	 * the block below, with at least two sources beside it.
	 */
	static boolean endless(World w, int x, int y, int z) {
		if (!w.source(x, y, z) || !w.restsOn(x, y - 1, z)) return false;
		int beside = 0;
		for (Side s : new Side[] { Side.NORTH, Side.SOUTH, Side.WEST, Side.EAST }) {
			if (w.source(x + s.dx, y, z + s.dz)) beside++;
		}
		return beside >= 2;
	}

	/**
	 * A shape among the wanted cells that keeps itself filled: a 2x2 square
	 * first, else three in a row along x or z. Empty when there is none.
	 */
	static List<int[]> seed(List<int[]> wanted) {
		Set<Long> set = new HashSet<>();
		for (int[] c : wanted) set.add(key(c[0], c[1], c[2]));
		// A square is found only from its low-x, low-z corner; the first match in list order wins.
		for (int[] c : wanted) {
			int x = c[0], y = c[1], z = c[2];
			if (set.contains(key(x + 1, y, z)) && set.contains(key(x, y, z + 1))
					&& set.contains(key(x + 1, y, z + 1))) {
				return List.of(c, new int[] { x + 1, y, z }, new int[] { x, y, z + 1 },
						new int[] { x + 1, y, z + 1 });
			}
		}
		// Rows are tried only when no square exists, and a cell starts a row only at its low end.
		for (int[] c : wanted) {
			int x = c[0], y = c[1], z = c[2];
			if (set.contains(key(x + 1, y, z)) && set.contains(key(x + 2, y, z))) {
				return List.of(c, new int[] { x + 1, y, z }, new int[] { x + 2, y, z });
			}
			if (set.contains(key(x, y, z + 1)) && set.contains(key(x, y, z + 2))) {
				return List.of(c, new int[] { x, y, z + 1 }, new int[] { x, y, z + 2 });
			}
		}
		return new ArrayList<>();
	}

	/** Which cells of a shape a pattern pours directly. */
	enum Pattern {
		/**
		 * floorMod keeps negative coordinates on the same grid: (-1, 1) gives 0 as (0, 0) does, so
		 * the lines run on across zero.
		 */
		DIAGONAL((c, cells) -> Math.floorMod(c[0] + c[2], 3) == 0),
		OTHER_DIAGONAL((c, cells) -> Math.floorMod(c[0] - c[2], 3) == 0),
		CHECKERBOARD((c, cells) -> Math.floorMod(c[0] + c[2], 2) == 0),
		ROWS_X((c, cells) -> Math.floorMod(c[0], 2) == 0),
		ROWS_Z((c, cells) -> Math.floorMod(c[2], 2) == 0),
		// Cells at the edge of the shape.
		ALONG_WALLS((c, cells) -> !cells.containsKey(key(c[0] + 1, c[1], c[2]))
				|| !cells.containsKey(key(c[0] - 1, c[1], c[2]))
				|| !cells.containsKey(key(c[0], c[1], c[2] + 1))
				|| !cells.containsKey(key(c[0], c[1], c[2] - 1)));

		private final BiPredicate<int[], Map<Long, int[]>> on;

		Pattern(BiPredicate<int[], Map<Long, int[]>> on) {
			this.on = on;
		}

		boolean on(int[] c, Map<Long, int[]> cells) {
			return on.test(c, cells);
		}
	}

	static final int STEP_COST = 3;

	/** What a cell poured with nothing to aim at costs. */
	private static final int BLIND_COST = 50;

	static Set<Long> infill(List<int[]> wanted, List<int[]> forced, Holds holds, Holds aims) {
		return infill(wanted, forced, holds, aims, (x, y, z) -> false);
	}

	/**
	 * The cells to pour so that all of {@code wanted} fills. {@code forced}
	 * cells are always poured. Every pattern is tried, with and without its
	 * stepping cells, and the cheapest result wins: each pour costs one, each
	 * stepping pour two more, each blind pour {@link #BLIND_COST} more.
	 */
	static Set<Long> infill(List<int[]> wanted, List<int[]> forced, Holds holds,
			Holds aims, Holds steps) {
		Map<Long, int[]> cells = new HashMap<>();
		for (int[] c : wanted) cells.put(key(c[0], c[1], c[2]), c);

		Set<Long> best = null;
		int bestCost = Integer.MAX_VALUE;
		for (Pattern p : Pattern.values()) {
			// Each of the six patterns runs twice, without and with stepping cells: twelve tries
			// in all.
			for (boolean cont : new boolean[] { false, true }) {
			Set<Long> pour = new HashSet<>();
			for (int[] c : forced) {
				long k = key(c[0], c[1], c[2]);
				// Forced cells outside wanted are dropped.
				if (cells.containsKey(k)) pour.add(k);
			}
			int stepped = 0;
			for (var e : cells.entrySet()) {
				int[] c = e.getValue();
				if (!p.on(c, cells)) continue;
				if (aims.at(c[0], c[1], c[2])) pour.add(e.getKey());
				else if (cont && steps.at(c[0], c[1], c[2])) {
					pour.add(e.getKey());
					stepped++;
				}
			}

			Set<Long> filled = new HashSet<>(pour);
			// Every wanted cell is queued once, so fills from the pattern spread before any extra
			// pour is chosen.
			grow(cells, filled, new ArrayDeque<>(cells.keySet()), holds);

			/*
			 * Pour what is left bottom-up: aimed cells first, then stepping
			 * cells, then blind pours, letting each pour fill what it can.
			 */
			List<int[]> left = new ArrayList<>();
			for (var e : cells.entrySet()) if (!filled.contains(e.getKey())) {
				left.add(e.getValue());
			}
			// Lowest y first, so a poured cell can hold up the ones above it; x then z fix the
			// order whatever the map's iteration order.
			left.sort(Comparator.<int[]>comparingInt(m -> m[1])
					.thenComparingInt(m -> m[0]).thenComparingInt(m -> m[2]));
			int blind = 0;
			// Pass 0 takes aimed cells, pass 1 stepping cells, pass 2 blind ones. A cell filled by
			// an earlier pour's spread is skipped.
			for (int pass = 0; pass < 3; pass++) for (int[] c : left) {
				long k = key(c[0], c[1], c[2]);
				if (filled.contains(k)) continue;
				boolean faced = aims.at(c[0], c[1], c[2]);
				boolean stepping = !faced && steps.at(c[0], c[1], c[2]);
				int needs = faced ? 0 : stepping ? 1 : 2;
				if (needs != pass) continue;
				if (needs == 2) blind++;
				if (stepping) stepped++;

				pour.add(k);
				filled.add(k);
				ArrayDeque<Long> next = new ArrayDeque<>();
				for (long n : around(c)) {
					if (cells.containsKey(n) && !filled.contains(n)) next.add(n);
				}
				grow(cells, filled, next, holds);
			}

			// For example, 10 pours with 2 stepping and 1 blind cost 10 + 4 + 50 = 64. Only a
			// strictly lower cost replaces the best, so on a tie the earlier try stays.
			int cost = pour.size() + stepped * 2 + blind * BLIND_COST;
			if (cost < bestCost) {
				bestCost = cost;
				best = pour;
			}
			}
		}
		return best == null ? Set.of() : best;
	}

	/**
	 * Fills every queued cell that is held up from below and has at least two
	 * filled sides, then queues the cells around it.
	 */
	private static void grow(Map<Long, int[]> cells, Set<Long> filled,
			ArrayDeque<Long> queue, Holds holds) {
		while (!queue.isEmpty()) {
			long k = queue.poll();
			if (filled.contains(k)) continue;
			int[] c = cells.get(k);
			if (c == null) continue;
			boolean held = filled.contains(key(c[0], c[1] - 1, c[2]))
					|| holds.at(c[0], c[1] - 1, c[2]);
			if (!held) continue;
			int beside = 0;
			for (Side s : new Side[] {
				Side.NORTH, Side.SOUTH, Side.WEST, Side.EAST
			}) if (filled.contains(key(c[0] + s.dx, c[1], c[2] + s.dz))) beside++;
			if (beside < 2) continue;

			filled.add(k);
			// Only the sides and the cell above are queued: a fill can complete a neighbour's two
			// sides or hold up the one over it, never the one below.
			for (long n : around(c)) {
				if (cells.containsKey(n) && !filled.contains(n)) queue.add(n);
			}
		}
	}

	private static long[] around(int[] c) {
		return new long[] {
			key(c[0] + 1, c[1], c[2]), key(c[0] - 1, c[1], c[2]),
			key(c[0], c[1], c[2] + 1), key(c[0], c[1], c[2] - 1),
			key(c[0], c[1] + 1, c[2])
		};
	}

	/** What {@link #lavaRefusal} needs to know of the world. */
	interface LavaWorld {
		boolean flammable(int x, int y, int z);
		boolean player(int x, int y, int z);
		boolean water(int x, int y, int z);
		boolean lava(int x, int y, int z);
	}

	enum LavaRefusal { FLAMMABLE, PLAYER, WATER }

	/**
	 * Why lava may not be poured at {@code x,y,z}, or null if it may: a
	 * player within one block, something flammable within two, or water
	 * touching the lava connected to it.
	 */
	static LavaRefusal lavaRefusal(LavaWorld w, int x, int y, int z) {
		// A player anywhere in the 3x3x3 cube around the spot refuses; flammable blocks are looked
		// for in the 5x5x5 cube.
		for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
			for (int dz = -1; dz <= 1; dz++) if (w.player(x + dx, y + dy, z + dz)) {
				return LavaRefusal.PLAYER;
			}
		for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++)
			for (int dz = -2; dz <= 2; dz++) if (w.flammable(x + dx, y + dy, z + dz)) {
				return LavaRefusal.FLAMMABLE;
			}

		ArrayDeque<int[]> queue = new ArrayDeque<>();
		Set<Long> seen = new HashSet<>();
		queue.add(new int[] {
			x, y, z
		});
		seen.add(key(x, y, z));
		// Once more than REGION_CAP cells are seen, the walk stops, and no water found so far
		// means no refusal.
		while (!queue.isEmpty() && seen.size() <= REGION_CAP) {
			int[] c = queue.poll();
			// Water is looked for on all six faces, above included; only the lava walk leaves UP
			// out.
			for (Side s : Side.values()) {
				int nx = c[0] + s.dx, ny = c[1] + s.dy, nz = c[2] + s.dz;
				if (w.water(nx, ny, nz)) return LavaRefusal.WATER;
				// The walk through connected lava never goes up.
				if (s != Side.UP && w.lava(nx, ny, nz) && seen.add(key(nx, ny, nz))) {
					queue.add(new int[] { nx, ny, nz });
				}
			}
		}
		return null;
	}

	/** Learns, by looking again at taken sources, whether each liquid refills. */
	static final class RefillMemory {
		/** How long after a source is taken before it is looked at again. */
		static final int WAIT = 30;
		/** Misses needed before a liquid is learned not to refill. */
		static final int MISSES = 2;

		private record Taken(String liquid, long pos, int at) { }

		private final Map<String, Boolean> learned = new HashMap<>();
		private final Map<String, Integer> misses = new HashMap<>();
		private final List<Taken> watching = new ArrayList<>();
		private int checked;

		/** How many looks have been taken. */
		int checked() {
			return checked;
		}

		/** What is learned, else {@code byDefault}. */
		boolean refills(String liquid, boolean byDefault) {
			Boolean b = learned.get(liquid);
			return b == null ? byDefault : b;
		}

		/**
		 * The same position may be watched more than once, and each entry is looked at on its own.
		 */
		void took(String liquid, long pos, int now) {
			watching.add(new Taken(liquid, pos, now));
		}

		interface Look {
			boolean source(String liquid, long pos);

			/** Whether a miss at this position counts. */
			default boolean fair(String liquid, long pos) {
				return true;
			}
		}

		/**
		 * Looks at every taken source that is due and returns the liquid just
		 * learned not to refill, or null if none was.
		 */
		String check(int now, Look look) {
			// When several liquids are learned in one call, the last one is returned.
			String learnedNo = null;
			Iterator<Taken> it = watching.iterator();
			while (it.hasNext()) {
				Taken t = it.next();
				// Entries younger than WAIT stay for a later call.
				if (now - t.at() < WAIT) continue;
				it.remove();
				checked++;
				// A seen source records yes unless something is learned already, so a learned no
				// is kept. Misses count only while nothing is learned and the look is fair; the
				// second one learns no.
				if (look.source(t.liquid(), t.pos())) {
					learned.putIfAbsent(t.liquid(), true);
				} else if (!learned.containsKey(t.liquid()) && look.fair(t.liquid(), t.pos())
						&& misses.merge(t.liquid(), 1, Integer::sum) >= MISSES) {
					learned.put(t.liquid(), false);
					learnedNo = t.liquid();
				}
			}
			return learnedNo;
		}

		/** Whether a look is still owed at this position. */
		boolean watching(long pos) {
			for (Taken t : watching) if (t.pos() == pos) return true;
			return false;
		}

		/**
		 * The checked count is not reset.
		 */
		void clear() {
			learned.clear();
			misses.clear();
			watching.clear();
		}
	}

	/**
	 * x and z keep 26 bits each and y keeps 12: x and z in -33554432..33554431, y in -2048..2047.
	 * Outside that range coordinates wrap and two cells can share a key.
	 */
	static long key(int x, int y, int z) {
		return ((long) (x & 0x3ffffff) << 38) | ((long) (z & 0x3ffffff) << 12) | (y & 0xfff);
	}

	static int[] unkey(long k) {
		int x = (int) (k >> 38);
		// Shifting left then arithmetic right sign-extends each field: key(1, -1, 2) has low bits
		// 0xfff, read back as y = -1.
		int z = (int) (k << 26 >> 38);
		int y = (int) (k << 52 >> 52);
		return new int[] {
			x, y, z
		};
	}
}
