// Stand-in for the game's sweet berry bush block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SweetBerryBushBlock extends Block {
    public SweetBerryBushBlock(Properties properties) {
        super(properties);
    }
}
