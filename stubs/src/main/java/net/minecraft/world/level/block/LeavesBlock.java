// Stand-in for the game's leaves block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
    }
}
