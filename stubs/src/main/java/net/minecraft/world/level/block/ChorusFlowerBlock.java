// Stand-in for the game's chorus flower block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(Properties properties) {
        super(properties);
    }
}
