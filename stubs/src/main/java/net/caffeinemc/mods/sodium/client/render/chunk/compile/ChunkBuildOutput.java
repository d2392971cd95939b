// Stand-in for the upstream Sodium mesh-build result of one section.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class ChunkBuildOutput extends BuilderTaskOutput {
    public ChunkBuildOutput(RenderSection render, int buildTime) {
        super(render, buildTime);
    }
}
