// Stand-in for the game's quads of an item model (26.3).
package net.minecraft.client.resources.model.geometry;

import java.util.List;

public record ItemQuads(List<BakedQuad> quads) {
}
