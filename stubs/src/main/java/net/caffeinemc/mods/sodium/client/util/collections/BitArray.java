// Stand-in for the upstream Sodium bit array: a fixed-capacity bit set.
package net.caffeinemc.mods.sodium.client.util.collections;

import java.util.Arrays;

public class BitArray {
    private final long[] words;
    private final int count;

    public BitArray(int count) {
        this.words = new long[(count + 63) >>> 6];
        this.count = count;
    }

    public boolean get(int index) {
        return (this.words[index >>> 6] & (1L << index)) != 0;
    }

    public void set(int index) {
        this.words[index >>> 6] |= 1L << index;
    }

    public void unset(int index) {
        this.words[index >>> 6] &= ~(1L << index);
    }

    public void unsetAll() {
        Arrays.fill(this.words, 0L);
    }

    public int capacity() {
        return this.count;
    }
}
