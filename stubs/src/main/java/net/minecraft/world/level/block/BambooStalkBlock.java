// Stand-in for the game's bamboo stalk block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }
}
