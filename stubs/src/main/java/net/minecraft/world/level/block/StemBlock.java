// Stand-in for the game's stem block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class StemBlock extends Block {
    public StemBlock(Properties properties) {
        super(properties);
    }
}
