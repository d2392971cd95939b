// Stand-in for the game's big dripleaf block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class BigDripleafBlock extends Block {
    public BigDripleafBlock(Properties properties) {
        super(properties);
    }
}
