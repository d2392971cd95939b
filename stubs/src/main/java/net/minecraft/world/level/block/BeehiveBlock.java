// Stand-in for the game's beehive block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class BeehiveBlock extends Block {
    public BeehiveBlock(Properties properties) {
        super(properties);
    }
}
