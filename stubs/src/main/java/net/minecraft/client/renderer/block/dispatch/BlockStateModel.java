// Stand-in for a block state's model: the parts it collects (EMPTY collects none).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    BlockStateModel EMPTY = (random, out) -> {};

    void collectParts(RandomSource random, List<BlockStateModelPart> out);
}
