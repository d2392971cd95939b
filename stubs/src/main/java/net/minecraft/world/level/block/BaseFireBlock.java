// Stand-in for the game's BaseFireBlock class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties);
    }
}
