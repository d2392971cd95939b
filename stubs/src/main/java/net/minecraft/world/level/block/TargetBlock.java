// Stand-in for the game's target block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class TargetBlock extends Block {
    public TargetBlock(Properties properties) {
        super(properties);
    }
}
