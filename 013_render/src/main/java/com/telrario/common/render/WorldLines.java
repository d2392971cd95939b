package com.telrario.common.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * <b>Overlay:</b> polylines that outlive a frame.
 *
 * <p>
 * A line holds until a call changes or removes it. The store is concurrent
 * throughout. Drop every line a subsystem contributed with
 * {@link #clear(String)}.
 */
public final class WorldLines {

	/**
	 * A polyline: the points are joined in order, and when closed the last joins
	 * the first.
	 *
	 * @param points
	 *            the vertices in order
	 * @param closed
	 *            whether the last point joins the first
	 * @param argb
	 *            the color as 0xAARRGGBB
	 * @param width
	 *            the line width
	 * @param onTop
	 *            true to draw above the block it sits against
	 */
	public record Line(List<Vec3> points, boolean closed, int argb, float width, boolean onTop) {

		/** A line drawn into the world like any block surface, not above it. */
		public Line(List<Vec3> points, boolean closed, int argb, float width) {
			this(points, closed, argb, width, false);
		}
	}

	/** Visits the segments of a line, in the order the line walks. */
	@FunctionalInterface
	interface Segment {

		void accept(Vec3 from, Vec3 to);
	}

	private static final Map<String, Map<String, Line>> LINES = new ConcurrentHashMap<>();

	private WorldLines() {
	}

	/**
	 * Set or replace a named line for an owner.
	 *
	 * @param owner
	 *            the registering owner
	 * @param id
	 *            the line id to set
	 * @param points
	 *            the vertices in order
	 * @param closed
	 *            whether the last point joins the first
	 * @param argb
	 *            the color as 0xAARRGGBB
	 * @param width
	 *            the line width
	 */
	public static void set(String owner, String id, List<Vec3> points, boolean closed, int argb, float width) {
		set(owner, id, points, closed, argb, width, false);
	}

	/**
	 * {@link #set(String, String, List, boolean, int, float)}, with the depth
	 * decision spelled out.
	 *
	 * @param onTop
	 *            true to draw above the block, not into it
	 */
	public static void set(String owner, String id, List<Vec3> points, boolean closed, int argb, float width,
			boolean onTop) {
		WorldRender.register();
		// List.copyOf snapshots the points, so later edits to the caller's list do not reach the
		// line. It throws NullPointerException on a null list or a null point.
		Line line = new Line(List.copyOf(points), closed, argb, width, onTop);
		// One concurrent map per owner, created on first use. Setting an id again replaces its
		// line.
		LINES.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(id, line);
	}

	/**
	 * Clear one previously-set line for an owner.
	 *
	 * @param owner
	 *            the registering owner
	 * @param id
	 *            the line id to clear
	 */
	public static void clear(String owner, String id) {
		Map<String, Line> lines = LINES.get(owner);
		if (lines != null) {
			// The owner's map stays, possibly empty, after its last id goes. That is why any and
			// visible test for emptiness rather than presence.
			lines.remove(id);
		}
	}

	/**
	 * Drop every line an owner contributed.
	 *
	 * @param owner
	 *            the owner to remove
	 */
	public static void clear(String owner) {
		LINES.remove(owner);
	}

	/** Whether any owner has a line set. */
	static boolean any() {
		for (Map<String, Line> byId : LINES.values()) {
			if (!byId.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every segment of the given line, closing it when asked and it has more than
	 * two points. A line with less than two points yields nothing.
	 */
	static void forEachSegment(Line line, Segment segment) {
		List<Vec3> pts = line.points();
		int n = pts.size();
		if (n < 2) {
			return;
		}
		// n points give n - 1 segments, plus the closing one. Example: 4 closed points give 4
		// segments.
		for (int i = 0; i + 1 < n; i++) {
			segment.accept(pts.get(i), pts.get(i + 1));
		}
		// With only two points, closing would retrace the single segment, so it is skipped.
		if (line.closed() && n > 2) {
			segment.accept(pts.get(n - 1), pts.get(0));
		}
	}

	/** Every line every unmuted owner has set, in world space. */
	static List<Line> visible() {
		List<Line> out = new ArrayList<>();
		for (Map.Entry<String, Map<String, Line>> entry : LINES.entrySet()) {
			// The emptiness test comes first, so an empty owner's mute predicate is not run.
			if (!entry.getValue().isEmpty() && !WorldRender.muted(entry.getKey())) {
				out.addAll(entry.getValue().values());
			}
		}
		return out;
	}
}
