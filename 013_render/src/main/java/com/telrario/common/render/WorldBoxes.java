package com.telrario.common.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Overlay:</b> wireframe axis-aligned boxes.
 *
 * <p>
 * A provider is a supplier a subsystem registers, returning whatever it wants
 * boxed this frame. {@link #provider} contributes boxes, {@link #batch}
 * contributes a whole set behind one version, {@link #glow} contributes glowing
 * boxes, {@link #glowDepth} contributes depth slabs for the glow, and
 * {@link #clear} drops every layer a subsystem contributed.
 */
public final class WorldBoxes {

	/**
	 * One axis-aligned box with a color and a line width.
	 *
	 * @param box
	 *            the box
	 * @param outlineArgb
	 *            the outline color as 0xAARRGGBB
	 * @param width
	 *            the line width
	 * @param fillArgb
	 *            the face tint as 0xAARRGGBB
	 * @param onTop
	 *            true to draw above the block it sits against
	 * @param faces
	 *            the cube sides to paint, as a bitmask (see
	 *            {@link WorldBoxes#ALL_FACES})
	 */
	public record Box(AABB box, int outlineArgb, float width, int fillArgb, boolean onTop, int faces) {

		/** A box with every side painted. */
		public Box(AABB box, int outlineArgb, float width, int fillArgb, boolean onTop) {
			this(box, outlineArgb, width, fillArgb, onTop, ALL_FACES);
		}

		/** A box with every side painted and no on-top lift. */
		public Box(AABB box, int outlineArgb, float width, int fillArgb) {
			this(box, outlineArgb, width, fillArgb, false, ALL_FACES);
		}
	}

	/**
	 * Every side of the cube: 1 down, 2 up, 4 north, 8 south, 16 west, 32 east.
	 */
	public static final int ALL_FACES = 63;

	/**
	 * One set of overlay geometry, rebuilt and shipped together. A missing list is
	 * treated as empty.
	 *
	 * @param version
	 *            changes when the set changes
	 * @param boxes
	 *            the boxes
	 * @param lines
	 *            the polylines
	 * @param occluders
	 *            solid boxes, possibly empty
	 * @param quads
	 *            solid quads drawn into the world, possibly empty
	 */
	public record Batch(long version, List<Box> boxes, List<WorldLines.Line> lines, List<Occluder> occluders,
			List<Quad> quads) {

		/**
		 * Null lists become List.of(), so isEmpty and every reader can walk all four lists without
		 * null checks. A non-null list is stored as given, not copied.
		 */
		public Batch {
			boxes = boxes == null ? List.of() : boxes;
			lines = lines == null ? List.of() : lines;
			occluders = occluders == null ? List.of() : occluders;
			quads = quads == null ? List.of() : quads;
		}

		/** A batch with no quads. */
		public Batch(long version, List<Box> boxes, List<WorldLines.Line> lines, List<Occluder> occluders) {
			this(version, boxes, lines, occluders, List.of());
		}

		/** A batch with no occluders or quads. */
		public Batch(long version, List<Box> boxes, List<WorldLines.Line> lines) {
			this(version, boxes, lines, List.of(), List.of());
		}

		/** Whether the batch draws nothing; occluders alone draw nothing. */
		public boolean isEmpty() {
			return this.boxes.isEmpty() && this.lines.isEmpty() && this.quads.isEmpty();
		}
	}

	/**
	 * One solid four-corner quad drawn into the world as a surface.
	 *
	 * @param a
	 *            first corner
	 * @param b
	 *            second corner
	 * @param c
	 *            third corner
	 * @param d
	 *            fourth corner
	 * @param argb
	 *            the flat color as 0xAARRGGBB
	 * @param onTop
	 *            true to draw above the blocks it sits against
	 */
	public record Quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb, boolean onTop) {
	}

	/**
	 * A solid box that occludes.
	 *
	 * @param box
	 *            the box, in the same space as the rest of the batch
	 * @param faces
	 *            the faces that occlude, as a bitmask (see
	 *            {@link WorldBoxes#ALL_FACES})
	 */
	public record Occluder(AABB box, int faces) {
	}

	/** A face, in the order [A, B, C, D]. */
	interface SideSink {

		void side(Vec3 a, Vec3 b, Vec3 c, Vec3 d);
	}

	/** A bounding edge, from one corner to the other. */
	interface EdgeSink {

		void edge(Vec3 from, Vec3 to);
	}

	/**
	 * One supplier per owner and layer, so a second registration under the same owner replaces the
	 * first. The maps are concurrent, so registration and clear can run while a frame walks them
	 * without ConcurrentModificationException.
	 */
	private static final Map<String, Supplier<? extends Collection<Box>>> PROVIDERS = new ConcurrentHashMap<>();
	private static final Map<String, Supplier<Batch>> BATCHES = new ConcurrentHashMap<>();
	private static final Map<String, Supplier<? extends Collection<Box>>> GLOWS = new ConcurrentHashMap<>();
	private static final Map<String, Supplier<? extends Collection<AABB>>> GLOW_DEPTHS = new ConcurrentHashMap<>();

	private WorldBoxes() {
	}

	/**
	 * Register a source of boxes, last write wins.
	 *
	 * @param owner
	 *            the registering owner
	 * @param boxes
	 *            the supplier consulted for boxes each frame
	 */
	public static void provider(String owner, Supplier<? extends Collection<Box>> boxes) {
		// Wires the stage callbacks before the first supplier is stored; register returns at once
		// after its first call.
		WorldRender.register();
		PROVIDERS.put(owner, boxes);
	}

	/**
	 * Register a source of a whole {@link Batch}, last write wins. Use when the
	 * boxes and the lines keyed to them must come from the same rebuild.
	 *
	 * @param owner
	 *            the registering owner
	 * @param batch
	 *            the supplier consulted for the batch each frame
	 */
	public static void batch(String owner, Supplier<Batch> batch) {
		WorldRender.register();
		BATCHES.put(owner, batch);
	}

	/**
	 * Register a source of glowing boxes, last write wins.
	 *
	 * @param owner
	 *            the registering owner
	 * @param boxes
	 *            the supplier consulted for boxes each frame
	 */
	public static void glow(String owner, Supplier<? extends Collection<Box>> boxes) {
		WorldRender.register();
		GLOWS.put(owner, boxes);
	}

	/**
	 * Register a source of depth slabs for the glow, last write wins.
	 *
	 * @param owner
	 *            the registering owner
	 * @param cores
	 *            the supplier consulted for slabs each frame
	 */
	public static void glowDepth(String owner, Supplier<? extends Collection<AABB>> cores) {
		WorldRender.register();
		GLOW_DEPTHS.put(owner, cores);
	}

	/**
	 * Drop every box layer an owner contributed.
	 *
	 * @param owner
	 *            the owner to remove
	 */
	public static void clear(String owner) {
		// Does not call register. Removing an owner that never registered is a no-op.
		PROVIDERS.remove(owner);
		BATCHES.remove(owner);
		GLOWS.remove(owner);
		GLOW_DEPTHS.remove(owner);
	}

	/** Walk each painted side once, given its four corners in order A, B, C, D. */
	static void forEachSide(AABB a, int faces, SideSink sink) {
		// For min <= max on each axis, every side is wound so (B - A) x (C - B) points out of the
		// box, which is counter-clockwise seen from outside. Keep that order when editing a side.
		double x0 = a.minX, y0 = a.minY, z0 = a.minZ;
		double x1 = a.maxX, y1 = a.maxY, z1 = a.maxZ;
		if ((faces & 1) != 0) // -Y
			sink.side(new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1));
		if ((faces & 2) != 0) // +Y
			sink.side(new Vec3(x0, y1, z0), new Vec3(x0, y1, z1), new Vec3(x1, y1, z1), new Vec3(x1, y1, z0));
		if ((faces & 4) != 0) // -Z
			sink.side(new Vec3(x0, y0, z0), new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y0, z0));
		if ((faces & 8) != 0) // +Z
			sink.side(new Vec3(x0, y0, z1), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1));
		if ((faces & 0x10) != 0) // -X
			sink.side(new Vec3(x0, y0, z0), new Vec3(x0, y0, z1), new Vec3(x0, y1, z1), new Vec3(x0, y1, z0));
		if ((faces & 0x20) != 0) // +X
			sink.side(new Vec3(x1, y0, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x1, y0, z1));
	}

	/**
	 * Walk the bounding edges of the painted faces once each, so a shared edge is a
	 * single line.
	 */
	static void forEachEdge(AABB a, int faces, EdgeSink sink) {
		// Face bits as in ALL_FACES: down -Y, up +Y, north -Z, south +Z, west -X, east +X.
		final int d = 1, u = 2, n = 4;
		final int s = 8, w = 16, e = 32;

		double[] xs = {a.minX, a.maxX};
		double[] ys = {a.minY, a.maxY};
		double[] zs = {a.minZ, a.maxZ};
		// Each (i, j) pair gives one X-, one Y- and one Z-parallel edge, 12 in all. An edge is
		// drawn once when either of its two adjacent faces is painted. Example: faces = 2 (up
		// only) yields the four top edges, and faces = 0 yields none.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				if ((faces & ((i == 0 ? d : u) | (j == 0 ? n : s))) != 0)
					sink.edge(new Vec3(a.minX, ys[i], zs[j]), new Vec3(a.maxX, ys[i], zs[j]));
				if ((faces & ((i == 0 ? w : e) | (j == 0 ? n : s))) != 0)
					sink.edge(new Vec3(xs[i], a.minY, zs[j]), new Vec3(xs[i], a.maxY, zs[j]));
				if ((faces & ((i == 0 ? w : e) | (j == 0 ? d : u))) != 0)
					sink.edge(new Vec3(xs[i], ys[j], a.minZ), new Vec3(xs[i], ys[j], a.maxZ));
			}
		}
	}

	/** Whether any batch is registered. */
	static boolean anyBatch() {
		return !BATCHES.isEmpty();
	}

	/**
	 * Snapshot every batch a supplier returns, filling {@code mutedOut} with each
	 * returned batch's mute state.
	 */
	static Map<String, Batch> batches(Map<String, Boolean> mutedOut) {
		// With nothing registered the result is an immutable empty map and mutedOut is left
		// untouched. Otherwise the result is a fresh HashMap.
		if (BATCHES.isEmpty())
			return Map.of();
		Map<String, Batch> out = new HashMap<>();
		for (Map.Entry<String, Supplier<Batch>> entry : BATCHES.entrySet()) {
			try {
				// Mute is not applied here. Muted batches are still returned, with their state in
				// mutedOut for the caller to act on. A null batch gets neither an entry nor a mute
				// state.
				Batch next = entry.getValue().get();
				if (next == null)
					continue;
				out.put(entry.getKey(), next);
				mutedOut.put(entry.getKey(), WorldRender.muted(entry.getKey()));
			} catch (Throwable t) {
				WorldRender.failed(entry.getKey(), "batch provider", t);
			}
		}
		return out;
	}

	/** Whether any glow box or glow depth source is registered. */
	static boolean anyGlow() {
		return !GLOWS.isEmpty() || !GLOW_DEPTHS.isEmpty();
	}

	/** The glow-depth slabs every unmuted owner supplies, in world space. */
	static List<AABB> glowDepths() {
		if (GLOW_DEPTHS.isEmpty()) {
			return List.of();
		}
		List<AABB> out = new ArrayList<>();
		for (Map.Entry<String, Supplier<? extends Collection<AABB>>> entry : GLOW_DEPTHS.entrySet()) {
			// A muted owner's supplier is not called at all.
			if (WorldRender.muted(entry.getKey())) {
				continue;
			}
			try {
				Collection<AABB> cores = entry.getValue().get();
				if (cores == null) {
					continue;
				}
				// Null slabs are dropped. A collection that throws partway keeps the slabs already
				// added.
				for (AABB core : cores) {
					if (core != null) {
						out.add(core);
					}
				}
			} catch (Throwable t) {
				WorldRender.failed(entry.getKey(), "glow depth provider", t);
			}
		}
		return out;
	}

	/** The boxes every unmuted provider supplies this frame, in world space. */
	static List<Box> visible() {
		return prepareBoxes(PROVIDERS);
	}

	/** The boxes every unmuted glow supplies this frame, in world space. */
	static List<Box> glowing() {
		return prepareBoxes(GLOWS);
	}

	/** Snapshot a map of box suppliers into one cleaned list, for either layer. */
	private static List<Box> prepareBoxes(Map<String, Supplier<? extends Collection<Box>>> providers) {
		if (providers.isEmpty()) {
			return List.of();
		}
		List<Box> out = new ArrayList<>();
		for (Map.Entry<String, Supplier<? extends Collection<Box>>> e : providers.entrySet()) {
			// Muted owners are skipped before their supplier runs.
			if (WorldRender.muted(e.getKey())) {
				continue;
			}
			try {
				Collection<Box> boxes = e.getValue().get();
				if (boxes == null) {
					continue;
				}
				for (Box box : boxes) {
					// Drops null boxes and boxes with no AABB, so drawers can use box() unchecked.
					// A collection that throws partway keeps the boxes already added.
					if (box != null && box.box() != null) {
						out.add(box);
					}
				}
			} catch (Throwable t) {
				// The label is the same for both layers, so an owner whose box and glow suppliers
				// both fail is logged only once.
				WorldRender.failed(e.getKey(), "box provider", t);
			}
		}
		return out;
	}
}
