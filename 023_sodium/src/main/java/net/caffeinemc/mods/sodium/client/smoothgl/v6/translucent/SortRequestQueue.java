/*
 * Binary min-heap that stores priorities and section keys in two parallel int and long arrays,
 * which every swap keeps aligned. enqueue appends and sifts up; dequeue moves the last entry to
 * the root and sifts down. Both arrays at least double when full. Entries with equal priority come
 * out in no fixed order, and duplicate keys stay as separate entries.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent;

/**
 * Min-heap of section keys, dequeued in ascending priority order.
 */
public final class SortRequestQueue {

    private int[] priorities;
    private long[] keys;
    private int size = 0;

    public SortRequestQueue(final int initialCapacity) {
        // A capacity of zero or below falls back to 16.
        final int cap = initialCapacity > 0 ? initialCapacity : 16;
        this.priorities = new int[cap];
        this.keys = new long[cap];
    }

    public int size() {
        return this.size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    public void enqueue(final int priority, final long sectionKey) {
        this.ensureCapacity(this.size + 1);
        // Post-increment: i is the new slot, and size already counts it.
        int i = this.size++;
        this.priorities[i] = priority;
        this.keys[i] = sectionKey;
        while (i > 0) {
            // The parent of slot i is (i - 1) / 2; e.g. slots 3 and 4 both have parent 1.
            final int parent = (i - 1) >>> 1;
            if (this.priorities[i] < this.priorities[parent]) {
                this.swap(i, parent);
                i = parent;
            } else {
                break;
            }
        }
    }

    public long dequeue() {
        if (this.size == 0) {
            throw new IllegalStateException("Queue empty");
        }
        final long top = this.keys[0];
        --this.size;
        if (this.size > 0) {
            // Moves the last leaf to the root; its old copy at index size lies outside the heap
            // from now on.
            this.priorities[0] = this.priorities[this.size];
            this.keys[0] = this.keys[this.size];
            this.siftDown(0);
        }
        return top;
    }

    public void clear() {
        // Only resets the count; later enqueues overwrite the old array contents.
        this.size = 0;
    }

    private void siftDown(int i) {
        // Slots at or after size / 2 have no children, so the loop stops there.
        final int half = this.size >>> 1;
        while (i < half) {
            int smallest = (i << 1) + 1;
            final int right = smallest + 1;
            if (right < this.size && this.priorities[right] < this.priorities[smallest]) {
                smallest = right;
            }
            // A tie stops the sift, so an equal child is not swapped up.
            if (this.priorities[i] <= this.priorities[smallest]) {
                break;
            }
            this.swap(i, smallest);
            i = smallest;
        }
    }

    private void swap(final int a, final int b) {
        final int tmpP = this.priorities[a];
        this.priorities[a] = this.priorities[b];
        this.priorities[b] = tmpP;
        final long tmpK = this.keys[a];
        this.keys[a] = this.keys[b];
        this.keys[b] = tmpK;
    }

    private void ensureCapacity(final int min) {
        if (min <= this.priorities.length) return;
        // Grows to at least double, e.g. 256 to 512 on the 257th entry, copying only the live
        // prefix.
        final int newCap = Math.max(min, this.priorities.length * 2);
        final int[] newPriorities = new int[newCap];
        final long[] newKeys = new long[newCap];
        System.arraycopy(this.priorities, 0, newPriorities, 0, this.size);
        System.arraycopy(this.keys, 0, newKeys, 0, this.size);
        this.priorities = newPriorities;
        this.keys = newKeys;
    }
}
