// Stand-in for the upstream Sodium job collector: a per-frame effort budget and the jobs submitted against it.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;

public class ChunkJobCollector {
    private final List<ChunkJob> submitted = new ArrayList<>();
    private final Consumer<ChunkJobResult<? extends BuilderTaskOutput>> collector;
    private int budget;

    public ChunkJobCollector(int budget, Consumer<ChunkJobResult<? extends BuilderTaskOutput>> collector) {
        this.budget = budget;
        this.collector = collector;
    }

    public void onJobFinished(ChunkJobResult<? extends BuilderTaskOutput> result) {
        this.collector.accept(result);
    }

    public void addSubmittedJob(ChunkJob job) {
        this.submitted.add(job);
        this.budget -= job.getEffort();
    }

    public boolean hasBudgetFor(int effort, boolean ignoreEffortCategory) {
        return this.budget >= effort;
    }

    public List<ChunkJob> getSubmittedJobs() {
        return this.submitted;
    }
}
