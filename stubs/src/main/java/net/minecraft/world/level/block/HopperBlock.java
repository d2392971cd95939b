// Stand-in for the game's HopperBlock class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class HopperBlock extends Block {
    public HopperBlock(Properties properties) {
        super(properties);
    }
}
