// Stand-in for the game's sculk shrieker block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SculkShriekerBlock extends Block {
    public SculkShriekerBlock(Properties properties) {
        super(properties);
    }
}
