// Stand-in for the game's scaffolding block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(Properties properties) {
        super(properties);
    }
}
