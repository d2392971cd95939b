// Stand-in for the game's growing plant head block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class GrowingPlantHeadBlock extends Block {
    public GrowingPlantHeadBlock(Properties properties) {
        super(properties);
    }
}
