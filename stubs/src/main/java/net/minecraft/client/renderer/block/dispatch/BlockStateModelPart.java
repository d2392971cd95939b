// Stand-in for one part of a block model: its quads per face (null: the unculled ones).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    List<net.minecraft.client.resources.model.geometry.BakedQuad> getQuads(Direction side);
}
