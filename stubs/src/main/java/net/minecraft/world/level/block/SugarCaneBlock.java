// Stand-in for the game's sugar cane block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Properties properties) {
        super(properties);
    }
}
