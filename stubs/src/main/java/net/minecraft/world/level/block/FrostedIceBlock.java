// Stand-in for the game's frosted ice block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class FrostedIceBlock extends Block {
    public FrostedIceBlock(Properties properties) {
        super(properties);
    }
}
