package com.brivezo.schematic.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A 16x16x16 section of blocks stored as a palette plus a bit-packed index
 * array. No game types.
 *
 * <p>Beyond the palette, the section maintains three cached summaries so
 * non-air iteration and state counting are O(non-air) instead of O(4096): a
 * non-air cell bitmask, a per-palette-entry cell count, and a running non-air
 * total — all exact and incremental, only touched on {@link #set}.
 */
public final class PalettedSection {

    public static final int SIZE = 16;
    public static final int VOLUME = SIZE * SIZE * SIZE; // 4096

    @FunctionalInterface
    public interface IndexConsumer {
        void accept(int index, int paletteIndex);
    }

    /** Receives a non-air cell's coordinates and state. */
    @FunctionalInterface
    public interface CellConsumer {
        void accept(int x, int y, int z, BlockStateRef state);
    }

    /** Distinct state with its total cell count, for materials accounting. */
    @FunctionalInterface
    public interface StateCountConsumer {
        void accept(BlockStateRef state, int count);
    }

    /** Bit-packed palette indices; per-entry bit width, no entry spans two longs. */
    static final class BitStorage {
        private final int bits;
        private final int mask;
        private final int perLong;
        private final long[] data;

        BitStorage(int bits) {
            this.bits = Math.max(1, bits);
            this.mask = (1 << this.bits) - 1;
            // Entries never straddle longs. With 5 bits, 12 fit per long (4 bits unused), giving
            // 342 longs for 4096 cells.
            this.perLong = 64 / this.bits;
            this.data = new long[(VOLUME + perLong - 1) / perLong];
        }

        /** From a raw packed layout; the length must match exactly. */
        BitStorage(int bits, long[] data) {
            this.bits = Math.max(1, bits);
            this.mask = (1 << this.bits) - 1;
            this.perLong = 64 / this.bits;
            int expected = (VOLUME + perLong - 1) / perLong;
            if (data == null || data.length != expected) {
                throw new IllegalArgumentException("packed data length "
                        + (data == null ? -1 : data.length) + " does not match " + this.bits
                        + "-bit layout (expected " + expected + ")");
            }
            // The array is cloned, so the caller's array is never shared.
            this.data = data.clone();
        }

        int get(int i) {
            int longIndex = i / perLong;
            int offset = (i % perLong) * bits;
            return (int) ((data[longIndex] >>> offset) & mask);
        }

        void set(int i, int value) {
            int longIndex = i / perLong;
            int offset = (i % perLong) * bits;
            // The slot is cleared, then the masked value is written, so an oversized value cannot
            // spill into neighbouring slots.
            data[longIndex] = (data[longIndex] & ~((long) mask << offset))
                    | (((long) value & mask) << offset);
        }

        int maxValue() {
            return mask;
        }

        /** Re-encodes into a storage wide enough to hold {@code neededValue}. */
        BitStorage grownTo(int neededValue) {
            int newBits = bits;
            // This finds the smallest width whose maximum reaches neededValue: index 4 grows 2
            // bits to 3.
            while (((1 << newBits) - 1) < neededValue) {
                newBits++;
            }
            BitStorage next = new BitStorage(newBits);
            for (int i = 0; i < VOLUME; i++) {
                next.set(i, get(i));
            }
            return next;
        }
    }

    private final List<BlockStateRef> palette = new ArrayList<>();
    private final Map<BlockStateRef, Integer> paletteLookup = new HashMap<>();
    private BitStorage storage;
    private int nonAirCount = 0;
    /**
     * This holds one bit per cell, in 64 words of 64 bits.
     */
    private long[] nonAirBits = new long[VOLUME / 64];
    /** Per-entry cell counts, kept exact by {@link #set} and rebuilt by {@link #fromRaw}; index 0 is air. */
    private int[] counts = new int[2];
    private BlockStateRef lastState;
    private int lastIndex;

    public PalettedSection() {
        palette.add(BlockStateRef.AIR);
        paletteLookup.put(BlockStateRef.AIR, 0);
        storage = new BitStorage(1); // palette("air") still fits in 1 bit (0..1)
    }

    public BlockStateRef get(int x, int y, int z) {
        checkBounds(x, y, z);
        return palette.get(storage.get(toIndex(x, y, z)));
    }

    public void set(int x, int y, int z, BlockStateRef state) {
        checkBounds(x, y, z);
        int idx = toIndex(x, y, z);
        // The old index is read before overwriting, so its count can be decremented.
        int oldPalIdx = storage.get(idx);
        boolean wasAir = palette.get(oldPalIdx).isAir();
        // This must run before storage.set, because adding a palette entry can swap in a wider
        // storage that the write has to target.
        int palIdx = paletteIndexOf(state);
        storage.set(idx, palIdx);
        counts[oldPalIdx]--;
        counts[palIdx]++;
        boolean isAir = state.isAir();
        if (isAir) {
            // idx >> 6 selects the word and idx & 63 the bit within it.
            nonAirBits[idx >> 6] &= ~(1L << (idx & 63));
        } else {
            nonAirBits[idx >> 6] |= (1L << (idx & 63));
        }
        // The total changes only on air/non-air transitions. Cave air and void air count as air.
        if (wasAir && !isAir) {
            nonAirCount++;
        } else if (!wasAir && isAir) {
            nonAirCount--;
        }
    }

    public PalettedSection copy() {
        PalettedSection c = new PalettedSection();
        c.palette.clear();
        c.paletteLookup.clear();
        c.palette.addAll(palette);
        c.paletteLookup.putAll(paletteLookup);
        c.storage = new BitStorage(storage.bits, storage.data.clone());
        c.nonAirCount = nonAirCount;
        c.nonAirBits = nonAirBits.clone();
        c.counts = counts.clone();
        return c;
    }

    /**
     * Visits every non-air cell in ascending index order (x, then z, then y —
     * the same order a full 4096-cell scan would produce) without decoding
     * air cells: iterates the cached non-air bitmask, so cost scales with the
     * number of non-air cells rather than the section volume.
     */
    public void forEachNonAir(CellConsumer consumer) {
        for (int w = 0; w < nonAirBits.length; w++) {
            long word = nonAirBits[w];
            while (word != 0L) {
                // The word number and lowest set bit give the index, and word & (word - 1) clears
                // that bit. Index 300 gives x=12, y=1, z=2.
                int idx = (w << 6) + Long.numberOfTrailingZeros(word);
                word &= word - 1L;
                consumer.accept(idx & 15, idx >> 8, (idx >> 4) & 15, palette.get(storage.get(idx)));
            }
        }
    }

    /**
     * Like {@link #forEachNonAir} but yields the raw cell index and palette
     * index, letting callers translate palette indices once per entry instead
     * of re-resolving each cell.
     */
    public void forEachNonAirIndex(IndexConsumer consumer) {
        for (int w = 0; w < nonAirBits.length; w++) {
            long word = nonAirBits[w];
            while (word != 0L) {
                int idx = (w << 6) + Long.numberOfTrailingZeros(word);
                word &= word - 1L;
                consumer.accept(idx, storage.get(idx));
            }
        }
    }

    /**
     * Visits every distinct non-air state once with its total cell count,
     * skipping palette entries that no cell references (the palette only ever
     * grows, so unused entries accumulate after {@code set} replaces them).
     */
    public void forEachState(StateCountConsumer consumer) {
        // Entry 0 is air and is skipped. The length bound protects against a counts array shorter
        // than the palette.
        for (int i = 1; i < palette.size() && i < counts.length; i++) {
            if (counts[i] > 0 && !palette.get(i).isAir()) {
                consumer.accept(palette.get(i), counts[i]);
            }
        }
    }

    public int nonAirCount() {
        return nonAirCount;
    }

    public boolean isEmpty() {
        return nonAirCount == 0;
    }

    /** Palette size including the index-0 air entry. */
    public int paletteSize() {
        return palette.size();
    }

    /** Ordered state palette; index 0 is always air. */
    public List<BlockStateRef> paletteView() {
        // Returns a copy, so callers cannot change the palette.
        return List.copyOf(palette);
    }

    /** Bits used for each packed palette index. */
    public int bitsPerEntry() {
        return storage.bits;
    }

    /** Raw bit-packed cell indices (not derivable from the public API). */
    public long[] packedData() {
        return storage.data.clone();
    }

    /** Rebuilds a section from its raw form without per-cell set() calls. */
    public static PalettedSection fromRaw(List<BlockStateRef> palette, int bitsPerEntry, long[] packedData) {
        Objects.requireNonNull(palette, "palette");
        if (palette.isEmpty()) {
            throw new IllegalArgumentException("palette must contain at least air");
        }
        PalettedSection section = new PalettedSection();
        section.palette.clear();
        section.paletteLookup.clear();
        for (int i = 0; i < palette.size(); i++) {
            BlockStateRef state = palette.get(i);
            section.palette.add(state);
            // Duplicate states map to their first index. Cells using a later duplicate are still
            // counted under that later index.
            section.paletteLookup.putIfAbsent(state, i);
        }
        section.storage = new BitStorage(bitsPerEntry, packedData);
        // At least 2 slots, matching the constructor.
        section.counts = new int[Math.max(2, palette.size())];
        int nonAir = 0;
        for (int i = 0; i < VOLUME; i++) {
            int idx = section.storage.get(i);
            // Indices beyond the palette are neither counted nor marked non-air. get() on such a
            // cell fails at palette.get.
            if (idx < 0 || idx >= palette.size()) {
                continue;
            }
            section.counts[idx]++;
            if (!palette.get(idx).isAir()) {
                nonAir++;
                section.nonAirBits[i >> 6] |= 1L << (i & 63);
            }
        }
        section.nonAirCount = nonAir;
        return section;
    }

    private static int toIndex(int x, int y, int z) {
        // x varies fastest and y slowest: (x=1, y=2, z=3) gives (32+3)*16+1 = 561.
        return (y * SIZE + z) * SIZE + x;
    }

    private static void checkBounds(int x, int y, int z) {
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE || z < 0 || z >= SIZE) {
            throw new IndexOutOfBoundsException("section coord out of range: " + x + "," + y + "," + z);
        }
    }

    private int paletteIndexOf(BlockStateRef state) {
        // This compares references, not equals. The palette only grows, so a cached index never
        // goes stale.
        if (state == lastState) {
            return lastIndex; // repeated sets of the same state skip the lookup
        }
        Integer existing = paletteLookup.get(state);
        int index = existing != null ? existing : addToPalette(state);
        lastState = state;
        lastIndex = index;
        return index;
    }

    private int addToPalette(BlockStateRef state) {
        int idx = palette.size();
        palette.add(state);
        paletteLookup.put(state, idx);
        if (idx >= counts.length) {
            // Growth at least doubles, so repeated additions do not copy the array each time.
            counts = Arrays.copyOf(counts, Math.max(idx + 1, counts.length * 2));
        }
        // The initial 1-bit storage holds indices 0..1, so the third entry (index 2) widens it to
        // 2 bits.
        if (idx > storage.maxValue()) {
            storage = storage.grownTo(idx);
        }
        return idx;
    }
}
