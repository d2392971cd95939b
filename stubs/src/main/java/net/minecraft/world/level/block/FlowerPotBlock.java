// Stand-in for the game's FlowerPotBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public class FlowerPotBlock extends Block {
    private final Block potted;

    public FlowerPotBlock(Block potted, Properties properties) {
        super(properties);
        this.potted = potted;
    }

    public Block getPotted() { return potted; }
}
