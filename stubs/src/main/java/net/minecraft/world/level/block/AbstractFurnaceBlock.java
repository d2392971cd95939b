// Stand-in for the game's abstract furnace block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends Block {
    public AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}
