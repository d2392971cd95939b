// Stand-in for the game's nylium block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class NyliumBlock extends Block {
    public NyliumBlock(Properties properties) {
        super(properties);
    }
}
