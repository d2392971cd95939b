// Stand-in for a block state's model: the stand-in has no model files, so every state has no parts.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    BlockStateModel EMPTY = (random, out) -> {};

    void collectParts(RandomSource random, List<BlockStateModelPart> out);
}
