// Stand-in for the game's sapling block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SaplingBlock extends Block {
    public SaplingBlock(Properties properties) {
        super(properties);
    }
}
