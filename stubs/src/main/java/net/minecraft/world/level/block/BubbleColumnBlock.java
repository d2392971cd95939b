// Stand-in for the game's bubble column block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class BubbleColumnBlock extends Block {
    public BubbleColumnBlock(Properties properties) {
        super(properties);
    }
}
