package net.caffeinemc.mods.sodium.client.smoothgl.v5.render;

import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SmoothGL V5 - Render Queue
 * 
 * Priority-based chunk render queue. Instead of processing chunks in fixed order,
 * uses a priority queue based on camera distance and movement speed.
 */
public class ChunkRenderQueue {
    private static ChunkRenderQueue instance;
    
    // Configuration
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Priority queue for chunks
    private PriorityQueue<ChunkTask> queue;
    private AtomicInteger queueSize = new AtomicInteger(0);
    
    // Camera state
    private float cameraX = 0.0f;
    private float cameraY = 0.0f;
    private float cameraZ = 0.0f;
    private float cameraYaw = 0.0f;
    private float cameraPitch = 0.0f;
    
    // Movement state
    private float movementSpeed = 0.0f;
    
    /**
     * Chunk task for priority queue
     */
    public static class ChunkTask implements Comparable<ChunkTask> {
        final long chunkId;
        final float x, y, z;
        final float priority;
        final Runnable task;
        
        ChunkTask(long chunkId, float x, float y, float z, float priority, Runnable task) {
            this.chunkId = chunkId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.priority = priority;
            this.task = task;
        }
        
        /**
         * The priority is a distance, so the task with the smaller value (the nearer chunk) is polled
         * first. Tasks with equal priority come out in no defined order, because PriorityQueue is not
         * stable.
         */
        @Override
        public int compareTo(ChunkTask other) {
            // Nearest first
            return Float.compare(this.priority, other.priority);
        }
    }
    
    /**
     * Get singleton instance
     */
    public static ChunkRenderQueue getInstance() {
        if (instance == null) {
            instance = new ChunkRenderQueue();
        }
        return instance;
    }
    
    /**
     * Enable chunk render queue
     */
    public void enable() {
        this.enabled = true;
        // Each enable starts a new, empty queue, and tasks added before it can no longer be
        // reached through this instance.
        this.queue = new PriorityQueue<>();
        queueSize.set(0);
        if (debugMode) {
            log("Chunk Render Queue V5 enabled");
        }
    }
    
    /**
     * Disable chunk render queue
     */
    public void disable() {
        this.enabled = false;
        if (queue != null) {
            queue.clear();
            queueSize.set(0);
        }
        if (debugMode) {
            log("Chunk Render Queue V5 disabled");
        }
    }
    
    /**
     * Update camera state
     */
    public void updateCamera(float x, float y, float z, float yaw, float pitch, float speed) {
        // This only affects chunks added afterwards. Priorities of tasks already queued are fixed
        // when they are added and are never recomputed.
        this.cameraX = x;
        this.cameraY = y;
        this.cameraZ = z;
        this.cameraYaw = yaw;
        this.cameraPitch = pitch;
        this.movementSpeed = speed;
    }
    
    /**
     * Calculate priority for chunk based on distance and movement speed
     */
    private float calculatePriority(float chunkX, float chunkY, float chunkZ) {
        // Calculate distance from camera
        float dx = chunkX - cameraX;
        float dy = chunkY - cameraY;
        float dz = chunkZ - cameraZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // View angle is not taken into account
        float viewAngle = 0.0f;
        
        float movementFactor = movementSpeed * 0.1f;
        
        // Example: camera at the origin, chunk at (3, 4, 0), speed 10 gives 5 + 0 + 1 = 6. The
        // speed term is the same for every chunk added under one camera update, so only distance
        // separates them.
        return distance + viewAngle + movementFactor;
    }
    
    /**
     * Add chunk to render queue
     */
    public void addChunk(long chunkId, float x, float y, float z, Runnable task) {
        // Before enable or after disable, the chunk is dropped and its task is never run.
        if (!enabled || queue == null) {
            return;
        }
        
        float priority = calculatePriority(x, y, z);
        ChunkTask chunkTask = new ChunkTask(chunkId, x, y, z, priority, task);
        queue.add(chunkTask);
        queueSize.incrementAndGet();
    }
    
    /**
     * Get next chunk from queue
     */
    public ChunkTask getNextChunk() {
        if (!enabled || queue == null) {
            return null;
        }
        
        ChunkTask task = queue.poll();
        if (task != null) {
            queueSize.decrementAndGet();
        }
        
        return task;
    }
    
    /**
     * Get queue size
     */
    public int getQueueSize() {
        return queueSize.get();
    }
    
    /**
     * Clear queue
     */
    public void clear() {
        if (queue != null) {
            queue.clear();
            queueSize.set(0);
        }
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Render Queue] " + message);
    }
}
