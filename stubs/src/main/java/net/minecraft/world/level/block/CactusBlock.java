// Stand-in for the game's cactus block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) {
        super(properties);
    }
}
