// Stand-in for the upstream Sodium render lists: the sections drawn this frame, in order.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.List;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public record SortedRenderLists(List<RenderSection> sections) {
    public static SortedRenderLists empty() {
        return new SortedRenderLists(List.of());
    }
}
