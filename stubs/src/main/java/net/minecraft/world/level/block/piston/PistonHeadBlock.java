// Stand-in for the game's piston head block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonHeadBlock extends Block {
    public PistonHeadBlock(Properties properties) {
        super(properties);
    }
}
