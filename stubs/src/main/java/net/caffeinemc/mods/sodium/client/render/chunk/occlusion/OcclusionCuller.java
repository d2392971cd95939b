// Stand-in for the upstream Sodium occlusion culler: the section map it walks (its graph search is not rebuilt here).
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class OcclusionCuller {
    private final Long2ReferenceMap<RenderSection> sections;

    public OcclusionCuller(Long2ReferenceMap<RenderSection> sections) {
        this.sections = sections;
    }

    public Long2ReferenceMap<RenderSection> getSections() {
        return this.sections;
    }
}
