// Stand-in for the game's crop block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class CropBlock extends Block {
    public CropBlock(Properties properties) {
        super(properties);
    }
}
