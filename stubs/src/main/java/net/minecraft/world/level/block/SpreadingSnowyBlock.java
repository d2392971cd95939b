// Stand-in for the game's spreading snowy block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SpreadingSnowyBlock extends Block {
    public SpreadingSnowyBlock(Properties properties) {
        super(properties);
    }
}
