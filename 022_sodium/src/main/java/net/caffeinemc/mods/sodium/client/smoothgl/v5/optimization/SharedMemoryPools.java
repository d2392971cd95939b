/*
 * Hands out byte, int and float arrays and arbitrary objects, reusing ones handed back earlier
 * instead of allocating new ones. Arrays are pooled by exact length and objects by runtime class,
 * each in a list. A get takes the last entry of the matching list or allocates when that list is
 * missing or empty. A return appends to the list unless it already holds its cap (16 for arrays,
 * 32 for objects). While disabled, gets always allocate and returns keep nothing, but entries
 * already pooled stay until clearPools runs.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Shared Memory Pools - V5 Optimization
 * Reuse buffers and objects for temporary data
 * Reduces GC pressure
 */
public class SharedMemoryPools {
    
    private static SharedMemoryPools instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Pools
    private Map<Integer, List<byte[]>> bufferPool = new HashMap<>();
    /**
     * Keyed by exact array length, so a request for length 100 matches only arrays of length
     * exactly 100, never longer ones.
     */
    private Map<Integer, List<int[]>> intArrayPool = new HashMap<>();
    private Map<Integer, List<float[]>> floatArrayPool = new HashMap<>();
    /**
     * Keyed by the class returned by getClass, so a subclass instance is filed under its own
     * class, not under its superclass.
     */
    private Map<Class<?>, List<Object>> objectPool = new HashMap<>();
    
    public static SharedMemoryPools getInstance() {
        if (instance == null) {
            instance = new SharedMemoryPools();
        }
        return instance;
    }
    
    /**
     * Enable Shared Memory Pools
     */
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Shared Memory Pools enabled");
        }
    }
    
    /**
     * Disable Shared Memory Pools
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Shared Memory Pools disabled");
        }
    }
    
    /**
     * Get buffer from pool
     * Reuses existing buffer or creates new one
     */
    public byte[] getBuffer(int size) {
        // Arrays pooled while enabled are left in place here and can be reused again after a later
        // enable.
        if (!enabled) {
            return new byte[size];
        }
        
        List<byte[]> pool = bufferPool.get(size);
        if (pool != null && !pool.isEmpty()) {
            // Taking from the end of the ArrayList avoids shifting elements and yields the most
            // recently returned buffer. The buffer keeps whatever contents its last user left,
            // because returnBuffer does not zero it.
            return pool.remove(pool.size() - 1);
        }
        
        return new byte[size];
    }
    
    /**
     * Return buffer to pool
     * Buffer will be reused
     */
    public void returnBuffer(byte[] buffer) {
        if (!enabled) {
            return;
        }
        
        // The pool key comes from the buffer's own length, so a buffer fetched with getBuffer(64)
        // goes back to the length-64 list.
        int size = buffer.length;
        List<byte[]> pool = bufferPool.computeIfAbsent(size, k -> new ArrayList<>());
        
        // Limit pool size to prevent memory leak
        if (pool.size() < 16) {
            // Once 16 buffers of one length are held, further ones are not kept and are left to
            // the garbage collector.
            pool.add(buffer);
        }
    }
    
    /**
     * Get int array from pool
     */
    public int[] getIntArray(int size) {
        if (!enabled) {
            return new int[size];
        }
        
        List<int[]> pool = intArrayPool.get(size);
        if (pool != null && !pool.isEmpty()) {
            return pool.remove(pool.size() - 1);
        }
        
        return new int[size];
    }
    
    /**
     * Return int array to pool
     */
    public void returnIntArray(int[] array) {
        if (!enabled) {
            return;
        }
        
        int size = array.length;
        List<int[]> pool = intArrayPool.computeIfAbsent(size, k -> new ArrayList<>());
        
        if (pool.size() < 16) {
            pool.add(array);
        }
    }
    
    /**
     * Get float array from pool
     */
    public float[] getFloatArray(int size) {
        if (!enabled) {
            return new float[size];
        }
        
        List<float[]> pool = floatArrayPool.get(size);
        if (pool != null && !pool.isEmpty()) {
            return pool.remove(pool.size() - 1);
        }
        
        return new float[size];
    }
    
    /**
     * Return float array to pool
     */
    public void returnFloatArray(float[] array) {
        if (!enabled) {
            return;
        }
        
        int size = array.length;
        List<float[]> pool = floatArrayPool.computeIfAbsent(size, k -> new ArrayList<>());
        
        if (pool.size() < 16) {
            pool.add(array);
        }
    }
    
    /**
     * Get object from pool
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class<T> clazz, Supplier<T> supplier) {
        if (!enabled) {
            return supplier.get();
        }
        
        List<Object> pool = objectPool.get(clazz);
        if (pool != null && !pool.isEmpty()) {
            // returnObject files each object under its own getClass, so entries under clazz are
            // instances of exactly that class; the supplier is not called on a hit.
            return (T) pool.remove(pool.size() - 1);
        }
        
        // The supplier's result may be of a subclass of clazz; when returned, it is filed under
        // that subclass, not under clazz.
        return supplier.get();
    }
    
    /**
     * Return object to pool
     */
    public void returnObject(Object obj) {
        if (!enabled) {
            return;
        }
        
        Class<?> clazz = obj.getClass();
        List<Object> pool = objectPool.computeIfAbsent(clazz, k -> new ArrayList<>());
        
        // Objects get a cap of 32 per class, twice the per-length cap used for arrays.
        if (pool.size() < 32) {
            pool.add(obj);
        }
    }
    
    /**
     * Clear all pools
     */
    public void clearPools() {
        // Runs whether or not the pools are enabled; arrays already handed out can still be
        // returned afterwards, which recreates their lists.
        bufferPool.clear();
        intArrayPool.clear();
        floatArrayPool.clear();
        objectPool.clear();
    }
    
    /**
     * Get total number of pooled entries
     */
    public int getTotalPoolSize() {
        // Counts idle pooled entries, not bytes or items in use; three pooled 64-byte buffers plus
        // two pooled objects give 5.
        int size = 0;
        for (List<?> pool : bufferPool.values()) {
            size += pool.size();
        }
        for (List<?> pool : intArrayPool.values()) {
            size += pool.size();
        }
        for (List<?> pool : floatArrayPool.values()) {
            size += pool.size();
        }
        for (List<?> pool : objectPool.values()) {
            size += pool.size();
        }
        return size;
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Shared Memory Pools] " + message);
    }
}
