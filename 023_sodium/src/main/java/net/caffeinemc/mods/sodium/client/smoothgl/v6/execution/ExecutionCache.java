/*
 * Caches a per-chunk pair of rebuild and upload flags, keyed by a long chunk id, each valid for a
 * fixed number of frames after it is stored. Callers ask getCachedDecision first and, on a null
 * result, compute the decision and store it with cacheDecision; both do nothing while the cache is
 * disabled, which is its initial state. adaptToHeapPressure shrinks the map's size limit under
 * heap pressure. Atomic counters record lookups, hits and misses for the optional debug log. One
 * shared instance is obtained through getInstance.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.execution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

public class ExecutionCache {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ExecutionCache instance;

    private volatile boolean enabled = false;
    private boolean debugMode = false;

    private int maxCacheSize = 512;
    private final int baseMaxCacheSize = 512;
    private long decisionTTL = 16L;

    private long lastHeapCheckNs = 0;

    private final Map<Long, CachedDecision> decisionCache = new ConcurrentHashMap<>();

    private final AtomicLong totalLookups = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();
    private final AtomicLong insertsSinceCleanup = new AtomicLong();

    public static class CachedDecision {
        public final long chunkId;
        public final boolean shouldRebuild;
        public final boolean shouldUpload;
        public final long frameCreated;
        public final int frameAge;

        public CachedDecision(long chunkId, boolean shouldRebuild, boolean shouldUpload, long frameCreated) {
            this.chunkId = chunkId;
            this.shouldRebuild = shouldRebuild;
            this.shouldUpload = shouldUpload;
            this.frameCreated = frameCreated;
            this.frameAge = 0;
        }

        /**
         * A decision expires only once strictly more than ttl frames have passed: stored at frame
         * 100 with ttl 16, it still hits at frame 116 and expires at 117.
         */
        public boolean isExpired(long currentFrame, long ttl) {
            return (currentFrame - frameCreated) > ttl;
        }
    }

    public static ExecutionCache getInstance() {
        ExecutionCache local = instance;
        if (local == null) {
            synchronized (ExecutionCache.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ExecutionCache();
                }
            }
        }
        return local;
    }

    public void enable() {
        this.enabled = true;
        if (debugMode) log("Execution Cache V6 enabled");
    }

    public void disable() {
        this.enabled = false;
        if (debugMode) log("Execution Cache V6 disabled");
    }

    public void adaptToHeapPressure(long nowNs) {
        if (!enabled) return;
        // Check heap usage at most every 500 ms
        if (nowNs - this.lastHeapCheckNs < 500_000_000L) return;
        this.lastHeapCheckNs = nowNs;

        final Runtime rt = Runtime.getRuntime();
        final long max = rt.maxMemory();
        final long total = rt.totalMemory();
        final long free = rt.freeMemory();
        final long used = total - free;
        final double usageRatio = (double) used / max;

        // Usage is measured against maxMemory, the heap ceiling; above 85 % the limit drops to 128
        // (512 / 4) and all entries are dropped at once, above 70 % it becomes 256, and otherwise
        // it returns to 512.
        if (usageRatio > 0.85) {
            this.maxCacheSize = Math.max(64, baseMaxCacheSize / 4);
            this.decisionCache.clear();
        } else if (usageRatio > 0.7) {
            this.maxCacheSize = Math.max(128, baseMaxCacheSize / 2);
        } else {
            this.maxCacheSize = baseMaxCacheSize;
        }
    }

    public CachedDecision getCachedDecision(long chunkId, long currentFrame) {
        if (!enabled) return null;

        totalLookups.incrementAndGet();
        // Expired entries stay in the map here and count as misses; they are removed only by
        // evictExpired or replaced by the next cacheDecision for that chunk.
        CachedDecision cached = decisionCache.get(chunkId);

        if (cached != null && !cached.isExpired(currentFrame, decisionTTL)) {
            long hits = cacheHits.incrementAndGet();
            // Logs on every 100th hit; with 300 hits out of 400 lookups, the line shows a 75.0 %
            // hit rate.
            if (debugMode && hits % 100 == 0) logStats();
            return cached;
        }

        cacheMisses.incrementAndGet();
        return null;
    }

    public void cacheDecision(long chunkId, boolean shouldRebuild, boolean shouldUpload, long currentFrame) {
        if (!enabled) return;

        // The counter is reset only when a cleanup runs, so after a cleanup up to 63 more inserts
        // skip the size check, and the map can grow by that much past maxCacheSize before it is
        // checked again.
        if (insertsSinceCleanup.incrementAndGet() >= 64
                && decisionCache.size() >= maxCacheSize) {
            insertsSinceCleanup.set(0);
            evictExpired(currentFrame);
            // If eviction freed too little, the whole map is dropped rather than choosing which
            // live entries to keep.
            if (decisionCache.size() >= maxCacheSize) {
                decisionCache.clear();
            }
        }

        // A put for an existing chunk id replaces its decision and restarts its lifetime from
        // currentFrame.
        decisionCache.put(chunkId, new CachedDecision(chunkId, shouldRebuild, shouldUpload, currentFrame));
    }

    /**
     * Unlike lookups and inserts, invalidate and clear act even while the cache is disabled.
     */
    public void invalidate(long chunkId) {
        decisionCache.remove(chunkId);
    }

    public void clear() {
        decisionCache.clear();
    }

    private void evictExpired(long currentFrame) {
        for (Map.Entry<Long, CachedDecision> e : decisionCache.entrySet()) {
            if (e.getValue().isExpired(currentFrame, decisionTTL)) {
                // ConcurrentHashMap iteration tolerates concurrent changes, and the two-argument
                // remove deletes the entry only if it still holds this same decision, so an entry
                // replaced by a fresh put in the meantime survives.
                decisionCache.remove(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * insertsSinceCleanup is not one of the statistics, so it is left unchanged.
     */
    public void resetStats() {
        totalLookups.set(0);
        cacheHits.set(0);
        cacheMisses.set(0);
    }

    private void logStats() {
        final long lookups = totalLookups.get();
        final long hits = cacheHits.get();
        final long misses = cacheMisses.get();
        final float hitRate = lookups > 0 ? (float) hits / lookups * 100 : 0;
        log(String.format("Stats: total=%d, hits=%d (%.1f%%), misses=%d, cache_size=%d",
                lookups, hits, hitRate, misses, decisionCache.size()));
    }

    private void log(String message) {
        if (debugMode) {
            LoggerFactory.getLogger(ExecutionCache.class).debug("[SmoothGL V6 Execution Cache] {}", message);
        }
    }
}
