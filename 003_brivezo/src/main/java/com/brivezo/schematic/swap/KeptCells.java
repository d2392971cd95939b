package com.brivezo.schematic.swap;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Individual cells kept on their original block rather than swapped.
 * <p>
 * Stored position by position and kept apart from {@link BlockSwaps}: a rule
 * applies to every cell carrying the id, while these cells are only these cells.
 * <p>
 * Positions pack 21 bits per axis into one long.
 */
public final class KeptCells {

    /** Nothing kept. */
    public static final KeptCells EMPTY = new KeptCells(Map.of());

    /** Position → the block to keep there. */
    private final Map<Long, BlockStateRef> cells;

    private KeptCells(Map<Long, BlockStateRef> cells) {
        this.cells = cells;
    }

    // === coordinates ===

    private static final int BITS = 21;
    /**
     * 21 bits per axis gives MASK = 2097151, so each coordinate packs in the range 0 to 2097151.
     */
    private static final long MASK = (1L << BITS) - 1;

    public static long key(int x, int y, int z) {
        // x takes bits 42–62, y bits 21–41 and z bits 0–20, so key(1, 2, 3) = (1 << 42) | (2 <<
        // 21) | 3. Bit 63 stays clear, so keys are non-negative and sort by x, then y, then z.
        // Bits above 21 are cut off.
        return ((x & MASK) << (BITS * 2)) | ((y & MASK) << BITS) | (z & MASK);
    }

    public static int x(long key) {
        return (int) ((key >>> (BITS * 2)) & MASK);
    }

    public static int y(long key) {
        return (int) ((key >>> BITS) & MASK);
    }

    public static int z(long key) {
        return (int) (key & MASK);
    }

    // === editing ===

    /** The same set with this cell kept on {@code state}. Negative cells and null states are rejected. */
    public KeptCells with(int x, int y, int z, BlockStateRef state) {
        // A negative coordinate would be masked onto a large positive cell, so it is refused and
        // the same instance comes back unchanged.
        if (x < 0 || y < 0 || z < 0 || state == null) return this;
        // Edits always copy, so an existing KeptCells never changes. The TreeMap keeps keys in x,
        // y, z order, and toSaved writes lines in that order.
        Map<Long, BlockStateRef> next = new java.util.TreeMap<>(cells);
        next.put(key(x, y, z), state);
        return new KeptCells(Collections.unmodifiableMap(next));
    }

    /** The same set without this cell. Removing a cell that was not kept is no change. */
    public KeptCells without(int x, int y, int z) {
        long key = key(x, y, z);
        if (!cells.containsKey(key)) return this;
        Map<Long, BlockStateRef> next = new java.util.TreeMap<>(cells);
        next.remove(key);
        // An empty result returns the shared EMPTY instance.
        return next.isEmpty() ? EMPTY : new KeptCells(Collections.unmodifiableMap(next));
    }

    /** The block kept at this cell, or null when the swap owns it. */
    public BlockStateRef at(int x, int y, int z) {
        // Negative cells are never stored, and masking them would hit an unrelated cell.
        if (x < 0 || y < 0 || z < 0) return null;
        return cells.get(key(x, y, z));
    }

    public boolean has(int x, int y, int z) {
        return at(x, y, z) != null;
    }

    public Map<Long, BlockStateRef> cells() {
        return cells;
    }

    public int size() {
        return cells.size();
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    // === persistence ===

    /** The cells as saved lines: {@code "x,y,z" → "id[properties]"}. */
    public Map<String, String> toSaved() {
        Map<String, String> out = new LinkedHashMap<>();
        cells.forEach((key, state) ->
                out.put(x(key) + "," + y(key) + "," + z(key), spec(state)));
        return out;
    }

    /**
     * The cells out of saved lines. Lines that will not read as a position and
     * a block are dropped.
     */
    public static KeptCells fromSaved(Map<String, String> saved) {
        if (saved == null || saved.isEmpty()) return EMPTY;
        Map<Long, BlockStateRef> out = new java.util.TreeMap<>();
        for (Map.Entry<String, String> line : saved.entrySet()) {
            int[] at = readCell(line.getKey());
            if (at == null || line.getValue() == null || line.getValue().isBlank()) continue;
            BlockStateRef state;
            try {
                state = BlockStateRef.parse(line.getValue());
            } catch (IllegalArgumentException bad) {
                continue;
            }
            // Differently written keys such as "1,2,3" and " 1,2,3" land on one cell. The later
            // entry in the map's iteration order wins.
            out.put(key(at[0], at[1], at[2]), state);
        }
        return out.isEmpty() ? EMPTY : new KeptCells(Collections.unmodifiableMap(out));
    }

    private static int[] readCell(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 3) return null;
        try {
            int[] xyz = new int[3];
            for (int i = 0; i < 3; i++) {
                xyz[i] = Integer.parseInt(parts[i].trim());
                // Values are bounded to the mask so that x(), y() and z() return what was saved.
                if (xyz[i] < 0 || xyz[i] > MASK) return null;
            }
            return xyz;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** How a block appears in a saved line — and how a saved line reads back. */
    public static String spec(BlockStateRef state) {
        return BlockSwaps.spec(state.id(), state.properties());
    }

    @Override
    public boolean equals(Object o) {
        // Map.equals compares contents, so a TreeMap and EMPTY's Map.of are equal when both are
        // empty.
        return o instanceof KeptCells other && cells.equals(other.cells);
    }

    @Override
    public int hashCode() {
        return cells.hashCode();
    }

    @Override
    public String toString() {
        return "KeptCells" + toSaved();
    }
}
