// Stand-in for the game's piston base block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonBaseBlock extends Block {
    public PistonBaseBlock(Properties properties) {
        super(properties);
    }
}
