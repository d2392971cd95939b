// Stand-in for the game's turtle egg block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class TurtleEggBlock extends Block {
    public TurtleEggBlock(Properties properties) {
        super(properties);
    }
}
