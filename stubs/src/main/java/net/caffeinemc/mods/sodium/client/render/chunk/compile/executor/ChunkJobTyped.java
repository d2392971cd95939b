// Stand-in for the upstream Sodium typed job: runs its task on execute() and hands the result to the callback.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.function.Consumer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

public class ChunkJobTyped<TASK extends ChunkBuilderTask<OUTPUT>, OUTPUT extends BuilderTaskOutput> implements ChunkJob {
    private final TASK task;
    private final Consumer<ChunkJobResult<OUTPUT>> consumer;
    private volatile boolean cancelled;

    ChunkJobTyped(TASK task, Consumer<ChunkJobResult<OUTPUT>> consumer) {
        this.task = task;
        this.consumer = consumer;
    }

    public TASK getTask() {
        return this.task;
    }

    @Override
    public int getEffort() {
        return this.task.getEffort();
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled() {
        this.cancelled = true;
    }

    @Override
    public void execute() {
        if (this.cancelled) return;
        // In this stub, a task that throws ends execute with that exception. Sodium catches it and
        // passes on a result that carries the failure.
        this.consumer.accept(ChunkJobResult.successfully(this.task.execute()));
    }
}
