// Stand-in for the game's PlayerHeadBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public class PlayerHeadBlock extends SkullBlock {
    public PlayerHeadBlock(Properties properties) {
        super(properties);
    }
}
