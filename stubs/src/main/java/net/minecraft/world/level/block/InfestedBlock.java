// Stand-in for the game's infested block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class InfestedBlock extends Block {
    public InfestedBlock(Properties properties) {
        super(properties);
    }
}
