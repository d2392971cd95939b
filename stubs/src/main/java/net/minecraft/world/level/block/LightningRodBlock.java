// Stand-in for the game's lightning rod block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class LightningRodBlock extends Block {
    public LightningRodBlock(Properties properties) {
        super(properties);
    }
}
