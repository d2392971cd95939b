// Stand-in for the game's mossy carpet block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class MossyCarpetBlock extends Block {
    public MossyCarpetBlock(Properties properties) {
        super(properties);
    }
}
