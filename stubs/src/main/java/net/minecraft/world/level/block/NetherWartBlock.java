// Stand-in for the game's nether wart block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class NetherWartBlock extends Block {
    public NetherWartBlock(Properties properties) {
        super(properties);
    }
}
