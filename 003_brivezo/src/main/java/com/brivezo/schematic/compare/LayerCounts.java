package com.brivezo.schematic.compare;

import com.brivezo.Buildprint;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

// a build's required materials and cell counts per layer, along each axis
final class LayerCounts {
	private final Axis[] axes;   // indexed by SliceAxis ordinal

	// one axis, in layer order
	// required holds the item count per block id; requiredTotal counts the
	// required cells of each layer
	record Axis(Map<String, Integer>[] required, long[] requiredTotal) {
		/**
		 * The number of layers along this axis, equal to the build's size on it.
		 */
		int size() {
			return requiredTotal.length;
		}
	}

	private LayerCounts(Axis[] axes) {
		this.axes = axes;
	}

	Axis axis(SliceAxis axis) {
		return axes[axis.ordinal()];
	}

	// layer counting walks every cell, so it can run on a low-priority daemon thread
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "buildprint-layer-counts");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});
	/**
	 * Weak keys let a count go once its schematic is unreachable. The synchronized wrapper makes
	 * putIfAbsent atomic, so concurrent callers share one future.
	 */
	private static final Map<Schematic, FutureTask<LayerCounts>> CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());

	// starts counting in the background. idempotent and safe to call often
	static void prepare(Schematic schematic) {
		task(schematic, true);
	}

	// runs the count on the calling thread if the worker has not started it yet
	static LayerCounts of(Schematic schematic) {
		FutureTask<LayerCounts> task = task(schematic, false);
		// FutureTask.run does nothing once the task has started or finished. So this either counts
		// here or falls through to get(), which waits for the worker.
		task.run();
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Keeps the interrupt flag set and counts directly instead of waiting; the cached
			// future is left as it is.
			return count(schematic);
		} catch (ExecutionException e) {
			throw new IllegalStateException("Counting a build's layers failed", e.getCause());
		}
	}

	// one count per build; both callers share the same future, and only prepare()
	// queues it on the worker
	private static FutureTask<LayerCounts> task(Schematic schematic, boolean queue) {
		FutureTask<LayerCounts> fresh = new FutureTask<>(() -> count(schematic));
		FutureTask<LayerCounts> existing = CACHE.putIfAbsent(schematic, fresh);
		if (existing != null) {
			return existing;
		}
		if (queue) {
			try {
				WORKER.execute(fresh);
			} catch (RuntimeException e) {
				// the FutureTask's run stays reachable in the cache, so a later
				// of() counts the build on the calling thread instead of dying here
				Buildprint.LOGGER.debug("Layer counts not queued; counted when first asked for", e);
			}
		}
		return fresh;
	}

	static LayerCounts count(Schematic schematic) {
		int w = schematic.width();
		int h = schematic.height();
		int l = schematic.length();
		int[] dims = {w, h, l};
		@SuppressWarnings("unchecked")
		Map<String, Integer>[][] required = new Map[3][];
		long[][] totals = new long[3][];
		for (int a = 0; a < 3; a++) {
			required[a] = new Map[dims[a]];
			for (int i = 0; i < dims[a]; i++) required[a][i] = new HashMap<>();
			totals[a] = new long[dims[a]];
		}
		final int SEC = 16;
		schematic.blocks().forEachSection((sx, sy, sz, sec) -> {
			if (sec.isEmpty()) return;
			int[] origin = {sx << 4, sy << 4, sz << 4};
			List<BlockStateRef> palette = sec.paletteView();
			// Each axis has 16 layer slots per palette entry. Entry p's count in local layer k
			// sits at p * 16 + k, so entry 2, layer 5 is slot 37.
			int[][] pal = new int[3][palette.size() * SEC];
			sec.forEachNonAirIndex((idx, p) -> {
				// Index bits hold x in 0-3, z in 4-7 and y in 8-11, so index 291 (0x123) is x 3, z
				// 2, y 1.
				int lx = idx & 15;
				int ly = (idx >> 8) & 15;
				int lz = (idx >> 4) & 15;
				if (origin[0] + lx >= w || origin[1] + ly >= h || origin[2] + lz >= l) return; // outside the declared size
				pal[0][p * SEC + lx]++;
				pal[1][p * SEC + ly]++;
				pal[2][p * SEC + lz]++;
			});
			for (int p = 0; p < palette.size(); p++) {
				BlockStateRef ref = palette.get(p);
				// Air and flowing liquid count neither as items nor as required cells.
				if (ref.isAir() || LiquidCells.flowing(ref)) continue;
				String id = ref.id();
				int per = ItemsPerCell.of(ref);
				for (int a = 0; a < 3; a++) {
					for (int layer = 0; layer < SEC; layer++) {
						int n = pal[a][p * SEC + layer];
						if (n == 0) continue;
						// Stays inside the layer arrays because cells past the declared size were
						// dropped above.
						int c = origin[a] + layer;
						// A block with no item (per is 0) still counts in the layer total.
						if (per > 0) required[a][c].merge(id, n * per, Integer::sum);
						totals[a][c] += n;
					}
				}
			}
		});
		Axis[] axes = new Axis[3];
		for (int a = 0; a < 3; a++) axes[a] = new Axis(required[a], totals[a]);
		return new LayerCounts(axes);
	}
}
