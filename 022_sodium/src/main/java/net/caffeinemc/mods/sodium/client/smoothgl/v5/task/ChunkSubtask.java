package net.caffeinemc.mods.sodium.client.smoothgl.v5.task;

import java.util.concurrent.RecursiveAction;

/**
 * Chunk subtask - builds geometry in parallel.
 * 
 * Splits chunk builds into:
 * - Geometry build
 * - Face culling
 * - Light calculation
 * - Upload preparation
 */
public class ChunkSubtask extends RecursiveAction {
    
    private static final int THRESHOLD = 2;
    
    private final long chunkId;
    private final SubtaskType type;
    private final int workSize;
    private final Runnable work;
    
    public enum SubtaskType {
        GEOMETRY_BUILD,
        FACE_CULLING,
        LIGHT_CALC,
        UPLOAD_PREP
    }
    
    public ChunkSubtask(long chunkId, SubtaskType type, int workSize, Runnable work) {
        this.chunkId = chunkId;
        this.type = type;
        this.workSize = workSize;
        this.work = work;
    }
    
    @Override
    protected void compute() {
        // The work is one Runnable that is not range-aware, so it runs once whatever the size.
        executeWork();
    }
    
    private void executeWork() {
        if (work != null) {
            work.run();
        }
    }
    
    private void splitAndExecute() {
        // Split work into smaller chunks
        int splitCount = 2;
        // Integer division, so an odd size loses its remainder: 5 becomes two subtasks of 2.
        int splitSize = workSize / splitCount;
        
        ChunkSubtask[] subtasks = new ChunkSubtask[splitCount];
        for (int i = 0; i < splitCount; i++) {
            // Every subtask shares the same Runnable, so it runs once per leaf. A size of 8 splits
            // into four leaves of 2 and runs it four times.
            subtasks[i] = new ChunkSubtask(chunkId, type, splitSize, work);
        }
        
        // invokeAll forks both halves and waits for them before compute returns.
        invokeAll(subtasks);
    }
    
    /**
     * Create geometry build subtask
     */
    public static ChunkSubtask geometryBuild(long chunkId, int workSize, Runnable work) {
        return new ChunkSubtask(chunkId, SubtaskType.GEOMETRY_BUILD, workSize, work);
    }
    
    /**
     * Create face culling subtask
     */
    public static ChunkSubtask faceCulling(long chunkId, int workSize, Runnable work) {
        return new ChunkSubtask(chunkId, SubtaskType.FACE_CULLING, workSize, work);
    }
    
    /**
     * Create light calculation subtask
     */
    public static ChunkSubtask lightCalc(long chunkId, int workSize, Runnable work) {
        return new ChunkSubtask(chunkId, SubtaskType.LIGHT_CALC, workSize, work);
    }
    
    /**
     * Create upload prep subtask
     */
    public static ChunkSubtask uploadPrep(long chunkId, int workSize, Runnable work) {
        return new ChunkSubtask(chunkId, SubtaskType.UPLOAD_PREP, workSize, work);
    }
}
