package com.brivezo.schematic.selection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-dimension selection slots.
 *
 * <p>Each dimension keeps its own {@link SelectionSet} and {@link SelectionHistory}, so a
 * selection made in one cannot act on another. A {@code null} dimension means "no world" and
 * gets a slot of its own.
 */
public final class DimensionSelections {

    /** The pair living in one dimension (or the unbound {@code null} dimension). */
    public record Slot(SelectionSet set, SelectionHistory history) {}

    /** "No world" — a stable key for the {@code null} dimension. */
    private static final Object NO_WORLD = new Object();

    private final Map<Object, Slot> slots = new ConcurrentHashMap<>();

    /** The slot of a dimension, created on first use. */
    public Slot in(Object dimension) {
        // ConcurrentHashMap rejects null keys, so the null dimension is stored under a sentinel.
        Object key = dimension != null ? dimension : NO_WORLD;
        // Atomic on a ConcurrentHashMap, so concurrent first calls for one dimension get the same
        // slot.
        return slots.computeIfAbsent(key, d -> new Slot(new SelectionSet(), new SelectionHistory()));
    }

    /** Drop every dimension's slot. */
    public void clear() { slots.clear(); }
}
