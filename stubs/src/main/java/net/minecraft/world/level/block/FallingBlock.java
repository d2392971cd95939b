// Stand-in for the game's FallingBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }

    /** Whether a falling block may fall into this state: air, fire, liquids and replaceable blocks. */
    public static boolean isFree(net.minecraft.world.level.block.state.BlockState state) {
        return state.isAir() || state.liquid() || state.canBeReplaced();
    }
}
