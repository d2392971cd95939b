package com.telrario.common.gizmo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

/**
 * The state behind point-by-point path tools: the waypoints and the lines drawn between them.
 *
 * <p>Points may be shared by several lines, so one shape can branch where paths meet.
 *
 * <p>It edits geometry only, with its own undo and redo history.
 */
public final class PointPath {

    /** Horizontal reach within which an aimed spot grabs a point or a stretch of line. */
    public static final double GRAB = 1.25;

    /** How many undo states are kept. */
    private static final int HISTORY = 64;

    /**
     * A waypoint.
     * <p>
     * {@code at} is its position; {@code free} marks a point lifted off the ground by a move drag
     * rather than laid on the surface.
     */
    public record Point(Vec3 at, boolean free) {
    }

    /**
     * Ground beneath a horizontal grab, keyed by cell; {@code null} where there is none.
     */
    @FunctionalInterface
    public interface Ground {
        Vec3 at(int x, int z);
    }

    /**
     * Where a new point lands inside the line it splits: after the point at index {@code after}.
     */
    public record Insert(int branch, int after) {
    }

    /**
     * Everything undo has to restore: the points and how lines group them.
     */
    private record State(List<Point> points, List<List<Integer>> branches) {
    }

    /**
     * Lines refer to points by index into this list, so removing a point must shift every higher
     * index in every line.
     */
    private final List<Point> points = new ArrayList<>();

    /**
     * One branch gives a single line. Later branches may share points with earlier ones.
     */
    private final List<List<Integer>> branches = new ArrayList<>();

    /**
     * The most recent checkpoint is at the head. It is capped at HISTORY entries and trimmed from
     * the tail.
     */
    private final ArrayDeque<State> back = new ArrayDeque<>();
    /**
     * This is cleared by every new checkpoint, so redo only follows undo.
     */
    private final ArrayDeque<State> forward = new ArrayDeque<>();

    private int maxPoints = 128;
    private boolean endsOnly;

    /**
     * Bit mask of the axes the gizmo offers; bit {@code 2} is the vertical lift.
     */
    private int axes = 7;

    /**
     * Whether new points may branch from the selected point instead of continuing the first line.
     */
    private boolean branching = true;

    /**
     * The selected point, which the move handles act on.
     */
    private int selected = -1;

    /**
     * Last frame's hovered point, for highlight and removal.
     */
    private int hover = -1;

    /**
     * The point a held press drags.
     */
    private int held = -1;

    /**
     * Where a new point would land, so preview shows the real branch.
     */
    private Insert insert;

    /**
     * The handle under the pointer that pressing grabs instead of placing a point.
     */
    private Handle hoverHandle;

    /**
     * The in-progress gizmo drag.
     */
    private MoveDrag.Grab grab;

    /**
     * The grabbed point captured when the drag started.
     */
    private Point grabStart;

    /**
     * Saved by update so that press can start a gizmo drag with this frame's ray.
     */
    private Ray lastRay;

    /**
     * The current press pushed an undo checkpoint.
     */
    private boolean pressed;

    /**
     * Bumped on every geometry change so previews know to rebuild.
     */
    private long version;

    /**
     * Configure from the item's point budget and tool settings, with branching allowed.
     *
     * @param axes bit mask of the axes the gizmo offers
     */
    public PointPath configure(int maxPoints, boolean endsOnly, int axes) {
        // Branching is on by default.
        return configure(maxPoints, endsOnly, axes, true);
    }

    /**
     * Configure from the item's point budget and tool settings.
     * <p>
     * Endpoint tools keep one line; once it has two points, further presses move its far end
     * rather than adding more.
     *
     * @param axes bit mask of the axes the gizmo offers
     */
    public PointPath configure(int maxPoints, boolean endsOnly, int axes, boolean branching) {
        this.branching = branching;
        // At least one point, so the first placement always fits.
        this.maxPoints = Math.max(1, maxPoints);
        this.endsOnly = endsOnly;
        // Only an axis change bumps the version, because only the axes change the gizmo's shape.
        if (this.axes != axes) {
            this.axes = axes;
            version++; // the gizmo's axes changed
        }
        return this;
    }

    public List<Point> points() {
        // An unmodifiable copy, so callers cannot edit the points.
        return List.copyOf(points);
    }

    /**
     * Just the positions, in point order.
     */
    public List<Vec3> positions() {
        List<Vec3> out = new ArrayList<>(points.size());
        for (Point p : points) out.add(p.at());
        return out;
    }

    /**
     * The lines, each as the point indices it runs through in drawn order.
     */
    public List<List<Integer>> branches() {
        List<List<Integer>> out = new ArrayList<>(branches.size());
        for (List<Integer> b : branches) out.add(List.copyOf(b));
        return out;
    }

    /**
     * The points a line runs through, in drawn order.
     */
    public List<Point> branch(int b) {
        List<Point> out = new ArrayList<>();
        // An out-of-range line index throws.
        for (int i : branches.get(b)) out.add(points.get(i));
        return out;
    }

    /**
     * Whether several lines use {@code i}: a junction where they meet.
     */
    public boolean junction(int i) {
        int lines = 0;
        // A line counts once, even if it passes through the point twice.
        for (List<Integer> b : branches) if (b.contains(i)) lines++;
        return lines > 1;
    }

    public int size() {
        return points.size();
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public long version() {
        return version;
    }

    public int selected() {
        return selected;
    }

    /**
     * The held point, else the hovered one, or -1.
     */
    public int hovered() {
        return held >= 0 ? held : hover;
    }

    /**
     * The handle under the pointer, or one being dragged, or {@code null}.
     */
    public Handle hoveredHandle() {
        return grab != null ? grab.handle() : hoverHandle;
    }

    /**
     * Where a new point would be inserted inside a line, or {@code null} if it would not split one.
     */
    public Insert insert() {
        return insert;
    }

    public boolean dragging() {
        return held >= 0 || grab != null;
    }

    public int axes() {
        return axes;
    }

    /**
     * The budget is spent: no more points until one is deleted, but existing ones still move.
     */
    public boolean full() {
        // Endpoint tools are never full; past two points they move the far end rather than add
        // points.
        return !endsOnly && points.size() >= maxPoints;
    }

    /**
     * The point the next placed point extends from, or -1 to begin. Endpoint tools use the first
     * point, non-branching tools the end of the first line; otherwise the selected point, or the
     * end of the last line when none is selected.
     */
    public int from() {
        if (points.isEmpty()) return -1;
        // Assumes a first line exists whenever there are points.
        if (endsOnly) return branches.get(0).get(0);
        // Single-path shapes always continue their line.
        if (!branching) return branches.get(0).get(branches.get(0).size() - 1);
        // A missing or out-of-range selection falls back to the last point of the most recent
        // line.
        if (selected < 0 || selected >= points.size()) return branches.get(branches.size() - 1).get(branches.get(branches.size() - 1).size() - 1);
        return selected;
    }

    /**
     * Whether the next point continues an existing line rather than starting a new branch.
     */
    public boolean extending() {
        int start = from();
        // The first point, and any point of an endpoint tool, always continues a line.
        return start < 0 || endsOnly || lineEndingAt(start) >= 0;
    }

    /**
     * The line the next point extends, or -1.
     */
    public int extendingLine() {
        int f = from();
        return f < 0 ? -1 : lineEndingAt(f);
    }

    /**
     * Move handles for the selected point, built for a camera at {@code eye}; empty with no
     * selection.
     */
    public List<Handle> gizmo(Vec3 eye) {
        // The bounds check covers a selection left stale by undo or removal.
        if (selected < 0 || selected >= points.size()) return List.of();
        // Stay built around the point as it was when grabbed, so handles don't slide mid-drag.
        Vec3 at = grab != null ? grabStart.at() : points.get(selected).at();
        return Handles.translate(at, eye, axes, false);
    }

    /**
     * Update hover and any held-point drag.
     * <p>
     * A point under the ray outranks the move handles.
     *
     * @param ray the view ray, or {@code null}
     * @param aimed the spot a press would lay a point on, or {@code null} if there is none
     * @param ground ground heights under horizontal grabs, or {@code null}
     */
    public void update(Ray ray, Vec3 aimed, Ground ground) {
        // This is saved before any early return, so press always sees this frame's ray.
        lastRay = ray;
        // Hover, insert and handle are recomputed from scratch each frame, so nothing stale
        // survives a return below.
        hover = -1;
        insert = null;
        hoverHandle = null;

        // A move drag owns the selected point, translating it by whole blocks from where it was
        // grabbed.
        if (grab != null && selected >= 0 && selected < points.size()) {
            int[] d = MoveDrag.blocks(grab, ray);
            // Mask value 2 is the lift bit. Without it, any vertical drag is discarded.
            if ((axes & 2) == 0) d[1] = 0; // no lift offered: X/Z only
            Vec3 s = grabStart.at();
            // Whole blocks are added to the grab-time position, so a fractional position keeps its
            // fraction. For example, 10.5 plus 3 gives 13.5.
            double x = s.x + d[0];
            double z = s.z + d[2];
            // A lifted or already free point flies; a ground point moved horizontally follows the
            // ground when there is some.
            Point p;
            if (d[1] != 0 || grabStart.free()) {
                p = new Point(new Vec3(x, s.y + d[1], z), true);
            } else {
                // floor, not an int cast, so negative coordinates land in the right cell. For
                // example, -0.5 maps to cell -1, not 0.
                Vec3 g = ground == null ? null : ground.at((int) Math.floor(x), (int) Math.floor(z));
                // With ground, the point snaps onto it. Without ground, it keeps its grab-time
                // height.
                p = new Point(g != null ? g : new Vec3(x, s.y, z), false);
            }
            // Returns so that hover and handles are not picked while a drag is in progress.
            pushPoint(selected, p);
            return;
        }

        if (held >= 0 && held < points.size()) {
            // A held point follows the aimed spot.
            if (aimed != null) pushPoint(held, new Point(aimed, false));
            return;
        }

        if (points.isEmpty()) return;

        // The nearest point along the ray takes the hover; only without one are the handles tried.
        if (ray != null) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                Vec3 at = points.get(i).at();
                // Pick radius grows with the point's handle size, at least half a block.
                double reach = Math.max(0.5, Handles.size(at, ray.origin()) * 1.2);
                double along = ray.along(at);
                // Points behind the camera are skipped. The smallest along wins, so the point
                // nearest the camera takes the hover.
                if (along > 0 && ray.distanceSqr(at) <= reach * reach && along < best) {
                    best = along;
                    hover = i;
                }
            }
            if (hover >= 0) return;
            // The gizmo is built with the ray origin as the eye, matching the one drawn for this
            // view.
            hoverHandle = Handles.pick(gizmo(ray.origin()), ray);
            if (hoverHandle != null) return;
        }

        if (aimed == null) return;

        // Only horizontal distance counts, so height differences never block a grab. Because of
        // <=, a later point wins an exact tie.
        double best = GRAB;
        for (int i = 0; i < points.size(); i++) {
            Vec3 at = points.get(i).at();
            double dist = Math.hypot(at.x - aimed.x, at.z - aimed.z);
            if (dist <= best) {
                best = dist;
                hover = i;
            }
        }
        // Endpoint tools never split a line, so they get no insert.
        if (hover < 0 && !endsOnly) insert = nearestStretch(aimed);
    }

    /**
     * Grab a handle or the hovered point (checkpointing undo), or place a new one.
     *
     * @return true if it did anything
     */
    public boolean press(Vec3 aimed) {
        // hoverHandle is set only when gizmo() returned handles, which needs a valid selection, so
        // selected indexes a point here.
        if (hoverHandle != null && lastRay != null) {
            // Checkpoint as the drag begins, so the whole drag undoes at once.
            remember();
            grab = MoveDrag.begin(hoverHandle, lastRay);
            // The drag measures from this snapshot, not from the point as it moves.
            grabStart = points.get(selected);
            return true;
        }
        if (hover >= 0) {
            remember();
            // One press both selects the point and holds it for dragging.
            selected = held = hover;
            return true;
        }
        if (aimed == null) return false;
        // A new point is laid on the aimed surface, not free.
        Point p = new Point(aimed, false);

        // Insert into the stretch the preview marks.
        if (insert != null && points.size() < maxPoints) {
            remember();
            points.add(p);
            int n = points.size() - 1;
            // The new point goes at the end of the list, and its index is spliced into the line.
            // For example, with after = 1, line [0, 1, 2] becomes [0, 1, n, 2].
            branches.get(insert.branch()).add(insert.after() + 1, n);
            held = n;
            selected = n;
        } else if (endsOnly && points.size() >= 2) {
            // An endpoint tool's later presses move the far end of its one line.
            remember();
            int far = branches.get(0).get(branches.get(0).size() - 1);
            // Replaces the far end in place, so an endpoint tool keeps its index and stays at two
            // points.
            points.set(far, p);
            held = far;
            selected = far;
        } else {
            if (full()) return false; // budget spent: stay put until a point is deleted
            remember();
            int f = from();
            points.add(p);
            int n = points.size() - 1;
            if (f < 0) {
                branches.add(new ArrayList<>(List.of(n)));
            } else {
                // Grow the line ending at the start point; otherwise begin a new branch there.
                int line = endsOnly ? 0 : lineEndingAt(f);
                // Otherwise a new line starts at f, sharing it, which makes f a junction.
                if (line >= 0) branches.get(line).add(n);
                else branches.add(new ArrayList<>(List.of(f, n)));
            }
            held = n;
            selected = n;
        }
        // The grab and hold paths return earlier without a bump, because no geometry changed yet.
        version++;
        return true;
    }

    /**
     * Let go of any held point or gizmo drag.
     */
    public void release() {
        held = -1;
        grab = null;
        grabStart = null;
        // A press that changed nothing drops its own checkpoint, so idle selections don't push
        // out older undo states.
        if (pressed && !back.isEmpty() && back.peek().equals(state())) back.pop();
        pressed = false;
    }

    /**
     * Remove the point under the pointer.
     *
     * @return true if a point was removed
     */
    public boolean remove() {
        // Refused mid-drag, because shifting indices would move the held or selected point out
        // from under the drag.
        if (dragging() || hover < 0 || hover >= points.size()) return false;
        remember();
        // Removal is not a press, so a later release must not treat this checkpoint as its own.
        pressed = false;
        int k = hover;
        points.remove(k);
        for (List<Integer> b : branches) {
            // Removes every occurrence of k in the line.
            b.removeIf(i -> i == k);
            // For example, removing point 2 turns line [1, 2, 3, 4] into [1, 3, 4], which then
            // becomes [1, 2, 3].
            b.replaceAll(i -> i > k ? i - 1 : i);
        }
        // Drop emptied lines, and single-point lines whose point still lies on another line.
        branches.removeIf(List::isEmpty);
        // This runs after empty lines are gone. It only drops a lone point that a longer line
        // still covers.
        branches.removeIf(b -> b.size() == 1 && onOtherLine(b));
        if (selected == k) selected = -1;
        else if (selected > k) selected--;
        hover = -1;
        // No points means no lines, so the next placement starts fresh.
        if (points.isEmpty()) branches.clear();
        version++;
        return true;
    }

    /**
     * Undo the last edit; a held drag must finish first.
     */
    public boolean undo() {
        if (back.isEmpty() || dragging()) return false;
        // The current state goes to redo before the checkpoint replaces it.
        forward.push(state());
        restore(back.pop());
        return true;
    }

    /**
     * Redo what undo undid; a held drag must finish first.
     */
    public boolean redo() {
        if (forward.isEmpty() || dragging()) return false;
        back.push(state());
        restore(forward.pop());
        return true;
    }

    public boolean canRedo() {
        return !forward.isEmpty();
    }

    /**
     * Drop the redo states.
     */
    public void forgetRedo() {
        forward.clear();
    }

    /**
     * Clear everything, including the undo and redo history.
     */
    public void clear() {
        points.clear();
        branches.clear();
        back.clear();
        forward.clear();
        held = -1;
        hover = -1;
        selected = -1;
        insert = null;
        hoverHandle = null;
        grab = null;
        grabStart = null;
        pressed = false;
        version++;
    }

    /**
     * The line whose last point is {@code i}, most recent first, or -1 with none ending there.
     */
    private int lineEndingAt(int i) {
        for (int b = branches.size() - 1; b >= 0; b--) {
            // Assumes no line is empty. Removal drops emptied lines.
            if (branches.get(b).get(branches.get(b).size() - 1) == i) return b;
        }
        return -1;
    }

    /**
     * Whether a line's first point also belongs to another line of more than one point.
     */
    private boolean onOtherLine(List<Integer> line) {
        int i = line.get(0);
        for (List<Integer> b : branches) if (b != line && b.size() > 1 && b.contains(i)) return true;
        return false;
    }

    /**
     * The stretch of any line nearest the aimed spot within grab range, or {@code null}.
     */
    private Insert nearestStretch(Vec3 aimed) {
        Insert best = null;
        // Only stretches within GRAB qualify. Because of <=, a later line wins a tie.
        double bestDist = GRAB;
        for (int b = 0; b < branches.size(); b++) {
            List<Vec3> at = new ArrayList<>();
            for (int i : branches.get(b)) at.add(points.get(i).at());
            Spline.Near near = Spline.nearest(at, aimed.x, aimed.z, GRAB);
            if (near != null && near.distance() <= bestDist) {
                bestDist = near.distance();
                best = new Insert(b, near.stretch());
            }
        }
        return best;
    }

    /**
     * Set {@code points.get(i)}, bumping the version only on a real change, so repeated
     * unchanged drag updates don't rebuild the preview.
     */
    private void pushPoint(int i, Point next) {
        // Records compare component by component, so an unchanged position is not written and the
        // version is not bumped.
        if (Objects.equals(points.get(i), next)) return;
        points.set(i, next);
        version++;
    }

    private State state() {
        List<List<Integer>> lines = new ArrayList<>();
        // Each line is copied, so later edits to the live lines cannot alter the snapshot.
        for (List<Integer> line : branches) lines.add(List.copyOf(line));
        return new State(List.copyOf(points), lines);
    }

    private void restore(State snap) {
        points.clear();
        points.addAll(snap.points());
        branches.clear();
        for (List<Integer> line : snap.branches()) branches.add(new ArrayList<>(line));
        // The selection is clamped to the restored points. An empty restore leaves it at -1. Hover
        // and insert are cleared because indices may now mean other points.
        if (selected >= points.size()) selected = points.size() - 1;
        hover = -1;
        insert = null;
        version++;
    }

    private void remember() {
        // Keep at most HISTORY undo states, dropping the oldest.
        back.push(state());
        while (back.size() > HISTORY) back.removeLast();
        // Any new edit invalidates redo.
        forward.clear();
        // Tells release that this press pushed the head checkpoint.
        pressed = true;
    }
}
