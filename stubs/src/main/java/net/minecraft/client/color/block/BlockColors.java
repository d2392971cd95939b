// Stand-in for the game's block colours: tint sources by block and tint index.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block b : blocks) sources.put(b, tints);
    }

    /** The tint source for this index of the state's block, or null when it has none. */
    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }
}
