package com.brivezo.schematic.format.litematica;

/**
 * Packed block-index bit array (the packing the {@code LongArrayTag} {@code BlockStates} field uses). An entry may
 * straddle two adjacent {@code long}s; {@code getAt}/{@code setAt} handle both cases.
 */
public final class LitematicaBitArray {

    private final long[] data;
    private final int bitsPerEntry;
    private final long mask;
    private final int size;

    /** A fresh, zeroed array for {@code size} cells at {@code bitsPerEntry} bits each. */
    public LitematicaBitArray(int bitsPerEntry, int size) {
        // The size is computed in long so that size * bitsPerEntry cannot overflow int. It rounds
        // up to whole longs: 4096 cells at 5 bits is 20480 bits, which is 320 longs.
        this(bitsPerEntry, size, new long[(((long) size * bitsPerEntry) + 63L) / 64L == 0 ? 0
                : (int) ((((long) size * bitsPerEntry) + 63L) / 64L)]);
    }

    /** Wrap an existing packed {@code long[]} (read path). {@code bitsPerEntry} must be 1..32. */
    public LitematicaBitArray(int bitsPerEntry, int size, long[] data) {
        // getAt returns an int, so entries wider than 32 bits could not be returned.
        if (bitsPerEntry < 1 || bitsPerEntry > 32) {
            throw new IllegalArgumentException("bitsPerEntry out of range: " + bitsPerEntry);
        }
        this.bitsPerEntry = bitsPerEntry;
        this.size = size;
        // For 5 bits the mask is 0x1F.
        this.mask = (1L << bitsPerEntry) - 1L;
        // The array is wrapped, not copied, and its length is not checked here. Callers must
        // ensure it holds size * bitsPerEntry bits. Writes land in the caller's array.
        this.data = data;
    }

    /** The palette index stored at {@code index}. */
    public int getAt(int index) {
        checkIndex(index);
        long bitIndex = (long) index * bitsPerEntry;
        int longIndex = (int) (bitIndex >> 6);
        // This is the long holding the entry's last bit. At 5 bits, index 12 starts at bit 60 and
        // ends at bit 64, so 4 bits sit in long 0 and 1 bit in long 1.
        int endLongIndex = (int) ((bitIndex + bitsPerEntry - 1) >> 6);
        int bitOffset = (int) (bitIndex & 63L);

        if (longIndex == endLongIndex) { // entry fits entirely within one long
            return (int) ((data[longIndex] >>> bitOffset) & mask);
        }
        int bitsInFirst = 64 - bitOffset;
        long low = data[longIndex] >>> bitOffset;
        // This lifts the next long's low bits above the bitsInFirst bits taken from the first
        // long. The mask then drops everything above the entry.
        long high = data[endLongIndex] << bitsInFirst;
        return (int) ((low | high) & mask);
    }

    /** Store a palette index at {@code index}. */
    public void setAt(int index, int value) {
        checkIndex(index);
        long bitIndex = (long) index * bitsPerEntry;
        int longIndex = (int) (bitIndex >> 6);
        int endLongIndex = (int) ((bitIndex + bitsPerEntry - 1) >> 6);
        int bitOffset = (int) (bitIndex & 63L);

        // Out-of-range values, including negative ones, are truncated to the low bitsPerEntry
        // bits.
        long v = (value & mask);
        // clear then set in the (first) long
        data[longIndex] = (data[longIndex] & ~(mask << bitOffset)) | (v << bitOffset);

        if (longIndex != endLongIndex) { // spill the remaining high bits into the next long
            int bitsInFirst = 64 - bitOffset;
            int bitsInSecond = bitsPerEntry - bitsInFirst;
            // The right-then-left shift clears the low bitsInSecond bits. v is already masked and
            // non-negative, so >> brings in no sign bits.
            data[endLongIndex] = (data[endLongIndex] >>> bitsInSecond << bitsInSecond) | (v >> bitsInFirst);
        }
    }

    public int size() {
        return size;
    }

    public int bitsPerEntry() {
        return bitsPerEntry;
    }

    /** The backing {@code long[]} (for writing as a {@code LongArrayTag}). */
    public long[] backing() {
        return data;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " out of size " + size);
        }
    }
}
