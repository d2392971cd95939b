// Stand-in for the game's vault block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class VaultBlock extends Block {
    public VaultBlock(Properties properties) {
        super(properties);
    }
}
