// Stand-in for the game's fire block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class FireBlock extends Block {
    public FireBlock(Properties properties) {
        super(properties);
    }
}
