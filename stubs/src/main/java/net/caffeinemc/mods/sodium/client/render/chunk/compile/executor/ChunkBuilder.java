// Stand-in for the upstream Sodium chunk builder: hands its jobs to the mod's job queue (ChunkJobQueue, package-private
// in the mod, so reached reflectively) and runs them on the calling thread when asked, as one worker (the real one
// runs them on worker threads).
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.Consumer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;

public class ChunkBuilder {
    private final Object queue;
    private final Method add, next, isEmpty;

    public ChunkBuilder() {
        try {
            Class<?> type = Class.forName(ChunkBuilder.class.getPackageName() + ".ChunkJobQueue", true, ChunkBuilder.class.getClassLoader());
            Constructor<?> create = type.getDeclaredConstructor(int.class);
            create.setAccessible(true);
            this.queue = create.newInstance(1);
            this.add = type.getMethod("add", ChunkJob.class, boolean.class);
            this.next = type.getMethod("waitForNextJob", int.class);
            this.isEmpty = type.getMethod("isEmpty");
            for (Method m : new Method[] {this.add, this.next, this.isEmpty}) m.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no chunk job queue", e);
        }
    }

    public <TASK extends ChunkBuilderTask<OUTPUT>, OUTPUT extends BuilderTaskOutput> ChunkJobTyped<TASK, OUTPUT> scheduleTask(
            TASK task, boolean important, Consumer<ChunkJobResult<OUTPUT>> consumer) {
        ChunkJobTyped<TASK, OUTPUT> job = new ChunkJobTyped<>(task, consumer);
        try {
            this.add.invoke(this.queue, job, important);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return job;
    }

    /** Runs every queued job in the queue's order; returns how many ran. */
    public int runQueued() {
        int n = 0;
        try {
            while (!(boolean) this.isEmpty.invoke(this.queue)) {
                ((ChunkJob) this.next.invoke(this.queue, 0)).execute();
                n++;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }
}
