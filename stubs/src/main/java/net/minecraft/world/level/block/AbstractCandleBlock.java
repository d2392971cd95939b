// Stand-in for the game's AbstractCandleBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractCandleBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AbstractCandleBlock(Properties properties) {
        super(properties);
    }
}
