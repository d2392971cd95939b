package com.brivezo.schematic.selection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Undo and redo for a selection set. Changes are observed rather than reported, and a
 * change only becomes an undo step once the selection has stayed the same for SETTLE_MS,
 * so a quick run of changes folds into one step.
 */
public final class SelectionHistory {

    private static final int MAX = 64;
    private static final long SETTLE_MS = 400L;

    /** one region, copied together with its package restriction */
    private record Box(BlockPos cornerA, BlockPos cornerB, Set<MagicSelect.Pos> only) {}

    private record State(List<Box> boxes, int active) {}

    private final Deque<State> past = new ArrayDeque<>();
    private final Deque<State> future = new ArrayDeque<>();

    private State settled;
    private State changing;
    private long changedAt;

    /** records the current selection; a state held for SETTLE_MS becomes an undo step */
    public void observe(SelectionSet set, long now) {
        State now0 = of(set);
        // The first observation only seeds the baseline and creates no undo step.
        if (settled == null) settled = now0;

        if (now0.equals(settled)) {
            changing = null;
        } else if (!now0.equals(changing)) {
            changing = now0;
            changedAt = now;
        } else if (now - changedAt >= SETTLE_MS) {
            settle(now0);
        }
    }

    public boolean undo(SelectionSet set) {
        State now = of(set);
        // A pending change not yet settled is committed first, so undo steps back to the state
        // before it instead of losing it.
        if (settled != null && !now.equals(settled)) settle(now);
        if (past.isEmpty()) return false;

        future.addLast(settled);
        settled = past.removeLast();
        restore(settled, set);
        return true;
    }

    public boolean redo(SelectionSet set) {
        State now = of(set);
        // A pending change not yet settled is committed first, which discards the redo chain.
        if (settled != null && !now.equals(settled)) settle(now);
        if (future.isEmpty()) return false;

        past.addLast(settled);
        settled = future.removeLast();
        restore(settled, set);
        return true;
    }

    private static State of(SelectionSet set) {
        List<Box> boxes = new ArrayList<>();
        for (RegionSelection r : set.regions()) boxes.add(new Box(r.cornerA(), r.cornerB(), r.only()));
        // State equality is record equality, so observations compare by corners, restriction and
        // active index.
        return new State(boxes, set.activeIndex());
    }

    private static void restore(State state, SelectionSet set) {
        set.clear();
        for (Box b : state.boxes) {
            RegionSelection r = new RegionSelection(b.cornerA(), b.cornerB());
            r.setOnly(b.only());
            set.add(r);
        }
        set.setActiveIndex(state.active);
    }

    private void settle(State now) {
        past.addLast(settled);
        // At most MAX (64) undo steps are kept; the oldest is dropped first.
        if (past.size() > MAX) past.removeFirst();
        // Any newly settled change discards the redo chain.
        future.clear();
        settled = now;
        changing = null;
    }
}
