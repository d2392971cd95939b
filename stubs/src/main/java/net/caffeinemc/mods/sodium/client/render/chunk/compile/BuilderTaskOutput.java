// Stand-in for the upstream Sodium chunk-builder task output: the section a finished task built.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public abstract class BuilderTaskOutput {
    public final RenderSection render;
    public final int submitTime;

    protected BuilderTaskOutput(RenderSection render, int submitTime) {
        this.render = render;
        this.submitTime = submitTime;
    }
}
