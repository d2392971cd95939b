// Stand-in for the game's wall block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class WallBlock extends Block {
    public WallBlock(Properties properties) {
        super(properties);
    }
}
