package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.api.BuildprintPlacements;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.model.BlockStateRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tells registered listeners about blocks placed and broken, builds
 * finished, and progress changes of loaded schematics. Events are queued
 * and handed out on the client tick as read-only maps.
 *
 * A listener is a callback under a name; one that throws is dropped.
 */
public final class BuildEvents {
	private BuildEvents() {
	}

	/**
	 * A concurrent map lets listeners register or unregister from inside a callback without
	 * breaking the dispatch loop.
	 */
	private static final Map<String, Consumer<Map<String, Object>>> LISTENERS = new ConcurrentHashMap<>();
	private static final List<Map<String, Object>> QUEUE = new ArrayList<>();
	private static final Map<Integer, long[]> PROGRESS = new HashMap<>();

	/** Progress is compared once a second. */
	private static final int PROGRESS_EVERY_TICKS = 20;
	private static int ticks;

	/** Listen under a name you will recognise in the logs. Same name, same
	 * slot: reloading a listener must not double every event. */
	public static void listen(String name, Consumer<Map<String, Object>> listener) {
		LISTENERS.put(name, listener);
	}

	public static void unlisten(String name) {
		LISTENERS.remove(name);
	}

	private static boolean listened() {
		return !LISTENERS.isEmpty();
	}

	/** One block went in, placed by {@code by}. */
	public static void placed(Minecraft mc, BlockPos pos, BlockState state, String by) {
		if (!listened() || mc.level == null || state == null) return;
		queue(block("placed", mc, pos, state, by));
	}

	/** One block came out. {@code before} is what was there, unknowable
	 * from after. */
	public static void broken(Minecraft mc, BlockPos pos, BlockState before, String by) {
		// Air before the change means nothing was broken, so no event is queued.
		if (!listened() || mc.level == null || before == null || before.isAir()) return;
		queue(block("broken", mc, pos, before, by));
	}

	/** Reports a break only when the block at {@code pos} is no longer the
	 * block that was there. */
	public static void brokenIfGone(Minecraft mc, BlockPos pos, BlockState before, String by) {
		if (!listened() || mc.level == null || before == null || before.isAir()) return;
		// Only the block is compared, not its state, so a property change at the same spot is not
		// a break.
		if (mc.level.getBlockState(pos).getBlock() != before.getBlock()) broken(mc, pos, before, by);
	}

	public static void finished(LoadedSchematic loaded) {
		if (!listened()) return;
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("type", "finished");
		event.put("build", loaded.id());
		event.put("name", loaded.displayName());
		queue(event);
	}


	private static Map<String, Object> block(String type, Minecraft mc, BlockPos pos, BlockState state, String by) {
		String dim = mc.level.dimension().identifier().toString();
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("type", type);
		event.put("by", by);
		event.put("dimension", dim);
		event.put("pos", new int[]{pos.getX(), pos.getY(), pos.getZ()});
		event.put("block", spec(state));
		// Which build this belongs to, if any. Listeners watching the world for their
		// own purposes shouldn't have to re-derive that.
		event.put("build", BuildprintPlacements.placementAt(dim, pos.getX(), pos.getY(), pos.getZ()));
		return event;
	}

	/** As a block state string: bare when there is nothing to say beyond
	 * the id, properties sorted by name otherwise. */
	private static String spec(BlockState state) {
		BlockStateRef ref = WorldBlockStateReader.toRef(state);
		if (ref.properties().isEmpty()) return ref.id();
		var out = new StringBuilder(ref.id()).append('[');
		boolean first = true;
		// Properties are sorted by name, so the same state always gives the same string, e.g.
		// `minecraft:oak_stairs[facing=east,half=bottom]`.
		for (var entry : new TreeMap<>(ref.properties()).entrySet()) {
			if (!first) out.append(',');
			out.append(entry.getKey()).append('=').append(entry.getValue());
			first = false;
		}
		return out.append(']').toString();
	}

	private static void queue(Map<String, Object> event) {
		QUEUE.add(event);
	}

	public static void tick() {
		// With nobody listening, queued events and progress baselines are dropped. A later
		// listener starts fresh and gets no stale events.
		if (!listened()) {
			QUEUE.clear();
			PROGRESS.clear();
			return;
		}
		// Progress is sampled before the flush, so its events go out on the same tick.
		if (++ticks % PROGRESS_EVERY_TICKS == 0) sendProgress();
		if (QUEUE.isEmpty()) return;

		// The queue is copied and cleared before dispatch. Events a listener causes while being
		// told land in the fresh queue and go out next tick.
		List<Map<String, Object>> batch = new ArrayList<>(QUEUE);
		QUEUE.clear();
		for (Map<String, Object> event : batch) sendEvent(event);
	}

	private static void sendProgress() {
		Set<Integer> live = new HashSet<>();
		for (LoadedSchematic loaded : SchematicManager.snapshot()) {
			live.add(loaded.id());
			long[] counts = BuildprintPlacements.counts(loaded.id());
			if (counts == null) continue;

			// Only changes are sent; the first sighting is the baseline.
			long[] before = PROGRESS.put(loaded.id(), counts);
			if (before == null || Arrays.equals(before, counts)) continue;

			Map<String, Object> event = new LinkedHashMap<>();
			event.put("type", "progress");
			event.put("build", loaded.id());
			event.put("completion", BuildprintPlacements.completion(loaded.id()));
			// A copy is sent, so a listener cannot alter the stored baseline.
			event.put("counts", counts.clone());
			QUEUE.add(event);
		}
		// Unloaded builds lose their baseline, so a later build with the same id starts fresh.
		PROGRESS.keySet().retainAll(live);
	}

	private static void sendEvent(Map<String, Object> event) {
		// Listeners get a read-only view of the map.
		Map<String, Object> frozen = Collections.unmodifiableMap(event);
		for (Map.Entry<String, Consumer<Map<String, Object>>> listener : LISTENERS.entrySet()) {
			try {
				listener.getValue().accept(frozen);
			} catch (RuntimeException t) {
				// Drop the listener that threw, unless it has already been
				// replaced under the same name; the game keeps going.
				LISTENERS.remove(listener.getKey(), listener.getValue());
				Buildprint.LOGGER.warn("BuildPrint stopped telling {} about builds: its listener threw", listener.getKey(), t);
			}
		}
	}


}
