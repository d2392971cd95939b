// Stand-in for the game's cave vines plant block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class CaveVinesPlantBlock extends Block {
    public CaveVinesPlantBlock(Properties properties) {
        super(properties);
    }
}
