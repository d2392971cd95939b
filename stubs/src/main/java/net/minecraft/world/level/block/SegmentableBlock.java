// Stand-in for the game's blocks built of 1-4 segments (pink petals, leaf litter).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public interface SegmentableBlock {
    default IntegerProperty getSegmentAmountProperty() { return BlockStateProperties.SEGMENT_AMOUNT; }
}
