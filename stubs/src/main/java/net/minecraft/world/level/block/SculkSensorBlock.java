// Stand-in for the game's sculk sensor block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class SculkSensorBlock extends Block {
    public SculkSensorBlock(Properties properties) {
        super(properties);
    }
}
