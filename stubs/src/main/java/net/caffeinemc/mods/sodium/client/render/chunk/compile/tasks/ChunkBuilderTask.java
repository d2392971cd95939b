// Stand-in for the upstream Sodium builder task: work on one section in a given frame.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;

public abstract class ChunkBuilderTask<OUTPUT extends BuilderTaskOutput> {
    protected final RenderSection render;
    protected final int submitTime;

    protected ChunkBuilderTask(RenderSection render, int time) {
        this.render = render;
        this.submitTime = time;
    }

    public RenderSection getRenderSection() {
        return this.render;
    }

    public abstract int getEffort();

    public abstract OUTPUT execute();
}
