// Stand-in for the upstream Sodium meshing task: builds a section's mesh (here: an empty build output).
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;

public class ChunkBuilderMeshingTask extends ChunkBuilderTask<ChunkBuildOutput> {
    public ChunkBuilderMeshingTask(RenderSection render, int buildTime) {
        super(render, buildTime);
    }

    @Override
    public int getEffort() {
        return 10;
    }

    @Override
    public ChunkBuildOutput execute() {
        return new ChunkBuildOutput(this.render, this.submitTime);
    }
}
