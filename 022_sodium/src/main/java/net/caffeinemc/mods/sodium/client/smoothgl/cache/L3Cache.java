/*
 * Measures how much upload data repeats by hashing each observed ByteBuffer and looking the hash
 * up in a fixed ring of recent hashes. observe is the entry point. It allocates three parallel
 * slot arrays on first use and updates atomic counters for hits, misses and bytes. It overwrites
 * slots round-robin through writePos masked by capacity-1, which is why capacity is kept a power
 * of two. onFrameStart advances the frame number stamped into slots. A per-thread pending-hash
 * cell lets observe or publishPendingHash pass a hash to a later consumePendingHash on the same
 * thread.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.cache;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.caffeinemc.mods.sodium.client.smoothgl.hash.XxHash64;

/**
 * L3 Temporal Redundancy Detector (Experimental)
 *
 * NOTE: This cache observes upload buffers and measures duplication.
 * Active skipping is disabled by default.
 *
 * For observational use:
 *   - We hash the upload ByteBuffer contents and detect duplicates.
 *   - Statistics tell us how much redundant upload traffic exists.
 */
public final class L3Cache {
    /**
     * Off by default, so observe returns false and counts nothing until setEnabled(true).
     */
    private static volatile boolean enabled = false;
    /**
     * Set only through setCapacity, which always stores a power of two of at least 64; the default
     * is 8192, which is 2^13.
     */
    private static volatile int capacity = 8192;
    private static volatile int maxBufferBytes = 256 * 1024;

    /**
     * hashes, timestamps and sizes are parallel arrays indexed by slot. They are null until the
     * first accepted observe and are reallocated whenever capacity changes.
     */
    private static long[] hashes;
    private static int[] timestamps;
    private static int[] sizes;
    /**
     * Only ever incremented. Masking with a power-of-two capacity keeps the slot in range even
     * after the int wraps negative, for example -1 & 8191 = 8191.
     */
    private static final AtomicInteger writePos = new AtomicInteger(0);

    private static long frameCounter = 0;

    private static final AtomicLong hits = new AtomicLong();
    private static final AtomicLong misses = new AtomicLong();
    private static final AtomicLong skippedBytes = new AtomicLong();
    private static final AtomicLong totalBytes = new AtomicLong();

    private static volatile boolean activeSkipEnabled = false;
    private static final AtomicLong activeSkips = new AtomicLong();
    private static final AtomicLong activeSkipBytes = new AtomicLong();
    /**
     * A one-element array per thread, so the hash can be replaced in place without calling
     * ThreadLocal.set.
     */
    private static final ThreadLocal<long[]> PENDING_HASH = ThreadLocal.withInitial(() -> new long[]{0});

    private L3Cache() { }

    /**
     * Checks once without the lock and again inside it. Reallocating wipes every stored hash and
     * resets writePos, but it leaves the hit and byte counters untouched.
     */
    private static void ensureInitialized() {
        if (hashes == null || hashes.length != capacity) {
            synchronized (L3Cache.class) {
                if (hashes == null || hashes.length != capacity) {
                    hashes = new long[capacity];
                    timestamps = new int[capacity];
                    sizes = new int[capacity];
                    writePos.set(0);
                }
            }
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Disabling frees the arrays and zeroes all six counters. frameCounter, writePos and each
        // thread's pending hash keep their values. Enabling only sets the flag.
        if (!value) {
            synchronized (L3Cache.class) {
                hashes = null;
                timestamps = null;
                sizes = null;
            }
            hits.set(0);
            misses.set(0);
            skippedBytes.set(0);
            totalBytes.set(0);
            activeSkips.set(0);
            activeSkipBytes.set(0);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setCapacity(int requested) {
        // For example, a request of 5000 becomes 8192, 10 becomes 64, and 8192 stays 8192.
        capacity = nextPowerOfTwo(Math.max(64, requested));
    }

    public static int getCapacity() {
        return capacity;
    }

    public static void setMaxEntries(int requested) {
        setCapacity(requested);
    }

    public static int getMaxEntries() {
        return getCapacity();
    }

    public static void setMaxBufferBytes(int bytes) {
        // Clamped to at least 1024 bytes.
        maxBufferBytes = Math.max(1024, bytes);
    }

    public static void setActiveSkipEnabled(boolean enabledFlag) {
        activeSkipEnabled = enabledFlag;
    }

    public static boolean isActiveSkipEnabled() {
        return activeSkipEnabled;
    }

    public static long activeSkips() {
        return activeSkips.get();
    }

    public static long activeSkipBytes() {
        return activeSkipBytes.get();
    }

    public static void onFrameStart() {
        frameCounter++;
    }

    /**
     * Returns true only when the hash is already stored. Null, empty, oversized or disabled input
     * returns false and touches no counter.
     */
    public static boolean observe(ByteBuffer data) {
        if (!enabled) return false;
        if (data == null) return false;

        int len = data.remaining();
        if (len <= 0 || len > maxBufferBytes) {
            return false;
        }

        ensureInitialized();

        totalBytes.addAndGet(len);
        long hash = fastHash(data, len);
        if (activeSkipEnabled) {
            PENDING_HASH.get()[0] = hash;
        }

        int idx = findHash(hash);
        if (idx >= 0) {
            // On a hit the slot's frame is refreshed and the buffer's length counts as skipped; no
            // new slot is written.
            timestamps[idx] = (int) frameCounter;
            hits.incrementAndGet();
            skippedBytes.addAndGet(len);
            return true;
        }

        // On a miss the next slot in sequence is overwritten, evicting the entry written capacity
        // misses ago. For example, with capacity 8192 and writePos 8193, the slot is 1.
        int slot = writePos.getAndIncrement() & (capacity - 1);
        hashes[slot] = hash;
        timestamps[slot] = (int) frameCounter;
        sizes[slot] = len;
        misses.incrementAndGet();
        return false;
    }

    /**
     * Linear search for a stored hash; returns its slot or -1.
     */
    private static int findHash(long targetHash) {
        // Scans every slot, so the cost grows with capacity.
        for (int i = 0; i < capacity; i++) {
            if (hashes[i] == targetHash) return i;
        }
        return -1;
    }

    /**
     * Small buffers (<=128b) use the full hash.
     * Larger buffers use a sampled hash.
     */
    private static long fastHash(ByteBuffer buf, int len) {
        // Buffers of 128 bytes or fewer are hashed in full. Longer ones go through sampledHash
        // with 128 as its third argument.
        if (len <= 128) return XxHash64.hash(buf);
        return XxHash64.sampledHash(buf, len, 128);
    }

    public static void recordActiveSkip(long bytes) {
        activeSkips.incrementAndGet();
        activeSkipBytes.addAndGet(bytes);
    }

    public static void publishPendingHash(long hash) {
        PENDING_HASH.get()[0] = hash;
    }

    /**
     * Read-and-clear: returns 0 if nothing was published since the last consume on this thread.
     */
    public static long consumePendingHash() {
        long[] cell = PENDING_HASH.get();
        long h = cell[0];
        cell[0] = 0;
        return h;
    }

    public static long hits() {
        return hits.get();
    }

    public static long misses() {
        return misses.get();
    }

    public static double hitRate() {
        long h = hits.get();
        long m = misses.get();
        long total = h + m;
        // Returns 0.0 before any observation to avoid dividing by zero; for example, 3 hits and 1
        // miss give 0.75.
        return total == 0 ? 0.0 : (double) h / total;
    }

    public static long skippedBytes() {
        return skippedBytes.get();
    }

    public static long totalBytes() {
        return totalBytes.get();
    }

    public static int cacheSize() {
        // Counts slots with a nonzero hash and a positive frame stamp, so entries stored while
        // frameCounter was still 0 are not counted.
        if (hashes == null) return 0;
        int size = 0;
        for (int i = 0; i < hashes.length; i++) {
            if (hashes[i] != 0 && timestamps[i] > 0) {
                size++;
            }
        }
        return size;
    }

    public static String getEfficiencyReport() {
        // The hit rate is printed as a percentage, so 0.75 shows as 75.00%. Byte totals are
        // divided by 1024*1024.
        return String.format(
                "L3 Cache: hits=%d misses=%d hitRate=%.2f%% | Skipped=%.2fMB Total=%.2fMB CacheSize=%d/%d",
                hits.get(),
                misses.get(),
                hitRate() * 100.0,
                skippedBytes.get() / (1024.0 * 1024.0),
                totalBytes.get() / (1024.0 * 1024.0),
                cacheSize(),
                capacity
        );
    }

    private static int nextPowerOfTwo(int value) {
        // Copies the highest set bit into every lower bit, then adds one. For example, 100 becomes
        // 99, then 127, then 128. An exact power keeps its value: 64 becomes 63, then 64.
        value--;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;
        return value + 1;
    }
}
