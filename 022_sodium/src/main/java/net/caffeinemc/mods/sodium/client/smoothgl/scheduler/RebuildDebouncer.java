package net.caffeinemc.mods.sodium.client.smoothgl.scheduler;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/**
 * Debounces multiple rebuilds of the same chunk to prevent spam.
 * <p>
 * If the same chunk is requested for rebuild multiple times within a time window,
 * only the latest request is kept.
 */
public class RebuildDebouncer {
    
    // Tracks last rebuild request time for each chunk section ID
    private final Long2LongOpenHashMap rebuildQueue;
    
    // Debounce window (nanoseconds)
    private static final long DEBOUNCE_NS = 2_000_000L; // 2ms window
    
    public RebuildDebouncer() {
        this.rebuildQueue = new Long2LongOpenHashMap();
    }
    
    /**
     * Schedule a chunk rebuild.
     * If the chunk already has a pending rebuild, update the request time.
     */
    public void scheduleRebuild(long sectionId) {
        // put() overwrites any earlier timestamp, so each repeat request restarts the 2 ms window.
        // A section never has more than one entry.
        rebuildQueue.put(sectionId, System.nanoTime());
    }
    
    /**
     * Process debounced rebuilds.
     * Returns array of section IDs that have survived debouncing and should be rebuilt.
     */
    public long[] processRebuilds() {
        // One timestamp is taken for the whole pass, so every entry is judged against the same
        // instant.
        long now = System.nanoTime();
        // The pending count is an upper bound on how many entries can become ready.
        long[] ready = new long[rebuildQueue.size()];
        int count = 0;
        
        ObjectIterator<Long2LongMap.Entry> iter = rebuildQueue.long2LongEntrySet().iterator();
        while (iter.hasNext()) {
            // More than DEBOUNCE_NS must have passed since the latest request. Entries requested
            // more recently stay queued for a later call.
            Long2LongMap.Entry entry = iter.next();
            
            // Check if enough time has passed since last request
            if (now - entry.getLongValue() > DEBOUNCE_NS) {
                ready[count++] = entry.getLongKey();
                // Removing through the iterator is what allows deleting entries while the loop
                // walks the map.
                iter.remove();
            }
        }
        
        // Trim array
        if (count == 0) return new long[0];
        // Returns an array of exactly count entries. When every entry was ready, the full array is
        // returned without copying.
        if (count < ready.length) {
            long[] trimmed = new long[count];
            System.arraycopy(ready, 0, trimmed, 0, count);
            return trimmed;
        }
        
        return ready;
    }
    
    /**
     * Get number of pending rebuilds.
     */
    public int getPendingCount() {
        return rebuildQueue.size();
    }
    
    /**
     * Clear all pending rebuilds.
     */
    public void clear() {
        rebuildQueue.clear();
    }
    
    /**
     * Check if a chunk has a pending rebuild.
     */
    public boolean isPending(long sectionId) {
        return rebuildQueue.containsKey(sectionId);
    }
}
