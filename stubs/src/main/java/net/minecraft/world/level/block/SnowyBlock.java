// Stand-in for the game's snowy block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SnowyBlock extends Block {
    public SnowyBlock(Properties properties) {
        super(properties);
    }
}
