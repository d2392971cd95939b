// Stand-in for the upstream Sodium chunk-builder job: a cancellable unit of work with an effort.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public interface ChunkJob {
    int getEffort();

    boolean isCancelled();

    void setCancelled();

    void execute();
}
