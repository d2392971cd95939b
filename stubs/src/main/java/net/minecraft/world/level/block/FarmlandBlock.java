// Stand-in for the game's farmland block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class FarmlandBlock extends Block {
    public FarmlandBlock(Properties properties) {
        super(properties);
    }
}
