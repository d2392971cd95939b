// Stand-in for the game's pipe block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class PipeBlock extends Block {
    public PipeBlock(Properties properties) {
        super(properties);
    }
}
