package net.caffeinemc.mods.sodium.client.smoothgl.v62.task;

import net.caffeinemc.mods.sodium.client.smoothgl.v6.queue.ChunkQueueClass;

/**
 * Lightweight lifecycle states for chunk build tasks.
 *
 * <p>Separates the pipeline stages so that a coordinator can:</p>
 * <ul>
 *   <li>Skip rebuilding chunks whose mesh cache is stable and fresh.</li>
 *   <li>Coalesce duplicate updates for the same section.</li>
 *   <li>Expose visibility transitions without re-running culling.</li>
 * </ul>
 */
public sealed interface TaskState {

    /**
     * Returns the timestamp (nanos) at which the task entered this state.
     */
    long enteredAtNs();

    /**
     * The chunk has no scheduled work.
     */
    record Idle(long enteredAtNs) implements TaskState {
    }

    /**
     * The chunk has been ranked and queued, but not yet dispatched.
     */
    record Queued(long enteredAtNs, ChunkQueueClass priority, double score) implements TaskState {
    }

    /**
     * The chunk was dispatched to the builder and is currently being meshed.
     */
    record Building(long enteredAtNs, ChunkQueueClass priority) implements TaskState {
    }

    /**
     * The builder finished and produced a fresh mesh; ready for upload.
     */
    record ReadyToUpload(long enteredAtNs, long meshGenerationId) implements TaskState {
    }

    /**
     * Mesh has been uploaded to the GPU.
     */
    record Uploaded(long enteredAtNs, long meshGenerationId) implements TaskState {
    }

    /**
     * The chunk has been skipped this cycle (e.g. mesh cache stable, off-screen,
     * or out of budget).
     */
    record Skipped(long enteredAtNs, SkipReason reason) implements TaskState {
    }

    /**
     * Carried only by Skipped. TaskState is sealed and every state is a record, so a switch over
     * the six states can be exhaustive without a default branch.
     */
    enum SkipReason {
        MESH_CACHE_STABLE,
        OUT_OF_BUDGET,
        OFF_SCREEN,
        DUPLICATE
    }
}
