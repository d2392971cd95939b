// Stand-in for the game's cross collision block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class CrossCollisionBlock extends Block {
    public CrossCollisionBlock(Properties properties) {
        super(properties);
    }
}
